/*
 * Drives a four-digit access code keypad. keypadListener writes one digit per field, moving
 * focusIndex from 0 to 4, and schedules hideDigitsTask, which masks the digits and, once all four
 * are in, either checks them against the stored keys or runs a create-then-confirm sequence
 * through pendingAccessCode. A good code starts the task from createLoginTask, which calls
 * loginManager.onLogin off the main thread, then finishes the activity and opens HomeActivity or
 * StartupWizardActivity. A retry counter kept in preferences under "login_retries_left" falls with
 * each wrong code, and a wrong code at zero calls resetLock, which wipes the stored data. The
 * static flags outlive any one fragment instance.
 */
package com.selvomex.readyapp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.error.ResourceException;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.ui.dialog.WelcomeDialogFragment;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.cache.MeterRepository;

import app.util.AppLog;

/**
 * Access code entry. Creates a new access code when none exists, otherwise verifies the entered code and
 * logs in before continuing to the home screen or the startup wizard.
 */
public class LoginFragment extends Fragment {
    /**
     * Set by the inject call in onCreate, so the lifecycle and keypad methods below can read them
     * only after onCreate has run.
     */
    LoginManager loginManager;
    MeterRepository meterRepository;
    PersistenceManager preferences;

    /**
     * Built with no Looper argument, so it posts to the thread that creates the fragment, the UI
     * thread in normal use; hideDigitsTask runs here and may touch the views.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Nothing here sets this back to true, so the welcome dialog is offered at most once per
     * process, including the call made from resetLock.
     */
    private static boolean welcomeShown = true;
    /**
     * True only while hideDigitsTask.run is executing and cleared in its finally block; the keypad
     * and restore code skip posting a new hide task while it is set.
     */
    private static boolean keypadLocked = false;
    /**
     * First entry of a new access code, held until a second entry matches or differs; being
     * static, a recreated fragment still knows to ask for confirmation.
     */
    private static String pendingAccessCode = null;
    /**
     * hideDigitsTask runs its whole body while holding this monitor.
     */
    private static final Object stateLock = new Object();

    private LinearLayout pincodeLayout;
    private LinearLayout waitLayout;
    private TextView statusText;
    private EditText cipherField1;
    private EditText cipherField2;
    private EditText cipherField3;
    private EditText cipherField4;
    /**
     * Index of the next field to fill, 0 to 3, or 4 once all four digits are in; saved and
     * restored through the instance state Bundle.
     */
    private int focusIndex = 0;

    /**
     * Returns a new AsyncTask on each call, because an AsyncTask instance can be executed only
     * once.
     */
    private AsyncTask<Void, Void, Boolean> createLoginTask() {
        return new AsyncTask<Void,Void,Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Any exception from onLogin is turned into false, so onPostExecute takes the
                    // failure branch instead of the task crashing.
                    loginManager.onLogin();
                    return true;
                } catch (Exception ex) {
                    AppLog.logError("LoginFragment", "Error executing doLogin", ex);
                    return false;
                }
            }

            // Runs on the UI thread before doInBackground; hiding the keypad behind the wait
            // layout stops further key presses while login runs.
            protected void onPreExecute()
            {
                pincodeLayout.setVisibility(View.GONE);
                waitLayout.setVisibility(View.VISIBLE);
            }

            protected void onPostExecute(Boolean result)
            {
                // An exception while finishing is logged here rather than thrown out of the UI
                // callback.
                try {
                    if (result) {
                        // Logging the user and device details has its own try, so a failure
                        // reading those secure strings does not stop the navigation that follows.
                        try {
                            AppLog.logDebug("LoginFragment", "Login success to " + AndroidUtils.getDeviceInfo(getActivity()));
                            String userName = preferences.getSecureString("server_utility_name", "Standalone");
                            AppLog.logDebug("LoginFragment", String.format("User: %s, READy Manager %s, Device: %s",
                                    TextUtils2.isNullOrBlank(userName) ? "Standalone" : userName, preferences.getSecureString("ready_manager_version", ""), preferences.getSecureString("device_name", "")));
                        } catch (Exception ex) {
                            AppLog.logDebug("LoginFragment", "Failed to det information about user");
                        }
                        getActivity().finish();
                        // HomeActivity needs both a server host and a meter readings license; with
                        // a host but no license, for example, the startup wizard opens instead.
                        if (loginManager.isServerHostSet() && loginManager.isMeterReadingsLicensed()) {
                            Intent intent = new Intent(getActivity(), HomeActivity.class);
                            // NEW_TASK with CLEAR_TOP, combined with finishing this activity
                            // first, leaves the login screen out of the back stack of the next
                            // screen.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), StartupWizardActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    } else {
                        // A failed login puts the keypad back and calls resetLock, which wipes the
                        // stored keys and data and returns to the create access code prompt.
                        pincodeLayout.setVisibility(View.VISIBLE);
                        waitLayout.setVisibility(View.GONE);

                        resetLock(preferences);

                        //display error message
                        Toast.makeText(getActivity(), R.string.login_init_error, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    AppLog.logError("LoginFragment", "Error finishing initTask", ex);
                }
            }
        };
    }

    /**
     * Clears all four fields and returns focus to the first one; it neither restores masking nor
     * cancels a pending hideDigitsTask.
     */
    private void resetPinEntry() {
        focusIndex = 0;
        cipherField1.setText("");
        cipherField2.setText("");
        cipherField3.setText("");
        cipherField4.setText("");
        cipherField1.requestFocus();
    }

    /**
     * Shown when only one more wrong code remains before the data is wiped, from hideDigitsTask
     * when the counter is at 1 and from onActivityCreated when it is at 0.
     */
    private void showWrongCodeWarning()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_dialog_alert_holo_light);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.login_wrong_access_code_warning);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showWelcomeDialog() {
        // The flag is cleared before anything else, so a call where isAdded() is false still uses up
        // the one showing.
        if (!welcomeShown) return;
        welcomeShown = false;

        // isAdded guards getActivity, which has no activity to return while the fragment is
        // detached.
        if (isAdded()) {
            // Instantiate the new WelcomeDialogFragment dialog
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Removing an earlier dialog with the same tag keeps only one copy; adding to the back
            // stack lets Back close the dialog, and show commits the transaction.
            androidx.fragment.app.Fragment prev = fm.findFragmentByTag("welcomeDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack((String) null);

            WelcomeDialogFragment dialogFrag = new WelcomeDialogFragment();
            dialogFrag.show(ft, "welcomeDialog");
        }
    }

    /**
     * Maps a keypad button id to its label; any other id gives an empty string.
     */
    private String keyLabel(View view) {
        switch (view.getId()) {
            case R.id.keypad_0:
                return ("0");
            case R.id.keypad_1:
                return ("1");
            case R.id.keypad_2:
                return ("2");
            case R.id.keypad_3:
                return ("3");
            case R.id.keypad_4:
                return ("4");
            case R.id.keypad_5:
                return ("5");
            case R.id.keypad_6:
                return ("6");
            case R.id.keypad_7:
                return ("7");
            case R.id.keypad_8:
                return ("8");
            case R.id.keypad_9:
                return ("9");
            case R.id.keypad_clear:
                return ("Clear");
            case R.id.keypad_delete:
                return ("Backspace");
        }
        return ("");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fill the status text
        //
        if (preferences.hasStoredKeys()) {
            // The default of 4 means a missing counter, as on a fresh install, counts as no wrong
            // codes yet.
            int retriesLeft = preferences.getIntOrDefault("login_retries_left", 4);

            if (retriesLeft < 4) {
                // At 0 the next wrong code wipes all data, so the warning is shown again on
                // recreation.
                if (retriesLeft == 0) {
                    showWrongCodeWarning();
                }
                // Adds one so a recreated screen shows the same number hideDigitsTask showed:
                // after one wrong code the stored value is 3 and both show 4.
                statusText.setText(String.format(getString(R.string.login_wrong_access_code), String.valueOf(retriesLeft+1)));
            } else {
                statusText.setText(R.string.login_enter_access_code);
            }
        } else {
            // No access code yet
            if (pendingAccessCode != null) {
                statusText.setText(R.string.login_confirm_access_code);
            } else {
                statusText.setText(R.string.login_create_access_code);

                showWelcomeDialog();
            }
        }

        // Restore state and focus
        //
        if (savedInstanceState != null) {
            // Restores the values written by onSaveInstanceState; getInt yields 0 if the key is
            // absent, which restarts entry at the first field.
            focusIndex = savedInstanceState.getInt("currentFocusIndex");
            cipherField1.setText(savedInstanceState.getString("cipher1"));
            cipherField2.setText(savedInstanceState.getString("cipher2"));
            cipherField3.setText(savedInstanceState.getString("cipher3"));
            cipherField4.setText(savedInstanceState.getString("cipher4"));

            // Index 4 has no case, so focus stays wherever the framework left it.
            switch (focusIndex) {
                case 0:
                    cipherField1.requestFocus();
                    break;
                case 1:
                    cipherField2.requestFocus();
                    break;
                case 2:
                    cipherField3.requestFocus();
                    break;
                case 3:
                    cipherField4.requestFocus();
                    break;
            }

            // Reposting the hide task masks the restored digits again, and a complete code
            // restored at index 4 is checked after 200 ms without waiting for another key.
            uiHandler.removeCallbacks(hideDigitsTask);
            if (!keypadLocked) {
                uiHandler.postDelayed(hideDigitsTask, focusIndex == 4 ? 200 : 500);
            }
        } // end restore state
    }

    /**
     * Injection runs here, before onCreateView and onActivityCreated read preferences and the
     * other injected fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);
    }

    /**
     * Only focusIndex and the four digit strings are saved; onActivityCreated reads them back
     * under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("currentFocusIndex", focusIndex);
        outState.putString("cipher1", cipherField1.getText().toString());
        outState.putString("cipher2", cipherField2.getText().toString());
        outState.putString("cipher3", cipherField3.getText().toString());
        outState.putString("cipher4", cipherField4.getText().toString());
    }

    private View.OnClickListener keypadListener = new View.OnClickListener() {
        public void onClick(View view) {
            String label = keyLabel(view);

            // Common handling of logic
            if (label.equals("Clear")) {
                resetPinEntry();
            } else {
                // Specific handling of cipher fields
                //
                switch (focusIndex) {
                    case 0:
                        if (!label.equals("Backspace")) {
                            cipherField1.setTransformationMethod(null);
                            cipherField1.setText(label);

                            // Move focus
                            focusIndex = 1;
                            cipherField2.requestFocus();
                        }
                        break;
                    case 1:
                        if (label.equals("Backspace")) {
                            cipherField1.setText("");
                            cipherField2.setText("");
                            cipherField3.setText("");
                            cipherField4.setText("");

                            // Move focus
                            focusIndex = 0;
                            cipherField1.requestFocus();
                        } else {
                            cipherField2.setTransformationMethod(null);
                            cipherField2.setText(label);

                            // Move focus
                            focusIndex = 2;
                            cipherField3.requestFocus();
                        }
                        break;
                    case 2:
                        if (label.equals("Backspace")) {
                            cipherField2.setText("");
                            cipherField3.setText("");
                            cipherField4.setText("");

                            // Move focus
                            focusIndex = 1;
                            cipherField2.requestFocus();
                        } else {
                            cipherField3.setTransformationMethod(null);
                            cipherField3.setText(label);

                            // Move focus
                            focusIndex = 3;
                            cipherField4.requestFocus();
                        }
                        break;
                    case 3:
                        if (label.equals("Backspace")) {
                            cipherField3.setText("");
                            cipherField4.setText("");

                            // Move focus
                            focusIndex = 2;
                            cipherField3.requestFocus();
                        } else {
                            // The index reaches 4 before the last digit is written, so the timer
                            // below uses the short delay that triggers the check.
                            focusIndex = 4;
                            cipherField4.setTransformationMethod(null);
                            cipherField4.setText(label);
                            cipherField4.requestFocus();
                        }
                        break;
                    // Returning here skips the timer reset, so presses after the fourth digit
                    // neither delay nor repeat the check.
                    case 4:
                        // All four digits entered; ignore further input
                        return;
                }
            }

            // Each key press restarts the timer: 500 ms before masking a digit, 20 ms once the
            // fourth is in. Typing two digits within 500 ms therefore masks both together.
            uiHandler.removeCallbacks(hideDigitsTask);
            if (!keypadLocked) {
                uiHandler.postDelayed(hideDigitsTask, focusIndex == 4 ? 20 : 500);
            }
        }
    };

    /**
     * Runs on the UI thread through uiHandler; masks every field and, when all four digits are in,
     * verifies or creates the access code.
     */
    private Runnable hideDigitsTask = new Runnable() {
        public void run() {
            synchronized (stateLock) {
                keypadLocked = true;
                try {

                    // Hide cipher fields
                    //
                    TransformationMethod pwdMethod = PasswordTransformationMethod.getInstance();
                    cipherField1.setTransformationMethod(pwdMethod);
                    cipherField2.setTransformationMethod(pwdMethod);
                    cipherField3.setTransformationMethod(pwdMethod);
                    cipherField4.setTransformationMethod(pwdMethod);

                    // Check the entered access code once all four digits are in
                    //
                    final PersistenceManager preferences = LoginFragment.this.preferences;
                    // Below 4 this run only masks the digits already typed.
                    if (focusIndex == 4) {
                        String enteredAccessCode = cipherField1.getText().toString() +
                                cipherField2.getText().toString() +
                                cipherField3.getText().toString() +
                                cipherField4.getText().toString();

                        // With stored keys the code is verified; without them the two-step create
                        // and confirm path below runs.
                        if (preferences.hasStoredKeys()) {
                            // Each field holds one character, so a length of 4 means no field is
                            // empty; a successful loadKeys resets the counter to 4 before login
                            // starts.
                            if ( enteredAccessCode.length() == 4  && preferences.loadKeys(enteredAccessCode)) {
                                preferences.setInt("login_retries_left", 4);
                                createLoginTask().execute((Void) null);
                            } else {
                                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                                v.vibrate(200);

                                // Worked count: the counter goes 4 to 3 to 2 to 1 to 0 on the
                                // first four wrong codes, the warning appears on the fourth, and a
                                // fifth wrong code with the counter at 0 calls resetLock.
                                int retriesLeft = preferences.getIntOrDefault("login_retries_left", 4);
                                if (retriesLeft == 0) {
                                    // Too many retries..reset

                                    resetLock(preferences);
                                } else {
                                    if (retriesLeft == 1) {
                                        showWrongCodeWarning();
                                    }

                                    // Wrong access code
                                    //
                                    preferences.setInt("login_retries_left", retriesLeft - 1);

                                    // Shows the value read before the decrement, so the first
                                    // wrong code shows 4.
                                    statusText.setText(String.format(getString(R.string.login_wrong_access_code), String.valueOf((retriesLeft))));
                                    resetPinEntry();
                                }
                            }
                        } else if (pendingAccessCode == null) {
                            pendingAccessCode = enteredAccessCode;
                            statusText.setText(R.string.login_confirm_access_code);

                            // Reset
                            resetPinEntry();
                        } else if (pendingAccessCode.equals(enteredAccessCode)) {
                            pendingAccessCode = null;

                            if (preferences.loadKeys(enteredAccessCode)) {
                                createLoginTask().execute((Void) null);
                            }
                        } else {
                            // Retry
                            pendingAccessCode = null;
                            statusText.setText(R.string.login_create_access_code);

                            resetPinEntry();

                            Toast.makeText(getActivity(), R.string.login_confirm_error, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (ResourceException ex) {
                    // A login error occured!
                    AppLog.logError("LoginFragment", "Error logging in", ex);

                    resetPinEntry();

                    // The toast is shown only when isAdded() is true.
                    if (isAdded()) {
                        Toast.makeText(getActivity(), R.string.login_unknown_error, Toast.LENGTH_LONG).show();
                    }
                } finally {
                    // Clearing the flag in finally lets later key presses schedule hide tasks
                    // again even after an exception.
                    keypadLocked = false;
                }
            }
        }
    };

    /**
     * Binds the views and attaches keypadListener to all twelve keypad buttons, which it tells
     * apart through keyLabel.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_login, container, false);

        pincodeLayout = (LinearLayout) rootView.findViewById(R.id.pincode_layout);
        waitLayout = (LinearLayout) rootView.findViewById(R.id.wait_dialog_layout);
        statusText = (TextView) rootView.findViewById(R.id.txt_login_status);
        cipherField1 = (EditText) rootView.findViewById(R.id.pincode_cipher_1);
        cipherField2 = (EditText) rootView.findViewById(R.id.pincode_cipher_2);
        cipherField3 = (EditText) rootView.findViewById(R.id.pincode_cipher_3);
        cipherField4 = (EditText) rootView.findViewById(R.id.pincode_cipher_4);

        // Keypad
        //
        Button button1 = (Button) rootView.findViewById(R.id.keypad_1);
        Button button2 = (Button) rootView.findViewById(R.id.keypad_2);
        Button button3 = (Button) rootView.findViewById(R.id.keypad_3);
        Button button4 = (Button) rootView.findViewById(R.id.keypad_4);
        Button button5 = (Button) rootView.findViewById(R.id.keypad_5);
        Button button6 = (Button) rootView.findViewById(R.id.keypad_6);
        Button button7 = (Button) rootView.findViewById(R.id.keypad_7);
        Button button8 = (Button) rootView.findViewById(R.id.keypad_8);
        Button button9 = (Button) rootView.findViewById(R.id.keypad_9);
        Button button0 = (Button) rootView.findViewById(R.id.keypad_0);
        Button buttonBackspace = (Button) rootView.findViewById(R.id.keypad_delete);
        Button buttonClear = (Button) rootView.findViewById(R.id.keypad_clear);

        button1.setOnClickListener(keypadListener);
        button2.setOnClickListener(keypadListener);
        button3.setOnClickListener(keypadListener);
        button4.setOnClickListener(keypadListener);
        button5.setOnClickListener(keypadListener);
        button6.setOnClickListener(keypadListener);
        button7.setOnClickListener(keypadListener);
        button8.setOnClickListener(keypadListener);
        button9.setOnClickListener(keypadListener);
        button0.setOnClickListener(keypadListener);

        buttonBackspace.setOnClickListener(keypadListener);
        buttonClear.setOnClickListener(keypadListener);

        return rootView;
    }

    /**
     * Wipes preferences, resets the meter repository, sets the counter back to 4 and drops any
     * pending code, then returns the screen to the create access code prompt. Called after a wrong
     * code with the counter at 0 and when the login task fails.
     */
    private void resetLock(PersistenceManager preferences) {
        preferences.wipe();

        // Reset data in repository
        //
        meterRepository.reset();

        // Reset the wrong access code retry counter
        preferences.setInt("login_retries_left", 4);

        pendingAccessCode = null;

        statusText.setText(R.string.login_create_access_code);
        resetPinEntry();

        showWelcomeDialog();
    }
}

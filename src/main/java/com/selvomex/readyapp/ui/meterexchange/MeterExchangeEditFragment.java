/*
 * Edits a single meter exchange, in which an old meter is swapped for a new one. Each user edit is
 * written into the MeterExchange held by an injected MeterExchangeView presenter, and the screen
 * is redrawn from that object. The fragment's arguments decide whether a new exchange is built
 * from a CachedMeter or an existing one is loaded by id. The presenter answers through the
 * ExchangeCallback methods: the Continue button leads to validateExchange, then onValidated, then
 * save, then onSaved, which swaps in the read-only view fragment. Readings, barcode scans, photos
 * and turning off the meter signal each start another activity with a numeric request code, and
 * onActivityResult merges the results back into the exchange. The presenter listener is attached
 * only between onResume and onPause, and new-meter serial suggestions come from loader 110.
 */
package com.selvomex.readyapp.ui.meterexchange;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.dao.ForeignCollection;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ami.AmiAmrUtil;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.UnitPreferences;
import com.selvomex.readyapp.db.model.MeterExchange;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.meterexchange.MeterExchangeHelper;
import com.selvomex.readyapp.meterexchange.MeterExchangeUtil;
import com.selvomex.readyapp.meterexchange.MeterExchangeView;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.ui.ManualMeterReadingActivity;
import com.selvomex.readyapp.ui.QRscanActivity;
import com.selvomex.readyapp.ui.SingleMeterReadingActivity;
import com.selvomex.readyapp.ui.coordinates.CoordinatesFragment;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.dialog.OkCancelDialogFragment;
import com.selvomex.readyapp.ui.installation.AmiRemoveMeterActivity;
import com.selvomex.readyapp.ui.meterexchange.gallery.ImageListAdapter;
import com.selvomex.readyapp.ui.meterexchange.gallery.ImageViewActivity;
import com.selvomex.readyapp.ui.meterexchange.serial.SerialNumberAdapter;
import com.selvomex.readyapp.ui.orderloader.AbstractListLoader;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.CodeParser;
import com.selvomex.readyapp.util.CommandOptionFilter;
import com.selvomex.readyapp.util.RegisterFormatter;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.util.UiUtils;
import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.utils.ui.SelvomexAutoCompleteTextView;
import com.selvomex.readyapp.utils.ui.SelvomexEditText;
import com.selvomex.readyapp.utils.ui.NothingSelectedSpinnerAdapter;
import com.selvomex.readyapp.utils.ui.SpinnerItem;
import com.selvomex.readyapp.utils.ui.ViewEnablingUtils;

import app.util.AppLog;
import app.util.PermissionHelper;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The presenter owns the MeterExchange and pushes readiness flags, photo import progress and save
 * results back through the ExchangeCallback methods, while CoordinatesListener brings location
 * edits from the child CoordinatesFragment into the same exchange.
 */
@SuppressWarnings("unchecked")
public class MeterExchangeEditFragment extends Fragment implements MeterExchangeView.ExchangeCallback, CoordinatesFragment.CoordinatesListener {
    /**
     * Built in onCreate by pairing reason titles with reason values by index; indexOfReason maps
     * list index i to spinner position i + 1.
     */
    private List<SpinnerItem> reasons;
    /**
     * Replaced each time the serial loader finishes and set to null in onDestroyView.
     */
    private ArrayAdapter serialAdapter;

    private ScrollView scrollView;
    private SelvomexAutoCompleteTextView newMeterSerialInput;
    private TextView newReadingsText;
    private TextView oldReadingsText;
    private TextView oldMeterSerialText;
    private TextView oldMeterTypeText;
    private TextView newMeterTypeText;
    private Spinner reasonSpinner;
    private TextView reasonTitleText;
    private SelvomexEditText noteInput;
    private TextView noteCounterText;
    private TextView addressText;
    private TextView cityText;
    private SelvomexEditText installerInput;
    private TextView installerCounterText;
    private TextView customerNameText;
    private TextView customerIdText;
    private TextView photosCounterText;

    private LinearLayout mainContentLayout;
    private LinearLayout oldReadingsTable;
    private LinearLayout newReadingsTable;
    private LinearLayout newMeterLayout;
    private LinearLayout newMeterErrorLayout;
    /**
     * Only set while an exchange is loading by id; dismissLoadingDialog closes it from
     * onFlagsUpdated or onDestroyView.
     */
    private ProgressDialog loadingDialog;

    private CoordinatesFragment coordinatesFragment;

    /**
     * These four fields and loginManager are filled by the inject(this) call in onCreate, so they
     * are null before it, and every later lifecycle method depends on that order.
     */
    PersistenceManager databaseHelper;
    protected MeterRepository meterRepository;
    MeterExchangeView presenter;
    AnalyticsManager analytics;
    protected LoginManager loginManager;

    /**
     * The defaults are overwritten in onCreate from integer resources; here the values only feed
     * the (n/max) counters next to the inputs.
     */
    private int maxNoteLength = 150;
    private int maxTechnicianLength = 50;
    /**
     * True when this screen created the exchange from a cached meter; it survives recreation
     * through the saved state and is handed to the view fragment in onSaved.
     */
    private boolean newCreation = false;

    private RecyclerView imagesRecyclerView;
    /**
     * Progress dialog for photo import; it is created in addImages or onActivityCreated, advanced
     * by onStepChanged and dropped in onPause.
     */
    private ProgressDialog imageProgressDialog;

    private ImageButton manualOldMeterButton;
    private ImageButton manualNewMeterButton;
    private ImageButton converterOldMeterButton;
    private ImageButton converterNewMeterButton;
    private ImageButton barcodeScanButton;
    /**
     * Output file for camera apps chosen in openImagePicker; it is saved in onSaveInstanceState so
     * that a camera result can still find the file after the fragment is recreated.
     */
    private Uri imageUri;

    /**
     * With no arguments, onViewCreated skips create and load and simply populates from whatever
     * exchange the presenter already holds.
     */
    public static Fragment newInstance() {
        return new MeterExchangeEditFragment();
    }

    /**
     * onViewCreated loads the exchange only when this id is 0 or more, because the default for a
     * missing key is -2.
     */
    public static Fragment newInstanceForExchange(int exchangeId) {
        Fragment fragment = new MeterExchangeEditFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("meter_exchange_id", exchangeId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds a new exchange from the cached meter; with includesReading true, onViewCreated also
     * attaches the old meter's latest stored reading at once.
     */
    public static Fragment newInstanceFromCache(CachedMeter cached, boolean includesReading) {
        Fragment fragment = new MeterExchangeEditFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("cached_meter", cached);
        bundle.putSerializable("includes_reading", includesReading);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Keeps the camera target URI and the newCreation flag, the two pieces of state that onCreate
     * and onViewCreated restore after recreation.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        if (imageUri != null) {
            outState.putString("outputFileUri", imageUri.toString());
        }

        outState.putBoolean("mNewCreation", newCreation);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logDebug("MeterExchangeEditFragment", "onCreate");
        if (savedInstanceState != null) {
            String uriString = savedInstanceState.getString("outputFileUri");
            // A missing or empty saved string leaves no camera target, so a later camera result
            // would add a null URI.
            if (uriString != null && uriString.length() != 0) {
                imageUri = Uri.parse(uriString);
            } else {
                imageUri = null;
            }
        }

        ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);
        setHasOptionsMenu(true);

        // databaseHelper is only set by the injection just above, so the reason lookups must come
        // after it.
        String[] reasonTitles = com.selvomex.readyapp.ui.meterexchange.MeterExchangeHelper.getReasons(getContext(), databaseHelper);
        String[] reasonValues = com.selvomex.readyapp.ui.meterexchange.MeterExchangeHelper.getReasonValues(getContext(), databaseHelper);
        int length = reasonTitles.length;
        // A length mismatch is only logged; the loop below pairs entries by index and runs over
        // the titles count, so 4 titles and 4 values give 4 spinner items.
        if (length != reasonValues.length) {
            AppLog.logError("MeterExchangeEditFragment", "Reasons and reasons values are not same length", null);
        }

        reasons = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            reasons.add(new SpinnerItem(reasonTitles[i], reasonValues[i]));
        }

        // From here on the counters show the resource limits rather than 150 and 50.
        maxNoteLength = getResources().getInteger(R.integer.maximum_note_length);
        maxTechnicianLength = getResources().getInteger(R.integer.maximum_technician_length);
    }

    /**
     * Lists serials offered for the new meter: all serials from the repository minus those already
     * recorded as old meters in exchanges other than exchangeId. removeAll drops every occurrence of a
     * matching serial.
     */
    private static class SerialListLoader extends AbstractListLoader<String> {
        private MeterRepository repository;
        private final int exchangeId;

        public SerialListLoader(PersistenceManager helper, MeterRepository repository, final int exchangeId) {
            super(helper);
            this.repository = repository;
            this.exchangeId = exchangeId;
        }

        @Override
        public List<String> queryItems() throws SQLException {
            List<String> oldSerials = MeterExchangeUtil.getOldMeterSerialNumbers(database, exchangeId);
            List<String> allSerials = MeterExchangeUtil.getMeterSerialNumbers(repository);
            // Example: all serials [A, B, C] minus old serials [B] leaves [A, C] to offer.
            allSerials.removeAll(oldSerials);
            return SerialNumberAdapter.filterBySimilarity("", allSerials);
        }
    }

    /**
     * Registered under loader id 110 in onActivityCreated; the finished list becomes the dropdown
     * for the new meter serial input.
     */
    private final LoaderManager.LoaderCallbacks<List<String>> serialLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<String>>() {

        @Override
        public Loader<List<String>> onCreateLoader(int id, Bundle args) {
            // The activity's indeterminate progress is turned on here and off again in
            // onLoadFinished.
            getActivity().setProgressBarIndeterminateVisibility(true);
            // The serials of this exchange's own old meter stay offered.
            return new SerialListLoader(databaseHelper, meterRepository, presenter.getExchangeId());
        }

        @Override
        public void onLoadFinished(Loader<List<String>> loader, List<String> data) {
            getActivity().setProgressBarIndeterminateVisibility(false);

            // A fresh adapter on every finish means a restarted loader replaces the old
            // suggestions entirely.
            serialAdapter = new SerialNumberAdapter(getActivity(), android.R.layout.simple_list_item_1, data);
            newMeterSerialInput.setAdapter(serialAdapter);
            newMeterSerialInput.setThreshold(0);

            // With nothing left to install, the new-meter input is hidden and an error section
            // plus a snackbar take its place; any non-empty list reverses this.
            if (data.size() == 0) {
                showSnackbar(getString(R.string.meter_exchange_no_meters_to_install));
                newMeterLayout.setVisibility(View.GONE);
                newMeterErrorLayout.setVisibility(View.VISIBLE);
            } else {
                newMeterLayout.setVisibility(View.VISIBLE);
                newMeterErrorLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<String>> loader) {
            // Dropping the adapter on reset keeps the input from showing a list that the loader no
            // longer backs.
            newMeterSerialInput.setAdapter(null);
        }
    };

    private TextView findTextView(View parent, final int id) {
        return (TextView) parent.findViewById(id);
    }

    /**
     * Wires the new-meter serial field: picking a suggestion closes the keyboard, typing forwards
     * the text to the presenter, GO completes to the first suggestion, tapping reopens the
     * dropdown and losing focus triggers validation.
     */
    private void bindNewMeterSerialInput(View parent, final int id) {
        newMeterSerialInput = (SelvomexAutoCompleteTextView)parent.findViewById(id);
        newMeterSerialInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AndroidUtils.hideKeyboard(getContext(), newMeterSerialInput);
                newMeterSerialInput.clearFocus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
               
            }
        });
        // After a suggestion is clicked the keyboard is hidden and focus is dropped, so the focus
        // listener below runs validation.
        newMeterSerialInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AndroidUtils.hideKeyboard(getContext(), newMeterSerialInput);
                refocusEditText((EditText) newMeterSerialInput);
            }
        });
        // Fires for programmatic setText calls as well as typing, so populateFields and barcode
        // results also reach onNewMeterSerialChanged.
        newMeterSerialInput.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onNewMeterSerialChanged(s.toString());
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                
            }
        });
        newMeterSerialInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Example: with the popup open over suggestions [1234, 1299], pressing GO fills in
                // 1234; with the popup closed, the typed text stays as it is.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // autocomplete if possible
                    if (newMeterSerialInput.isPopupShowing()) {
                        AppLog.logDebug("MeterExchangeEditFragment", "Count: " + newMeterSerialInput.getAdapter().getCount());
                        if (newMeterSerialInput.getAdapter().getCount() > 0) {
                            String newMeterSerial = newMeterSerialInput.getAdapter().getItem(0).toString();
                            newMeterSerialInput.setText(newMeterSerial);

                        }
                    }

                    AndroidUtils.hideKeyboard(getContext(), newMeterSerialInput);
                    refocusEditText((EditText) newMeterSerialInput);
                }
                // Returning true consumes every editor action, GO or not, so the keyboard's
                // default handling never runs for this field.
                return true;
            }
        });
        newMeterSerialInput.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Tapping an already focused field reopens the suggestion list if it was closed;
                // the first tap only gives focus.
                if (newMeterSerialInput.hasFocus() && !newMeterSerialInput.isPopupShowing()) {
                    newMeterSerialInput.showDropDown();
                }
            }
        });
        newMeterSerialInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validation runs only on losing focus and only while the view is on screen; a
                // hidden view merely logs the event.
                if (!hasFocus) {
                    if (v.isShown()) {
                        presenter.validateNewMeterSerial();
                    } else {
                        AppLog.logDebug("MeterExchangeEditFragment", "Lost focus. But view not shown");
                    }
                }
            }
        });
    }

    /**
     * Runs on every keystroke, for scans and for populateFields. It forwards the text through
     * presenter.setNewMeterSerialNumber, shows the type from presenter.getMeterType and re-evaluates the new-meter
     * buttons.
     */
    private void onNewMeterSerialChanged(String newValue) {
        presenter.setNewMeterSerialNumber(newValue);
        newMeterTypeText.setText(presenter.getMeterType(newValue));
        updateNewMeterButtons();
    }

    private int indexOfReason(String reason, List<SpinnerItem> reasons) {
        int ret = 0;

        // Loop through all reasons and see if there is a match.
        for(int i = 0; i < reasons.size(); ++i) {
            // Returns 0 when no value matches; otherwise 1 + i, and if several items share a value
            // the last one wins. Example: values [a, b, c] and reason b give 2.
            if(reasons.get(i).getValue().equals(reason)) {
                ret = 1 + i;
            }
        }

        return ret;
    }

    /**
     * The spinner uses a prompt-aware adapter over reasons; choosing an item writes its value into
     * the exchange and clears any reason error shown on the title.
     */
    private void bindReasonSpinner(View parent, final int id) {
        reasonSpinner = (Spinner)parent.findViewById(id);
        reasonSpinner.setPrompt(getString(R.string.prompt_select_reason));
        reasonSpinner.setAdapter(new NothingSelectedSpinnerAdapter(R.string.prompt_select_reason,
                reasons,
                getActivity()));
        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                 
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SpinnerItem item = (SpinnerItem) parent.getSelectedItem();
                if (item != null) {
                    // Only a non-null selected item is written, so a null selection leaves the
                    // exchange's reason unchanged.
                    MeterExchangeHelper.setReason(presenter.getExchange(), (String) item.getValue());

                    if (reasonTitleText != null) {
                        reasonTitleText.setError(null);
                    }
                }
            }
        });
    }

    private void bindNoteInput(View parent) {
        noteInput = (SelvomexEditText)parent.findViewById(R.id.note);
        // Every change writes the whole note text into the exchange, so the exchange always
        // mirrors the field; the text itself is not shortened here.
        noteInput.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = s.toString();
                MeterExchangeHelper.setNote(presenter.getExchange(), input);
                if (noteCounterText != null) {
                    // Example: 12 characters with a limit of 150 show (12/150).
                    String counter = String.format(Locale.getDefault(), "(%d/%d)",
                            input.length(), maxNoteLength);
                    noteCounterText.setText(counter);
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void bindInstallerInput(View parent) {
        installerInput = (SelvomexEditText)parent.findViewById(R.id.installer);
        // Works like the note watcher, but it stores the text as the exchange's technician and
        // counts it against maxTechnicianLength.
        installerInput.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = s.toString();
                MeterExchangeHelper.setTechnician(presenter.getExchange(), input);
                if (installerCounterText != null) {
                    String counter = String.format(Locale.getDefault(), "(%d/%d)",
                            input.length(), maxTechnicianLength);
                    installerCounterText.setText(counter);
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void showSnackbar(String message) {

        // A null message falls back to the generic invalid-exchange text, so callers without a
        // specific error still show something.
        Snackbar sb = Snackbar.make(scrollView,
                message != null ? message : getString(R.string.meter_exchange_invalid_message),
                Snackbar.LENGTH_LONG);


        // The snackbar's own text view is looked up and recolored with the error color.
        TextView tv = (TextView)sb.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(AndroidUtils.getColor2(getContext(), R.color.error));
        sb.show();
    }

    /**
     * Shows the presenter's gallery adapter as a horizontal strip; the photo counter is recomputed
     * from the presenter whenever a child view attaches or detaches.
     */
    private void bindImagesRecyclerView(View parent, final int id) {
        imagesRecyclerView = (RecyclerView)parent.findViewById(id);
        imagesRecyclerView.setHasFixedSize(true);
        imagesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false));
        imagesRecyclerView.setAdapter(presenter.getGallery());
        imagesRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Example: 3 photos with a limit of 5 show (3/5).
                if (photosCounterText != null) {
                    String counter = String.format(Locale.getDefault(), "(%d/%d)",
                            presenter.getPhotoCount(),
                            presenter.getPhotoLimit());
                    photosCounterText.setText(counter);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                if (photosCounterText != null) {
                    String counter = String.format(Locale.getDefault(), "(%d/%d)",
                            presenter.getPhotoCount(),
                            presenter.getPhotoLimit());
                    photosCounterText.setText(counter);
                }
            }
        });
    }

    /**
     * Starts an automatic reading of the old meter with request code 11; onActivityResult handles
     * it together with codes 13 and 15 through saveOldMeterReadings.
     */
    private void bindConverterOldMeterButton(View parent, final int id) {
        converterOldMeterButton = (ImageButton)parent.findViewById(id);
        converterOldMeterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick("Converter reading old meter");
                MeterExchange exchange = presenter.getExchange();
                // Nothing starts until the exchange and its old site exist, since the old site's
                // serial is the meter_id extra.
                if (exchange != null && exchange.oldSite != null) {
                    Intent intent = new Intent(getActivity(), SingleMeterReadingActivity.class);
                    intent.putExtra("meter_id", exchange.oldSite.serialNumber);
                    intent.putExtra("automatic_mode", true);
                    // Stock meter readings are refused for the old meter and allowed for the new
                    // one.
                    intent.putExtra("allow_stock_meter_reading", false);
                    startActivityForResult(intent, 11);
                }
            }
        });
    }

    /**
     * Same as the old-meter converter button, but it reads the new site's serial and uses request
     * code 12, which onActivityResult sends to addNewMeterReading.
     */
    private void bindConverterNewMeterButton(View parent, final int id) {
        converterNewMeterButton = (ImageButton)parent.findViewById(id);
        converterNewMeterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick("Converter reading new meter");
                MeterExchange exchange = presenter.getExchange();
                // Requires a serial on the new site, which a chosen new meter serial is expected
                // to provide.
                if (exchange != null && exchange.newSite.serialNumber != null) {
                    Intent intent = new Intent(getActivity(), SingleMeterReadingActivity.class);
                    intent.putExtra("meter_id", exchange.newSite.serialNumber);
                    intent.putExtra("automatic_mode", true);
                    intent.putExtra("allow_stock_meter_reading", true);
                    startActivityForResult(intent, 12);
                }
            }
        });
    }

    /**
     * Opens manual entry for the old meter under request code 13.
     */
    private void bindManualOldMeterButton(View parent, final int id) {
        manualOldMeterButton = (ImageButton)parent.findViewById(id);
        manualOldMeterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick("Manual reading old meter");
                MeterExchange exchange = presenter.getExchange();
                if (exchange != null && exchange.oldSite != null) {
                    Intent intent = new Intent(getActivity(), ManualMeterReadingActivity.class);
                    // -1 tells the activity there is no reading to reuse; the id of an existing
                    // reading is passed only when that reading was entered manually.
                    int readingId = -1;
                    MeterOrderStatus orderStatus = MeterExchangeHelper.getOldMeterReading(presenter.getExchange());
                    if (orderStatus != null && orderStatus.isManual) {
                        readingId = orderStatus.getId();
                    }

                    intent.putExtra("reading_id", readingId);
                    intent.putExtra("meter_id", exchange.oldSite.serialNumber);
                    intent.putExtra("allow_stock_meter_reading", false);
                    intent.putExtra("SHOW_HOUR_COUNTER", true);
                    intent.putExtra("IS_METER_EXCHANGE", true);

                    startActivityForResult(intent, 13);
                }
            }
        });
    }

    /**
     * Manual entry for the new meter under request code 14, passing the id of an existing manual
     * new-meter reading or -1.
     */
    private void bindManualNewMeterButton(View parent, final int id) {
        manualNewMeterButton = (ImageButton)parent.findViewById(id);
        manualNewMeterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick("Manual reading new meter");
                MeterExchange exchange = presenter.getExchange();
                if (exchange != null && exchange.newSite.serialNumber != null) {
                    Intent intent = new Intent(getActivity(), ManualMeterReadingActivity.class);
                    int readingId = -1;
                    MeterOrderStatus orderStatus = MeterExchangeHelper.getNewMeterReading(presenter.getExchange());
                    if (orderStatus != null && orderStatus.isManual) {
                        readingId = orderStatus.getId();
                    }

                    intent.putExtra("reading_id", readingId);
                    intent.putExtra("meter_id", exchange.newSite.serialNumber);
                    intent.putExtra("allow_stock_meter_reading", true);
                    intent.putExtra("SHOW_HOUR_COUNTER", true);
                    intent.putExtra("IS_METER_EXCHANGE", true);

                    startActivityForResult(intent, 14);
                }
            }
        });
    }

    /**
     * The scan itself may wait for camera permission; see startBarcodeScan.
     */
    private void bindBarcodeButton(View parent, final int id) {
        barcodeScanButton = (ImageButton)parent.findViewById(id);
        barcodeScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick("Scan barcode new meter");
                startBarcodeScan();
            }
        });
    }

    /**
     * Inflates the layout, caches the views and calls each bind helper; the main content stays
     * hidden until populateFields has data to show.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_meter_exchange_edit, container, false);

        scrollView = (ScrollView)v.findViewById(R.id.scroll_view);
        customerNameText = (TextView) v.findViewById(R.id.customer_name_txt);
        customerIdText = (TextView) v.findViewById(R.id.customer_id_txt);
        addressText = (TextView) v.findViewById(R.id.address);
        cityText = (TextView) v.findViewById(R.id.city);
        reasonTitleText = (TextView) v.findViewById(R.id.reason_title);

        oldMeterSerialText = (TextView) v.findViewById(R.id.old_meter_serial_number);
        noteCounterText = (TextView) v.findViewById(R.id.note_length_counter);
        installerCounterText = (TextView) v.findViewById(R.id.installer_length_counter);
        photosCounterText = (TextView) v.findViewById(R.id.photos_length_counter);

        newMeterLayout = (LinearLayout) v.findViewById(R.id.layout_new_meter);
        newMeterErrorLayout = (LinearLayout) v.findViewById(R.id.layout_new_meter_error);

        newReadingsText = (TextView) v.findViewById(R.id.readings_new);
        oldReadingsText = (TextView) v.findViewById(R.id.readings_old);
        oldReadingsTable = (LinearLayout) v.findViewById(R.id.tableDataOld);
        newReadingsTable = (LinearLayout) v.findViewById(R.id.tableDataNew);

        mainContentLayout = (LinearLayout) v.findViewById(R.id.main_content);
        if (mainContentLayout != null) {
            mainContentLayout.setVisibility(View.GONE);
        }

        // The child fragment manager restores the coordinates fragment after recreation, so it is
        // looked up by tag first, and a second instance is added only when none exists.
        coordinatesFragment = (CoordinatesFragment) getChildFragmentManager().findFragmentByTag("CoordinatesChildFragment");
        if (coordinatesFragment == null) {
            coordinatesFragment = new CoordinatesFragment();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.coordinate_frame, coordinatesFragment, "CoordinatesChildFragment");
            transaction.commit();
        }

        oldMeterTypeText = findTextView(v, R.id.textview_old_meter_type);
        bindNewMeterSerialInput(v, R.id.new_meter_serialnumber_autocomplete);
        bindBarcodeButton(v, com.selvomex.readyapp.R.id.id_scan_new_meter_button);
        newMeterTypeText = findTextView(v, R.id.textview_new_meter_type);

        bindReasonSpinner(v, R.id.spinner_reason);
        bindNoteInput(v);
        bindInstallerInput(v);
        bindImagesRecyclerView(v, R.id.image_recycler_view);
        bindConverterOldMeterButton(v, R.id.btn_request_read_old_meter);
        bindConverterNewMeterButton(v, R.id.btn_request_read_new_meter);
        bindManualOldMeterButton(v, R.id.btn_request_enter_manual_reading_old_meter);
        bindManualNewMeterButton(v, R.id.btn_request_enter_manual_reading_new_meter);

        // The turn-off-signal section appears only when login settings enable it; onViewCreated
        // may hide it again for a cached meter without command options.
        if (loginManager.isTurnOffMeterSignalEnabled()) {
            showTurnOffSignalSection(v);
        }


        // Continue only asks the presenter to validate; saving follows in onValidated when the
        // flags are confirmed.
        Button continueMeterExchangeButton = (Button) v.findViewById(R.id.btn_continue_meter_exchange);
        continueMeterExchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.validateExchange();
            }
        });

        return v;
    }

    /**
     * Shows the section and wires its button to the meter removal activity for the old site, with
     * request code 15; a successful result stores the old meter's readings.
     */
    private void showTurnOffSignalSection(View view) {
        View turnOffMeterSignalSection = view.findViewById(R.id.turn_off_meter_signal_section);
        turnOffMeterSignalSection.setVisibility(View.VISIBLE);
        Button turnOffMeterSignalButton = (Button) view.findViewById(R.id.btn_request_turn_off_meter_signal);
        turnOffMeterSignalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeterExchange exchange = presenter.getExchange();
                Intent intent = AmiRemoveMeterActivity.createIntent(getContext(), exchange.oldSite, true);
                startActivityForResult(intent, 15);
            }
        });
    }

    /**
     * Starts the serial loader and, if the presenter is still importing photos when the view is
     * rebuilt, shows the import progress dialog again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null) {
            AppLog.severe("MeterExchangeEditFragment", "Fragment not attached to an activity!");
            return;
        }

        // Serial suggestions are loaded only when no photo is required; populateFields disables
        // the serial input and scan button in the opposite case.
        if (!presenter.isPhotoRequired()) {
            Loader<List<String>> loader = LoaderManager.getInstance(this).<List<String>>getLoader(110);
            if(loader != null) {
                // An existing loader is restarted so that suggestions are recomputed against the
                // current exchange, rather than having its cached result delivered.
                LoaderManager.getInstance(this).restartLoader(110, null, serialLoaderCallbacks);
            } else {
                LoaderManager.getInstance(this).initLoader(110, null, serialLoaderCallbacks);
            }
        }

        // The dialog starts indeterminate, and onStepChanged switches it to a step count once
        // progress arrives.
        if (presenter.isImportingPhotos()) {
            imageProgressDialog = new ProgressDialog(getContext());
            imageProgressDialog.setTitle(getContext().getString(R.string.please_wait));
            imageProgressDialog.setMessage(getContext().getString(R.string.processing_image));
            imageProgressDialog.setCancelable(false);
            imageProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            imageProgressDialog.setIndeterminate(true);
            if (presenter.isImportingPhotos()) imageProgressDialog.show();
        }
    }


    /**
     * May be called off the main thread, so the work is posted to the main looper before it
     * touches the dialog.
     */
    @Override
    public void onStepChanged(final int step, final int totalSteps) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Example: step 3 of 5 shows 3/5; step 6 of 5, or any step when totalSteps is 0,
                // closes the dialog.
                if (totalSteps == 0 || step > totalSteps) {
                    if (imageProgressDialog != null && imageProgressDialog.isShowing()) {
                        imageProgressDialog.dismiss();
                    }
                } else {
                    // The dialog may already be null after onPause, in which case progress is
                    // dropped.
                    if (imageProgressDialog != null) {
                        imageProgressDialog.setIndeterminate(false);
                        imageProgressDialog.setMax(totalSteps);
                        imageProgressDialog.setProgress(step);
                    }
                }
            }
        });
    }

    @Override
    public void onDeleteImageRequested(final String imageSyncId) {
        // Asks before deleting the image with imageSyncId. Only OK forwards the id to
        // presenter.removePhoto, and cancel leaves the gallery unchanged.
        DialogManager.showOkCancelDialog(getParentFragmentManager(),
                getString(R.string.delete),
                getString(R.string.delete_image_question),
                new OkCancelDialogFragment.OkCancelListener() {

                    @Override
                    public void onOkClicked() {
                        trackClick("Delete image");
                        presenter.removePhoto(imageSyncId);
                    }

                    @Override
                    public void onCancelClicked() {
                        
                    }
                });
    }

    @Override
    public void onSubmitted(){

    }

    /**
     * Without an exchange there is nothing to edit, so the hosting activity is closed.
     */
    @Override
    public void onExchangeNotFound() {
        AppLog.logWarn("MeterExchangeEditFragment", "Closing MeterExchangeView due to no meter exchange could be loaded");
        getActivity().finish();
    }

    /**
     * Called by the presenter after presenter.save, which onValidated starts.
     */
    @Override
    public void onSaved(boolean success) {
        if (success) {
            // On success the edit screen is replaced by the view fragment for the same exchange id.
            // Failure keeps the user here with the edits intact.
            Fragment fragment = MeterExchangeViewFragment.newInstance(presenter.getExchangeId(), newCreation);

            // Start view fragment
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment);
            transaction.commit();
        } else {
            Toast.makeText(getContext(), R.string.save_meter_exchange_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Blank scans are ignored. Otherwise the scanned text is reduced by
     * CodeParser.extractTrailingCode and put into the new-meter serial field.
     */
    private void applyScannedBarcode(String barcodeText) {
        if(TextUtils2.isNullOrBlank(barcodeText)) {
            return;
        }

        barcodeText = CodeParser.extractTrailingCode(barcodeText);
        newMeterSerialInput.setText(barcodeText);
        // setText has already fired the text watcher, so this runs onNewMeterSerialChanged a
        // second time with the same text.
        onNewMeterSerialChanged(newMeterSerialInput.getText().toString());
        refocusEditText((EditText) newMeterSerialInput);
    }

    private void startBarcodeScan() {
        // Returns false while permission is being requested; onRequestPermissionsResult then calls
        // this again with request code 2.
        if(PermissionHelper.requestCameraPermission(this, 2)) {
            Intent intent = new Intent(getActivity(), QRscanActivity.class);
            intent.putExtra("requestCode", 3);
            startActivityForResult(intent, 3);
        }
    }

    /**
     * Offers a chooser with a gallery pick that allows several images, plus one direct camera
     * intent for each installed capture activity; request code 1 in onActivityResult handles both.
     */
    private void openImagePicker() {
        // Permission request code 1 lets onRequestPermissionsResult reopen the picker once the
        // camera permission is granted.
        if(PermissionHelper.requestCameraPermission(this, 1)) {
            // Check if maximum number of images has been reached.
            int count = presenter.getPhotoCount();
            int limit = presenter.getPhotoLimit();
            // Example: 5 photos with a limit of 5 stop here with a toast; 4 photos go on, and
            // addImages trims any excess selection later.
            if(count >= limit) {
                Toast.makeText(getContext(),
                        R.string.maximum_number_of_images_has_been_reached,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Get directory for private file storage.
            String filesDir = null;
            // App-specific external storage is needed for the camera's output file, so without it
            // the picker is not opened.
            File dir = App.getInstance().getExternalFilesDir(null);
            if(dir != null) {
                filesDir = dir.getAbsolutePath();
            }

            if (filesDir == null) {
                AppLog.logError("MeterExchangeEditFragment", "Could not get external files directory.", null);
                return;
            }

            File filesPath = new File(filesDir, "Images");
            // A failure to create the directory is only logged; the picker opens anyway.
            if(!filesPath.isDirectory() && !filesPath.mkdirs()) {
                AppLog.logWarn("MeterExchangeEditFragment", "Could not create image store directory.");
            }

            // Generate an URI for the temporary image file.
            File imagePath = new File(filesPath, "temp_image.jpg");
            // The file name is fixed, so each capture overwrites the previous temporary image;
            // imageUri keeps the URI for onActivityResult.
            imageUri = AndroidUtils.getFileUri(getActivity().getApplicationContext(), imagePath);

            final List<Intent> cameraIntents = new ArrayList<>();
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            PackageManager packageManager = getActivity().getPackageManager();
            // Each capture activity gets its own explicit intent carrying EXTRA_OUTPUT, so the
            // photo is written to imageUri.
            List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
            for(ResolveInfo res : listCam) {
                final String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                cameraIntents.add(intent);
            }

            final Intent galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            // Gallery picks may return several images through ClipData, which onActivityResult
            // reads.
            galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            galleryIntent.setAction(Intent.ACTION_PICK);
            final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
            // The camera intents appear next to the gallery picker as extra choices in the same
            // chooser.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

            startActivityForResult(chooserIntent, 1);
        }
    }

    /**
     * Scrolls so that v becomes visible, then focuses it; used by showValidationErrors to bring
     * the first invalid field into view.
     */
    private void scrollToView(View v) {
        // Example: scrollY 400, view top 900, scroll view top 100, view height 50 and scroll view
        // height 600 give 400 + 800 + 50 - 600 = 650. For a view above, top 50 and height 40 give
        // 400 - 50 - 40 = 310.
        int[] locLeft = {0,0};
        v.getLocationInWindow(locLeft);
        int viewTop = locLeft[1];
        // compare the view's vertical position with the scroll view's position in the window:
        int[] svLoc = {0,0};
        scrollView.getLocationInWindow(svLoc);
        int svTop = svLoc[1];
        int scrollY = scrollView.getScrollY();
        int newScrollY;
        // A view above the visible area is scrolled to the top, and one at or below it is scrolled
        // so its bottom meets the scroll view's bottom.
        if (viewTop  < svTop) {
            newScrollY = scrollY + (viewTop - svTop) - v.getHeight();
        } else {
            newScrollY = scrollY + (viewTop - svTop + v.getHeight()) - scrollView.getHeight();
        }
        scrollView.smoothScrollTo(0, newScrollY);
        v.requestFocus();
    }

    private void refocusEditText(EditText editText) {
        // Turning focusability off drops the field's current focus; turning it back on lets the
        // user tap into it again.
        editText.setFocusable(false);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
    }

    /**
     * Old-meter reading buttons are disabled while presenter.isEditable() is true and enabled
     * otherwise; re-evaluated after populating and after new-meter readings arrive.
     */
    private void updateOldMeterButtons() {
        if (presenter.isEditable()) {
            ViewEnablingUtils.disable(manualOldMeterButton);
            ViewEnablingUtils.disable(converterOldMeterButton);
        } else {
            ViewEnablingUtils.enable(manualOldMeterButton);
            ViewEnablingUtils.enable(converterOldMeterButton);
        }
    }
    /**
     * New-meter reading buttons are disabled while presenter.isReadyToSubmit() is true and enabled
     * otherwise; re-evaluated on every serial change, after populating and after old-meter
     * readings are saved.
     */
    private void updateNewMeterButtons() {
        if (presenter.isReadyToSubmit()) {
            ViewEnablingUtils.disable(manualNewMeterButton);
            ViewEnablingUtils.disable(converterNewMeterButton);
        } else {
            ViewEnablingUtils.enable(manualNewMeterButton);
            ViewEnablingUtils.enable(converterNewMeterButton);
        }
    }

    /**
     * A null flag means that field was not checked and its error state is left unchanged. The
     * first failing field in the order old readings, new meter, new readings, reason, note,
     * technician becomes the scroll target and snackbar text.
     */
    private void showValidationErrors(MeterExchangeView.ReadinessFlags flags) {
        if(flags != null) {
            View errorView = null;
            String errorText = null;

            // oldReadingsValid is checked first, so when it is false it always provides the scroll
            // target.
            if (flags.oldReadingsValid != null) {
                errorText = getString(R.string.meter_exchange_error_missing_readings);
                com.selvomex.readyapp.ui.meterexchange.MeterExchangeHelper.setFieldError(oldReadingsText, flags.oldReadingsValid, errorText);
                if (!flags.oldReadingsValid) {
                    errorView = oldReadingsText;
                } else {
                    // A valid old reading must not leave its message behind for the snackbar.
                    errorText = null;
                }
            }

            if (flags.newMeterValid != null) {
                if(flags.newMeterValid){
                    // setState(0) and setState(1) switch the serial field between its normal and
                    // error look, alongside the error text.
                    newMeterSerialInput.setState(0);
                    newMeterSerialInput.setError(null);
                } else {
                    String message = getString(R.string.meter_exchange_error_missing_new_meter);
                    newMeterSerialInput.setState(1);
                    newMeterSerialInput.setError(message);
                    // An empty serial field still shows its error but never becomes the scroll
                    // target. Example: empty serial and missing reason scroll to the reason title
                    // with the reason message.
                    if (errorView == null && newMeterSerialInput.getText().length() > 0) {
                        errorView = newMeterSerialInput;
                        errorText = message;
                    }
                }
            }

            // New-meter readings take the scroll target only if neither old readings nor the
            // serial has already claimed it.
            if (flags.newReadingsValid != null) {
                String message = getString(R.string.meter_exchange_error_missing_readings);
                com.selvomex.readyapp.ui.meterexchange.MeterExchangeHelper.setFieldError(newReadingsText, flags.newReadingsValid, message);
                if (!flags.newReadingsValid && errorView == null) {
                    errorView = newReadingsText;
                    errorText = message;
                }
            }

            if(flags.reasonValid != null) {
                String message = getString(R.string.meter_exchange_error_missing_reason);
                com.selvomex.readyapp.ui.meterexchange.MeterExchangeHelper.setFieldError(reasonTitleText, flags.reasonValid, message);
                if (!flags.reasonValid && errorView == null) {
                    errorView = reasonTitleText;
                    errorText = message;
                }
            }

            if (flags.noteValid != null) {
                String message = String.format(Locale.getDefault(),
                        getString(R.string.meter_exchange_error_note), getResources().getInteger(R.integer.maximum_note_length));
                com.selvomex.readyapp.ui.meterexchange.MeterExchangeHelper.setFieldError(noteInput, flags.noteValid, message);
                if (!flags.noteValid && errorView == null) {
                    errorView = noteInput;
                    errorText = message;
                }
            }

            if (flags.technicianValid != null) {
                String message = String.format(Locale.getDefault(),
                        getString(R.string.meter_exchange_error_installer),
                        getResources().getInteger(R.integer.maximum_technician_length));
                com.selvomex.readyapp.ui.meterexchange.MeterExchangeHelper.setFieldError(installerInput, flags.technicianValid, message);
                if (!flags.technicianValid && errorView == null) {
                    errorView = installerInput;
                    errorText = message;
                }
            }

            // A null errorView means every checked field passed, or the only failure was an empty
            // serial field.
            if (errorView != null) {
                scrollToView(errorView);
            }

            // If no field set errorText, showSnackbar shows the generic invalid message instead.
            if(!flags.isAcceptable()) {
                showSnackbar(errorText);
            }
        }
    }

    /**
     * Presenter callback after a load or a flag change; it closes any loading dialog before
     * redrawing, so the dialog from showLoadingDialog ends here.
     */
    @Override
    public void onFlagsUpdated(MeterExchangeView.ReadinessFlags flags) {
        dismissLoadingDialog();
        populateFields();
        showValidationErrors(flags);
    }

    /**
     * Called after presenter.validateExchange from the Continue button.
     */
    @Override
    public void onValidated(MeterExchangeView.ReadinessFlags flags) {
        populateFields();
        showValidationErrors(flags);
        // Saving starts only when every check passes. The outcome arrives in onSaved.
        if (flags.isConfirmed()) {
            presenter.save();
        }
    }

    /**
     * Copies every exchange field into the views. Setting the serial, note and installer texts
     * fires their watchers, which write the same values back into the exchange.
     */
    private void populateFields() {

        MeterExchange exchange = presenter.getExchange();
        // Without a loaded exchange nothing is drawn and the main content stays hidden.
        if(exchange == null) {
            return;
        }

        // Blank customer, address and city values show "-" instead of an empty line.
        customerNameText.setText(TextUtils2.isNullOrBlank(exchange.customerName) ? "-" : exchange.customerName);
        customerIdText.setText(TextUtils2.isNullOrBlank(exchange.customerNumber) ? "-" : exchange.customerNumber);
        addressText.setText(TextUtils2.isNullOrBlank(exchange.address) ? "-" : exchange.address);
        cityText.setText(TextUtils2.isNullOrBlank(exchange.city) ? "-" : exchange.city);
        // Coordinates are shown through the child fragment; edits come back through
        // onCoordinatesChanged.
        coordinatesFragment.setCoordinates(MeterExchangeHelper.getLatitudeText(presenter.getExchange()),
                                           MeterExchangeHelper.getLongitudeText(presenter.getExchange()));

        oldMeterSerialText.setText(exchange.oldMeterSerialNumber);
        oldMeterTypeText.setText(presenter.getMeterType(exchange.oldMeterSerialNumber));

        // The serial comes from presenter.getSerialNumber, while the type below uses
        // exchange.newMeterSerialNumber.
        newMeterSerialInput.setText(presenter.getSerialNumber());
        newMeterSerialInput.clearFocus();
        newMeterTypeText.setText(presenter.getMeterType(exchange.newMeterSerialNumber));

        // Position 0 is chosen when the stored reason matches none of the loaded reasons.
        int index = indexOfReason(exchange.reason, reasons);
        reasonSpinner.setSelection(index);
        reasonSpinner.clearFocus();

        noteInput.setText(exchange.note);
        noteInput.clearFocus();

        installerInput.setText(exchange.technician);
        installerInput.clearFocus();

        // The gallery is put into edit mode and fully redrawn on every populate.
        presenter.getGallery().setEditMode(true);
        presenter.getGallery().notifyDataSetChanged();

        refreshReadingsTable(oldReadingsTable);
        refreshReadingsTable(newReadingsTable);

        updateOldMeterButtons();
        updateNewMeterButtons();

        // When a photo is required, the serial field and the barcode button stay disabled;
        // onActivityCreated also skips the serial loader in that case.
        if(presenter.isPhotoRequired()) {
            ViewEnablingUtils.disable(newMeterSerialInput);
        }

        if(presenter.isPhotoRequired()) {
            ViewEnablingUtils.disable(barcodeScanButton);
        }

        // Showing the content only here keeps half-filled views hidden while data is loading.
        if(mainContentLayout != null) {
            mainContentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Arguments are read only on first creation. After recreation the presenter is expected to
     * still hold the exchange, and only newCreation comes back from saved state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle arguments = getArguments();
        if (arguments != null && savedInstanceState == null) {
            CachedMeter cached = (CachedMeter) arguments.getSerializable("cached_meter");
            // -2 marks a missing id; only ids of 0 or more lead to a load.
            int meterExchangeId = arguments.getInt("meter_exchange_id", -2);
            boolean includesReading = arguments.getBoolean("includes_reading", false);

            if (cached != null) {
                presenter.createExchange(cached);
                if (includesReading) {
                    // Done before populateFields so that the old readings table already shows the
                    // attached reading.
                    saveOldMeterReadings(presenter.getExchange());
                }

                // The turn-off-signal section is hidden when the cached meter has no AMR command
                // options or the options query fails.
                if(!hasCommandOptions(cached)) {
                    getActivity().findViewById(R.id.turn_off_meter_signal_section).setVisibility(View.GONE);
                }

                // Set before populateFields and kept across recreation, because onSaved
                // passes it on to the view fragment.
                newCreation = true;
                populateFields();
            } else if (meterExchangeId > -1) {
                // Hide contents while loading meter exchange.
                if (mainContentLayout != null) {
                    mainContentLayout.setVisibility(View.GONE);
                }

                // Display progress dialog.
                ProgressDialog loadingDialog = showLoadingDialog();

                // Ask presenter to load meter exchange data.
                presenter.loadExchange(meterExchangeId, loadingDialog);
            } else {
                AppLog.logError("MeterExchangeEditFragment", "We got something we did not expect.", null);
            }
        } else {
            // Without arguments and saved state this just populates, which returns early if the
            // presenter has no exchange.
            if (savedInstanceState != null) {
                newCreation = savedInstanceState.getBoolean("mNewCreation", false);
            }

            populateFields();
        }
    }

    /**
     * Cancelling the dialog, for example with back, finishes the activity, since there is nothing
     * to edit without the exchange.
     */
    private ProgressDialog showLoadingDialog() {
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setTitle(R.string.loading_meter_exchange);
        loadingDialog.setMessage(getString(R.string.please_wait));
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().finish();
            }
        });
        loadingDialog.setIndeterminate(true);
        loadingDialog.show();
        // Stored in the field as well as returned, so dismissLoadingDialog can reach it later.
        return loadingDialog;
    }

    /**
     * Nulling the field makes repeated calls from onFlagsUpdated and onDestroyView harmless.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Rebuilds one readings table from the matching order status. It shows formatted registers, or
     * a synced-on note when no register values exist and a read time is stored, or a not-found
     * row.
     */
    private void refreshReadingsTable(LinearLayout table) {
        MeterExchange exchange = presenter.getExchange();
        if (exchange == null) {
            return;
        }

        MeterOrderStatus meterOrderStatus;
        Date syncDate = null;
        ForeignCollection<RegisterValue> registerValues = null;
        // Old and new tables are told apart by reference, so only the two cached table fields can
        // be passed here.
        if (table == oldReadingsTable) {
            meterOrderStatus = MeterExchangeHelper.getOldMeterReading(exchange);
            if (meterOrderStatus != null) {
                registerValues = meterOrderStatus.registerValues;
            }
            // No register collection is taken to mean the reading has already been synced; the
            // exchange's stored read time is then shown instead.
            if (registerValues == null) {
                AppLog.logDebug("MeterExchangeEditFragment", "MeterOrderStatus for old meter already synced to server");
                syncDate = exchange.oldMeterReadTime;
            }
        } else {
            meterOrderStatus = MeterExchangeHelper.getNewMeterReading(exchange);
            if (meterOrderStatus != null) {
                registerValues = meterOrderStatus.registerValues;
            }
            if (registerValues == null) {
                AppLog.logDebug("MeterExchangeEditFragment", "MeterOrderStatus for new meter already synced to server");
                syncDate = exchange.newMeterReadTime;
            }
        }

        // Clearing first keeps repeated refreshes from stacking rows.
        table.removeAllViews();
        if (registerValues != null && registerValues.size() != 0) {
            // Populate reading table with sorted readings.
            UnitPreferences unitPreferences = new UnitPreferences(databaseHelper, true);
            RegisterFormatter.SortedRegisters reg = new RegisterFormatter.SortedRegisters(unitPreferences, registerValues);
            table.removeAllViews();
            // Only registers whose code passes MeterExchangeHelper.isSupported get a row, so a
            // reading made up only of other codes gives an empty table.
            for (RegisterFormatter.FormattedRegister formattedRegister : reg.currentValues) {
                if(com.selvomex.readyapp.ui.meterexchange.MeterExchangeHelper.isSupported(formattedRegister.descriptor.code)) {
                    table.addView(UiUtils.createTableRow(getContext(), formattedRegister.descriptor.label, formattedRegister.text));
                }
            }
        } else if (syncDate == null){
            // Neither register values nor a sync time are available, so a single
            // readings-not-found row is shown.
            table.addView(UiUtils.createTableRow(getContext(), getString(R.string.readings_not_found)));
        } else {
            // The stored read time is inserted into the localized already-synced message.
            table.addView(UiUtils.createTableRow(getContext(),
                    String.format(Locale.getDefault(),
                            getString(R.string.readings_already_synced),
                            syncDate)));
        }


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.fragment_meter_exchange_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the acquire-image item is handled here; everything else goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_aquire_image:
                trackClick("Add image menu");
                openImagePicker();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Dispatches results by request code: 1 photos, 3 barcode, 11, 13 and 15 old-meter readings,
     * 12 and 14 new-meter readings. Only RESULT_OK results are used, and nothing happens while no
     * exchange is loaded.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        MeterExchange exchange = presenter.getExchange();
        if (exchange == null) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 1) {

                // check if we are using cameras or gallery
                final boolean isCamera;
                // Since && binds tighter than ||, this means no data at all, or data without a URI
                // and without ClipData; either case is treated as a camera capture into imageUri.
                if (data == null || data.getData() == null && data.getClipData() == null) {
                    isCamera = true;
                } else {
                    final String action = data.getAction();
                    isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }

                // get all images selected
                List<Uri> uris = new ArrayList<>();
                // A camera result carries no URI of its own, so the file prepared in
                // openImagePicker is used.
                if (isCamera) {
                    uris.add(imageUri);
                } else {
                    // A multi-selection arrives as ClipData with one URI per item; a single pick
                    // uses getData.
                    final ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        AppLog.logDebug("MeterExchangeEditFragment", "Got multiple images: " + clipData.getItemCount());
                        for (int i = 0; i < clipData.getItemCount(); ++i) {
                            uris.add(clipData.getItemAt(i).getUri());
                        }
                    } else {
                        uris.add(data.getData());
                    }
                }

                addImages(uris);

            } else if (requestCode == 3) { // Deliver bar code to new meter.
                // A scan without result data leaves the serial field untouched.
                if (data == null) {
                    return;
                }
                // The scanner returns the text under the meter_barcode extra.
                Bundle extras = data.getExtras();
                String barcodeValue = extras.getString("meter_barcode");
                applyScannedBarcode(barcodeValue);

            } else if (requestCode == 11
                    || requestCode == 13
                    || requestCode == 15) {

                // Reading successful, drop into the meter exchange object.
                saveOldMeterReadings(exchange);

            } else if (requestCode == 14
                    || requestCode == 12) {

                // The new meter is looked up by its serial, and its latest stored order status
                // becomes the new-meter reading.
                CachedMeter meter = meterRepository.findMeter(exchange.newMeterSerialNumber, true);
                MeterOrderStatus mos = MeterExchangeUtil.getLatestMeterOrderStatus(
                        databaseHelper, meter.meterId);
                // On success the new-meter error clears and its table redraws; on failure it is
                // only logged.
                if(MeterExchangeHelper.addNewMeterReading(exchange, mos)) {
                    AppLog.logDebug("MeterExchangeEditFragment", "New meter readings updated");
                    newReadingsText.setError(null);
                    refreshReadingsTable(newReadingsTable);
                    updateOldMeterButtons();
                } else {
                    AppLog.logError("MeterExchangeEditFragment", "New meter readings FAILED to update!", null);
                }
            }
        }
    }

    /**
     * Attaches the old meter's most recent stored order status to the exchange; used after
     * old-meter reading results and for cached meters that come with a reading.
     */
    private void saveOldMeterReadings(MeterExchange exchange) {
        // The meter is found by the exchange's old serial, and its meterId selects the order
        // status.
        CachedMeter meter = meterRepository.getMeterBySerialNumber(exchange.oldMeterSerialNumber);
        MeterOrderStatus mos = MeterExchangeUtil.getLatestMeterOrderStatus(
                databaseHelper, meter.meterId);
        if(MeterExchangeHelper.addOldMeterReading(exchange, mos)) {
            AppLog.logDebug("MeterExchangeEditFragment", "Old meter readings updated");
            oldReadingsText.setError(null);
            refreshReadingsTable(oldReadingsTable);
            // New-meter buttons are re-evaluated because the readiness state may have changed.
            updateNewMeterButtons();
        } else {
            AppLog.logError("MeterExchangeEditFragment", "Old meter readings FAILED to update!", null);
        }
    }

    private void addImages(final List<Uri> uris) {
        // Add images to meter exchange.
        if (uris.size() > 0) {

            // Remove images if maximum limit is reached or exceeded.
            int count = presenter.getPhotoCount();
            int limit = presenter.getPhotoLimit();
            // Drops selections from the end until they fit. Example: 3 photos, limit 5 and 4 picks
            // keep the first 2; with 5 photos already, every pick is removed and a toast is shown.
            while (count + uris.size() > limit) {
                uris.remove(uris.size() - 1);
                if (uris.size() == 0) {
                    Toast.makeText(getContext(), R.string.maximum_number_of_images_has_been_reached, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            imageProgressDialog = new ProgressDialog(getContext());
            imageProgressDialog.setTitle(getString(R.string.please_wait));
            imageProgressDialog.setMessage(getString(R.string.processing_image));
            imageProgressDialog.setCancelable(false);
            imageProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            imageProgressDialog.setProgress(0);
            // The maximum equals the number of images to import; onStepChanged then reports
            // per-step progress.
            imageProgressDialog.setMax(uris.size());
            imageProgressDialog.show();
            // The presenter imports asynchronously, reporting through onStepChanged and
            // onPhotoAdded.
            presenter.addPhotos(getContext(), uris);
        }
    }

    @Override
    public void onViewImageRequested(String imageSyncId) {
        startActivity(ImageViewActivity.createIntent(getContext(), imageSyncId));
    }

    @Override
    public void onCancelled() {
        trackClick("Canceled");
    }

    /**
     * Every location change from the coordinates fragment is stored straight into the exchange.
     */
    @Override
    public void onCoordinatesChanged(double latitude, double longitude) {
        MeterExchangeHelper.setUpdatedLocation(presenter.getExchange(), latitude, longitude);
    }

    @Override
    public void onDismissed() {
    }

    /**
     * Called from the import work, so the gallery is updated on the UI thread.
     */
    @Override
    public void onPhotoAdded() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageListAdapter gallery = presenter.getGallery();

                 // Example: with 4 items, position 2 is reported as inserted and position 3 as
                 // changed; with 1 item, position 0 is inserted and the whole list is refreshed.
                 if (gallery.getItemCount() > 1) {
                    gallery.notifyItemInserted(gallery.getItemCount() - 2);
                    gallery.notifyItemChanged(gallery.getItemCount() - 1);
                } else if(gallery.getItemCount() > 0) {
                    gallery.notifyItemInserted(gallery.getItemCount() - 1);
                    gallery.notifyDataSetChanged();
                } else {
                    gallery.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onAddImageRequested() {
        trackClick("Add image cross");
        openImagePicker();
    }

    /**
     * Detaching the listener stops presenter callbacks from reaching a paused fragment; onResume
     * attaches it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.setListener((MeterExchangeView.ExchangeCallback) null);
        }

        // The import dialog is closed and dropped; if importing is still running when the view is
        // rebuilt, onActivityCreated creates a new one.
        if (imageProgressDialog != null && imageProgressDialog.isShowing()) {
            imageProgressDialog.dismiss();
        }
        imageProgressDialog = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.setListener(this);
        }
    }

    /**
     * Releases the gallery adapter from the recycler view and closes any loading dialog, since the
     * views are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        serialAdapter = null;
        dismissLoadingDialog();
        if(imagesRecyclerView != null) {
            imagesRecyclerView.setAdapter(null);
        }
    }

    @Override
    public void onReceiptDownloadRequired(String syncId) {

    }

    /**
     * Logs one analytics event per tracked button, with the button label as the single parameter.
     */
    private void trackClick(String buttonPressed) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Meter Exchange Button", buttonPressed);
        analytics.logEvent("Meter Exchange Click", params);
    }

    /**
     * Once permission is granted, the action that asked for it is repeated: code 2 restarts the
     * barcode scan and code 1 reopens the image picker.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        if(PermissionHelper.isGranted(requestCode, grantResults, requestCode)) {
            if (requestCode == 2) {
                startBarcodeScan();
            } else if (requestCode == 1) {
                openImagePicker();
            }
        }
    }

    /**
     * True when at least one AMR command option exists for the cached meter; a null result, an
     * empty list or a query failure all give false.
     */
    private boolean hasCommandOptions(CachedMeter meter) {
        try {
            List<?> options = CommandOptionFilter.getOptionsForMeters(
                    databaseHelper,
                    Arrays.asList(meter),
                    AmiAmrUtil.getAmrTopics());
            return options != null && options.size() > 0;
        } catch (SQLException e) {
            AppLog.severe("MeterExchangeEditFragment", "Could not retrieve Order command options");

        }

        return false;
    }
}

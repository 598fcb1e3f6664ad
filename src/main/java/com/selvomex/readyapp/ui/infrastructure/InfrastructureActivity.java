/*
 * Shows one fragment at a time for a device id taken from the launching intent: a viewing fragment
 * first, then an edit fragment or a connection-testing fragment on request. Every transaction puts
 * its fragment under the tag "frag" and on the back stack, so the current fragment can be found
 * again by that tag after a pop or a recreation. Every exit goes through goBack: back press, the
 * home button, or a fragment's finished, aborted or dismissed callback. goBack first asks a
 * NavigationGuard fragment whether leaving is allowed, and then either pops the back stack or
 * finishes the activity.
 */
package com.selvomex.readyapp.ui.infrastructure;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ui.BaseActivity;

/**
 * Hosts the infrastructure view, edit and testing fragments.
 */
public class InfrastructureActivity extends BaseActivity implements
        InfrastructureViewFragment.OnInfrastructureViewFragmentListener,
        InfrastructureEditFragment.EditFragmentListener,
        InfrastructureTestingFragment.OnInfrastructureTestingFragmentListener {
    /**
     * The fragment now in the container. goBack checks it for NavigationGuard, and it is looked up
     * again by tag after a pop or a recreation.
     */
    private Fragment currentFragment;

    @Override
    public void onUpdateRequested() {
        goBack();
    }

    @Override
    public void onEditRequested(String deviceId) {
        currentFragment = InfrastructureEditFragment.newInstance(deviceId);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The four animations are enter, exit, pop-enter and pop-exit, so popping back slides the
        // previous fragment in from the left.
        fragmentTransaction.setCustomAnimations(
                R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                R.anim.pop_slide_in_from_left, R.anim.pop_slide_out_to_right);
        fragmentTransaction.replace(R.id.fragment_container, currentFragment, "frag");
        fragmentTransaction.addToBackStack(null);
        // commitAllowingStateLoss commits even after the activity state has been saved, in which
        // case this transaction can be missing after a recreation.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onTestConnectionRequested(String deviceId) {
        // Same transaction as onEditRequested, but with the testing fragment in the container.
        currentFragment = InfrastructureTestingFragment.newInstance(deviceId);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(
                R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                R.anim.pop_slide_in_from_left, R.anim.pop_slide_out_to_right);
        fragmentTransaction.replace(R.id.fragment_container, currentFragment, "frag");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onTestCompleted() {
        goBack();
    }

    @Override
    public void onBackPressed() {
        // Back presses skip the default handling and go through goBack, so a guarding fragment can
        // keep the user on the screen.
        goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_infrastructure);

        // After recreation the fragment manager has already restored the back stack, so only the
        // reference is looked up instead of adding a second view fragment.
        if (savedInstanceState != null) {
            currentFragment = getSupportFragmentManager().findFragmentByTag("frag");
        } else {
            String deviceId = getIntent().getStringExtra("infrastructure_id");

            currentFragment = InfrastructureViewFragment.newInstance(deviceId);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.setCustomAnimations(R.anim.none, R.anim.none);
            fragmentTransaction.replace(R.id.fragment_container, currentFragment, "frag");
            // The view fragment is on the back stack too, so a back stack count of 1 in goBack
            // means only it is showing.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            goBack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTestAborted() {
        goBack();
    }

    @Override
    public void onEditDismissed() {
        goBack();
    }

    /**
     * Lets the current fragment intercept navigation when there are unsaved
     * changes, then falls back to normal back-stack behavior.
     */
    protected void goBack() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Example: on the edit fragment with unsaved text, canLeave shows a toast or a
        // confirmation dialog and returns false, so nothing happens. With an invalid draft and no
        // pending text, isFinishRequired closes the whole activity.
        if (currentFragment instanceof NavigationGuard) {
            NavigationGuard guard = (NavigationGuard) currentFragment;

            if (!guard.canLeave()) {
                return;
            }

            if (guard.isFinishRequired()) {
                finish();
                return;
            }
        }

        // Example: view plus edit fragment gives a count of 2, so the edit fragment is popped and
        // the view fragment becomes current. With only the view fragment left, the activity
        // finishes.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStackImmediate();
            // popBackStackImmediate runs the pop synchronously, so the tag lookup already returns
            // the fragment now in the container.
            currentFragment = fragmentManager.findFragmentByTag("frag");
        } else {
            finish();
        }
    }
}

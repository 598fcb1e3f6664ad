/*
 * Shows the meter list fragment, keeps a count in the action bar title through onCountChanged, and
 * opens MeterViewActivity for the meter chosen in onMeterSelected.
 */
package com.selvomex.readyapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;

public class MeterListActivity extends BaseActivity implements MeterListFragment.MeterListListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);

        // Window features must be requested before content is set, so this call precedes
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_meter_list);

        // Looking the fragment up by tag lets a recreated activity keep the fragment the
        // FragmentManager restored, rather than adding a second copy.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("METER_LIST_FRAGMENT");
        if (fragment == null) {
            fragment = MeterListFragment.newInstance();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.meter_fragment, fragment, "METER_LIST_FRAGMENT");
            ft.commit();
        }

    }

    @Override
    public void onCountChanged(int count) {
        // A count of 0 shows the plain title; a count of 12 appends " (12)".
        if (count == 0) {
            setActionBarTitle(getString(R.string.title_activity_meter_list));
        } else {
            setActionBarTitle(getString(R.string.title_activity_meter_list) + " (" + count + ")");
        }
    }

    @Override
    public void onMeterSelected(String serial) {
        // The serial is passed under the "meter_id" extra key.
        Intent intent = new Intent(this, MeterViewActivity.class);
        intent.putExtra("meter_id", serial);
        startActivity(intent);
    }
}

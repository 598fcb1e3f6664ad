/*
 * Lets the user pick a meter for exchange from two tabs, a search list and a selection list, then
 * opens MeterExchangeActivity in edit mode for the chosen serial number. onCreate injects
 * dependencies, sets up the toolbar, and links a ViewPager to a TabLayout so the tabs take their
 * titles from PagerAdapter. Meter picks arrive at onMeterSelected through
 * MeterListFragment.MeterListListener, which this activity implements.
 */
package com.selvomex.readyapp.ui.meterexchange;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ui.BaseActivity;
import com.selvomex.readyapp.ui.MeterListFragment;

public class MeterExchangeSelectionActivity extends BaseActivity implements MeterListFragment.MeterListListener {

    private static class PagerAdapter extends FragmentPagerAdapter {

        /**
         * An application context, held only to resolve tab title strings.
         */
        private final Context context;

        PagerAdapter(Context context, FragmentManager fm) {
            super(fm, 1);
            this.context = context;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 is the search tab. Every other position, which with getCount at 2 can
            // only be 1, is the selection tab.
            if (position == 0) {
                return context.getString(R.string.title_fragment_meter_exchange_search_tab);
            }
            return context.getString(R.string.title_fragment_meter_exchange_selection_tab);
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new fragment each time the adapter asks. FragmentPagerAdapter calls this
            // only when it has no fragment for the position yet.
            if (position == 0) {
                return new MeterExchangeSearchFragment();
            }
            return new MeterExchangeSelectListFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    private void openEditForSerial(String serialNumber) {
        // Uses the serial-only factory, so includes_reading is false.
        Intent intent = MeterExchangeActivity.createEditIntentForSerial(MeterExchangeSelectionActivity.this, serialNumber);
        startActivity(intent);
    }

    @Override
    public void onMeterSelected(String serialNo) {
        openEditForSerial(serialNo);
    }

    /**
     * Count changes from the list fragments are ignored here.
     */
    @Override
    public void onCountChanged(int count) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_pager);

        TextView title = findViewById(R.id.toolbar_title);
        title.setText(R.string.title_meter_exchange);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's back arrow just finishes, with no confirmation.
                finish();
            }
        });

        ViewPager viewPager = findViewById(R.id.view_pager);
        PagerAdapter adapter = new PagerAdapter(getApplicationContext(), getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }
}

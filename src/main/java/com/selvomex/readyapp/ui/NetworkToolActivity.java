/*
 * Shows devices reported by networkManager in a tabbed pager, with toolbar actions to search,
 * switch the sort order and call startSnoos again. onResume registers connectionListener and calls
 * startSnoos, and onPause undoes both, so the listener is attached only between resume and pause.
 * Each found device is posted to the UI thread and handed, by its DeviceType, to the fragment
 * cached for page 0 (Meter) or page 1 (Repeater). SectionsPagerAdapter keeps the live fragment for
 * each page so that sort, search and device updates can reach it. updateMenuState redraws the
 * refresh and progress items and the sort checkmarks from networkManager's state.
 */
package com.selvomex.readyapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.devices.DeviceListener;
import com.selvomex.readyapp.devices.DeviceType;
import com.selvomex.readyapp.devices.DiscoveredDevice;
import com.selvomex.readyapp.devices.NetworkManager;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.TextUtils2;

import app.util.AppLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity for starting scanning snoos devices.
 */
public class NetworkToolActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * The class uses this and networkManager only behind null checks, so the screen still opens when
     * either is unset.
     */
    ReaderManager readerManager;

    NetworkManager networkManager;

    private SearchView searchView;
    private MenuItem refreshItem;
    private MenuItem progressItem;
    private MenuItem sortByDeviceIdItem;
    private MenuItem sortByLinkQualityItem;
    private SectionsPagerAdapter pagerAdapter;
    /**
     * Last text typed or submitted in the search field. It is null until the field is opened or
     * typed in. onResume and setupSearchView reapply it only when it is not blank.
     */
    private String searchQuery = null;
    /**
     * Page count read by SectionsPagerAdapter.getCount. It must be settled before the adapter is
     * attached in onCreate; a value of 1 leaves only the page 0 (Meter) fragment.
     */
    private int tabCount = 2;

    /**
     * Writes the chosen mode to networkManager only when it differs, then re-sorts the cached
     * fragments. Example: deviceIdSortChosen false with mode "sortByDeviceId" sets
     * "sortByLinkQuality"; false with the mode already "sortByLinkQuality" writes nothing but
     * still re-sorts.
     */
    private void applySortOrder(boolean deviceIdSortChosen) {
        String currentSort = networkManager.getSortMode();
        if (deviceIdSortChosen && !currentSort.equals("sortByDeviceId")) {
            networkManager.setSortMode("sortByDeviceId");
        } else if (!deviceIdSortChosen && !currentSort.equals("sortByLinkQuality")) {
            networkManager.setSortMode("sortByLinkQuality");
        }
        try {
            if (pagerAdapter.getCachedFragment(0) != null) {
                ((NetworkDeviceSelectFragment) pagerAdapter.getCachedFragment(0)).sortDevices();
            }
            if (pagerAdapter.getCachedFragment(1) != null) {
                ((NetworkDeviceSelectFragment) pagerAdapter.getCachedFragment(1)).sortDevices();
            }
        } catch (NullPointerException e) {
            /* ignore */
        }
        pagerAdapter.refreshFragments();
    }

    private void applySearchQuery(String newText) {
        pagerAdapter.applySearchQuery(newText);
    }

    /**
     * The refresh and progress items use opposite conditions, so exactly one of them is visible,
     * with refresh shown only while the state is STOPPED. The sort checkmarks follow getSortMode,
     * and a mode matching neither string leaves both unchanged. Null items, as before
     * bindMenuItems has run, are skipped.
     */
    private void updateMenuState() {
        if (refreshItem != null) {
            refreshItem.setVisible(networkManager.getState() == NetworkManager.SnoosState.STOPPED);
        }
        if (progressItem != null) {
            progressItem.setVisible(networkManager.getState() != NetworkManager.SnoosState.STOPPED);
        }

        if (sortByDeviceIdItem != null && sortByLinkQualityItem != null) {
            if (networkManager.getSortMode().equals("sortByDeviceId")) {
                sortByDeviceIdItem.setChecked(true);
                sortByLinkQualityItem.setChecked(false);
            } else if (networkManager.getSortMode().equals("sortByLinkQuality")) {
                sortByDeviceIdItem.setChecked(false);
                sortByLinkQualityItem.setChecked(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 9864 is handled here. RESULT_OK with a reader whose BCU type is ready
        // calls startSnoos again, ignoring an AppException. Any other result, or a missing or
        // unready reader, closes the screen.
        if (requestCode == 9864) {
            if (resultCode == RESULT_OK) {
                if (readerManager != null && readerManager.isTypeReady(ConnectDeviceType.BCU)) {
                    try {
                        networkManager.startSnoos();
                    } catch (com.selvomex.readyapp.error.AppException e) {
                        // Just ignore
                    }
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);
        super.onCreate(savedInstanceState);
        // Devices are cleared only on a fresh start; when the activity is recreated from saved
        // state, the manager's list is kept.
        if (savedInstanceState == null) {
            if (networkManager != null) {
                networkManager.clearDevices();
            }
        }
        setContentView(R.layout.activity_view_pager);
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(R.string.title_installation_tool);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.inflateMenu(R.menu.activity_network);
        toolbar.setOnMenuItemClickListener(this);

        // Must run before the adapter is created below, because getCount reads tabCount. A reader
        // with an upgradable BCU leaves only one page.
        if (readerManager != null && readerManager.hasUpgradableBcu()) {
            tabCount = 1;
        }
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // Needs the menu inflated above; otherwise findItem returns null and the menu fields stay
        // unset.
        bindMenuItems(toolbar.getMenu());
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            // Calls stopSnoos before closing. The toolbar navigation listener set in onCreate only
            // calls finish, and onPause then calls stopSnoos.
            case android.R.id.home: {
                if (networkManager != null) {
                    networkManager.stopSnoos();
                }
                finish();
                return true;
            }

            // Toggles this item and sets the other to the opposite, so the two checks stay
            // mutually exclusive. Example: device id is checked and the user taps it, so device id
            // becomes unchecked, link quality becomes checked, and applySortOrder(false) selects
            // the link quality sort.
            case com.selvomex.readyapp.R.id.item_sort_device_id: {
                sortByDeviceIdItem.setChecked(!sortByDeviceIdItem.isChecked());
                sortByLinkQualityItem.setChecked(!sortByDeviceIdItem.isChecked());
                applySortOrder(sortByDeviceIdItem.isChecked());
                return true;
            }

            // Mirror of the case above. applySortOrder still takes the device id state, which is
            // now the inverse of the link quality check.
            case com.selvomex.readyapp.R.id.item_sort_link_quality: {
                sortByLinkQualityItem.setChecked(!sortByLinkQualityItem.isChecked());
                sortByDeviceIdItem.setChecked(!sortByLinkQualityItem.isChecked());
                applySortOrder(sortByDeviceIdItem.isChecked());
                return true;
            }

            case com.selvomex.readyapp.R.id.item_refresh: {
                if (networkManager != null) {
                    try {
                        // updateMenuState redraws the items from the state after startSnoos. An
                        // AppException skips that redraw and shows the connection lost dialog
                        // instead.
                        networkManager.startSnoos();
                        updateMenuState();
                    } catch (com.selvomex.readyapp.error.AppException e) {
                        DialogManager.show(this, DialogManager.DialogType.BCU_CONNECTION_LOST);
                    }
                }
                return true;
            }
            default:
                // Unknown items go to the activity's options menu handling.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        AppLog.logDebug("NetworkToolActivity", "Paused");
        if (networkManager != null) {
            // Reverses onResume: the listener is removed first, then stopSnoos is called.
            networkManager.removeListener(connectionListener);
            networkManager.stopSnoos();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Runs before the restart below so the menu reflects the state left by onPause; it runs
        // again after startSnoos.
        updateMenuState();
        super.onResume();
        AppLog.logDebug("NetworkToolActivity", "Resume");

        try {
            if (networkManager != null) {
                networkManager.addListener(connectionListener);
                networkManager.startSnoos();
                updateMenuState();
            }
        } catch (com.selvomex.readyapp.error.AppException e) {
            Bundle args = new Bundle();
            args.putBoolean("close_calling_activity", true);
            DialogManager.show(this, DialogManager.DialogType.BCU_CONNECTION_LOST, args);
            return;
        }

        if (searchView != null && !TextUtils2.isNullOrBlank(searchQuery)) {
            // Passing true submits the query, which fires onQueryTextSubmit: it stores the query,
            // filters every cached fragment and hides the keyboard.
            searchView.setQuery(searchQuery, true);
        }
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, NetworkToolActivity.class);
    }

    /**
     * Binds the toolbar search field, returning before any listener is set when there is no action
     * view. A non-blank saved query reopens the field with its text without submitting; otherwise
     * the field is collapsed. Either way, the query, possibly null, goes to every cached fragment.
     */
    private void setupSearchView(MenuItem searchItem) {
        searchView = (SearchView) searchItem.getActionView();
        if (searchView == null) return;
        searchView.setQueryHint(getString(R.string.enter_search_text));
        if (!TextUtils2.isNullOrBlank(searchQuery)) {
            searchView.onActionViewExpanded();
            searchView.setQuery(searchQuery, false);
            applySearchQuery(searchQuery);
        } else {
            searchView.clearFocus();
            searchView.onActionViewCollapsed();
            applySearchQuery(searchQuery);
        }

        // Both handlers store the text and filter every cached fragment. Submit also hides the keyboard
        // and drops focus.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                searchQuery = query;
                applySearchQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                searchQuery = newText;
                applySearchQuery(newText);
                AndroidUtils.hideKeyboard(NetworkToolActivity.this, searchView);
                searchView.clearFocus();
                return true;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the field turns a null query into an empty string; an existing query is
                // left as it is.
                if (searchQuery == null) {
                    searchQuery = "";
                }
            }
        });
    }

    /**
     * Search is wired first. Then the sort, refresh and progress items are cached for
     * updateMenuState, which sets their initial visibility and checks.
     */
    private void bindMenuItems(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.search);
        if (searchItem != null) {
            setupSearchView(searchItem);
        }

        sortByDeviceIdItem = menu.findItem(R.id.item_sort_device_id);
        sortByLinkQualityItem = menu.findItem(R.id.item_sort_link_quality);
        refreshItem = menu.findItem(R.id.item_refresh);
        progressItem = menu.findItem(R.id.miActionProgress);
        updateMenuState();
    }

    /**
     * Registered in onResume and removed in onPause.
     */
    private final DeviceListener connectionListener = new DeviceListener() {
        @Override
        public void onReaderReady() {
            // do nothing
        }

        @Override
        public void onDeviceFound(final DiscoveredDevice device) {
            // Device events are posted to the UI thread before they touch fragments. The start and
            // stop callbacks call updateMenuState on whatever thread invokes them.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dispatchDeviceEvent(device);
                }
            });
        }

        @Override
        public void onSnoosStopped() {
            updateMenuState();
        }

        @Override
        public void onSnoosStarted() {
            updateMenuState();
        }

        // A lost BCU connection shows a dialog.
        @Override
        public void onConnectionLost() {
            // Connection with BCU was lost
            DialogManager.show(NetworkToolActivity.this, DialogManager.DialogType.BCU_CONNECTION_LOST);
        }
    };

    /**
     * FragmentPagerAdapter's instantiateItem can return an existing fragment found in the
     * FragmentManager instead of calling getItem. For that reason the map records whatever
     * instance it returns for each position, and getCachedFragment and the broadcast methods read
     * from it.
     */
    private class SectionsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        private final Map<Integer, Fragment> fragments = new HashMap<>();

        SectionsPagerAdapter(FragmentManager fm) {
            // Only the page on screen is moved to RESUMED; the other pages stop at STARTED.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 uses R.string.meters, and any other position uses R.string.repeaters.
            if (position == 0) {
                return getString(R.string.meters);
            }
            return getString(R.string.repeaters);
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 passes DeviceType.Meter as its first argument and every other page passes
            // DeviceType.Repeater. Both pass Repeater and null for the remaining two arguments.
            if (position == 0) {
                return NetworkDeviceSelectFragment.newInstance(DeviceType.Meter, DeviceType.Repeater, null);
            }

            return NetworkDeviceSelectFragment.newInstance(DeviceType.Repeater, DeviceType.Repeater, null);
        }

        /**
         * Returns null when that page has not been created yet or has been destroyed.
         */
        Fragment getCachedFragment(int position) {
            return fragments.get(position);
        }

        void refreshFragments() {
            for (Fragment fragment : fragments.values()) {
                if (fragment instanceof NetworkDeviceSelectFragment) {
                    ((NetworkDeviceSelectFragment) fragment).sortDevices();
                }
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removing the entry keeps later sort, search and device calls from reaching a
            // fragment the pager has released.
            fragments.remove(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every page as changed, so a call to notifyDataSetChanged would
            // rebuild all pages.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // 2 by default; 1 when onCreate found an upgradable BCU.
            return tabCount;
        }

        /**
         * The same text, possibly null, goes to every cached fragment. Pages created later do not
         * receive it from here.
         */
        void applySearchQuery(String newText) {
            for (Fragment fragment : fragments.values()) {
                if (fragment instanceof NetworkDeviceSelectFragment) {
                    ((NetworkDeviceSelectFragment) fragment).setSearchText(newText);
                }
            }
        }
    }

    /**
     * Meter devices go to page 0 and Repeater devices to page 1. A device of another type, or one
     * whose page has no cached fragment, is dropped. With tabCount at 1, page 1 is never created,
     * so Repeater devices are dropped.
     */
    private void dispatchDeviceEvent(final DiscoveredDevice device) {
        if (device.deviceType == DeviceType.Meter && pagerAdapter.getCachedFragment(0) != null) {
            ((NetworkDeviceSelectFragment) pagerAdapter.getCachedFragment(0)).updateDevice(device);
        } else if (device.deviceType == DeviceType.Repeater && pagerAdapter.getCachedFragment(1) != null) {
            ((NetworkDeviceSelectFragment) pagerAdapter.getCachedFragment(1)).updateDevice(device);
        }
    }
}

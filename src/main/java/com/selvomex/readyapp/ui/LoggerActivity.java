/*
 * Shows a logger's data for one meter on two pages, an info-code period list and a graph. The
 * pages are switched only through action-bar tabs, because paging by swipe is turned off. The
 * meter arrives in the intent or the saved state and is kept in a static field that the pages can
 * read through getMeter. On a fresh start, onCreate asks the injected loggerGraphManager to
 * refresh, update or show the graph depending on its state. The activity is the manager's progress
 * callback while resumed, and selecting a tab or returning OK from the graph configuration screen
 * refreshes the page in view through the pager adapter.
 */
package com.selvomex.readyapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.logger.LoggerContract;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.utils.ui.NonSwipeableViewPager;

import app.util.AppLog;

import java.util.HashMap;
import java.util.Map;

public class LoggerActivity
        extends BaseActivity
        implements LoggerContract.ProgressListener {

    /**
     * Static, so every instance shares one meter; onCreate sets it from the intent or the saved
     * state.
     */
    public static CachedMeter meter;

    private NonSwipeableViewPager viewPager;
    private LoggerPagerAdapter pagerAdapter;
    private MenuItem progressMenuItem;

    /**
     * Not assigned in this class; it is read only after onCreate has called inject(this).
     */
    LoggerContract loggerGraphManager;

    private void startGraphConfig() {
        // Request code 1001 is matched in onActivityResult, and 2 is passed as the register limit
        // that createIntent stores under max_registers.
        final Intent intent = LoggerGraphConfigActivity.createIntent(this, meter, 2);
        startActivityForResult(intent, 1001);
    }

    private void refreshCurrentFragment() {
        // Only the page in view is refreshed, not both.
        int position = viewPager.getCurrentItem();
        pagerAdapter.updateFragment(position);
    }

    @Override
    public void setLoading(boolean visible) {
        // The item is null until onCreateOptionsMenu has run.
        if (progressMenuItem != null) progressMenuItem.setVisible(visible);
    }

    @Override
    public void onDataLoaded() {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // Graph config activity closed with OK.
            // So refresh the current fragment.
            refreshCurrentFragment();
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        final App app = (App)getApplicationContext();
        // Injection happens before super.onCreate, so loggerGraphManager is set for the rest of
        // this method.
        app.getAppDatabase().inject(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logger);

        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        // tabs navigation mode
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setTitle(R.string.title_activity_logger);
        viewPager = (NonSwipeableViewPager)findViewById(R.id.logger_view_pager);
        // With swiping off, pages change only through setCurrentItem, which the tabs and
        // showGraphTab or showInfocodesTab call.
        viewPager.setPagingEnabled(false);
        pagerAdapter = new LoggerPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                // Keeps the selected tab in step when the page is changed from code, such as the
                // tabIndex set at the end of onCreate.
                getSupportActionBar().setSelectedNavigationItem(position);
            }
        });

        final androidx.appcompat.app.ActionBar.TabListener tabListener = new androidx.appcompat.app.ActionBar.TabListener() {
            @Override public void onTabSelected(androidx.appcompat.app.ActionBar.Tab tab, androidx.fragment.app.FragmentTransaction ft) {
                viewPager.setCurrentItem(tab.getPosition());
                // Selecting a tab both moves the pager and refreshes the page it now shows.
                pagerAdapter.updateFragment(viewPager.getCurrentItem());
            }
            @Override public void onTabUnselected(androidx.appcompat.app.ActionBar.Tab tab, androidx.fragment.app.FragmentTransaction ft) {}
            @Override public void onTabReselected(androidx.appcompat.app.ActionBar.Tab tab, androidx.fragment.app.FragmentTransaction ft) {}
        };

        // Tabs are added in pager order, infocodes at 0 and graph at 1, matching setSelectedNavigationItem(position),
        // showInfocodesTab and showGraphTab.
        final androidx.appcompat.app.ActionBar.Tab infocodesTab = actionBar.newTab();
        infocodesTab.setText(R.string.infocodes);
        infocodesTab.setTabListener(tabListener);
        actionBar.addTab(infocodesTab);

        final androidx.appcompat.app.ActionBar.Tab graphTab = actionBar.newTab();
        graphTab.setText(R.string.logger_graph_tab);
        graphTab.setTabListener(tabListener);
        actionBar.addTab(graphTab);

        // Work out which tab to display.
        final int tabIndex;
        if (savedInstanceState == null) {
            // If we just start, read the extras of the intent
            // and load the logger data
            final Intent intent = getIntent();
            meter = (CachedMeter)intent.getSerializableExtra("meter");
            tabIndex = intent.getIntExtra("tab_index", 0);

            // The checks run in this order and the first that holds wins; with neither state, the
            // graph is shown with the meter and three null arguments.
            if (loggerGraphManager.isInitialized()) {
                AppLog.logInfo("LoggerActivity", "loggerGraphManager.hasLoggerData: loadDataFromLog");
                loggerGraphManager.refreshGraph(meter);
            } else if (loggerGraphManager.isDataAvailable()) {
                AppLog.logInfo("LoggerActivity", "loggerGraphManager.hasGraphData: loadData");
                loggerGraphManager.updateData(meter);
            } else {
                AppLog.logInfo("LoggerActivity", "loadDefault");
                loggerGraphManager.showGraph(meter, null, null, null);
            }
        } else {
            // On recreation the meter and tab come from the bundle written by onSaveInstanceState,
            // and no data call is made.
            meter = (CachedMeter)savedInstanceState.getSerializable("meter");
            tabIndex = savedInstanceState.getInt("tab_index", 0);
        }
        // Without a tab_index extra the pager opens on page 0, the info-code list.
        viewPager.setCurrentItem(tabIndex);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_logger, menu);
        progressMenuItem = menu.findItem(R.id.miActionProgress);
        // The menu can be created after progress has started, so visibility is taken from
        // isRefreshing. Until then, setLoading has no item to change.
        if (progressMenuItem != null) {
            progressMenuItem.setVisible(loggerGraphManager.isRefreshing());
        }
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_graph_config:
                startGraphConfig();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // The activity is registered as the manager's callback only between onResume and onPause.
        loggerGraphManager.removeViewCallback(this);
    }

    @Override protected void onResume() {
        super.onResume();
        loggerGraphManager.setViewCallback(this);
    }

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Remember the current tab and meter so the activity can be re-created correctly.
        savedInstanceState.putInt("tab_index", viewPager.getCurrentItem());
        // The meter is stored with the state because the static field alone is not part of the
        // saved bundle.
        savedInstanceState.putSerializable("meter", meter);
    }

    public CachedMeter getMeter() {
        return meter;
    }

    public void showGraphTab() {
        viewPager.setCurrentItem(1);
    }

    public void showInfocodesTab() {
        viewPager.setCurrentItem(0);
    }

    private class LoggerPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        /**
         * Holds pages created by getItem(position). When an entry is missing, getExistingFragment falls
         * back to the tag lookup.
         */
        private Map<Integer, Fragment> fragmentCache = new HashMap<>();

        public LoggerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public int getCount() {
            // Fixed at two pages, matching the two tabs.
            return 2;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Drops the cached page, so getExistingFragment does not return a destroyed fragment.
            fragmentCache.remove(position);
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment with the page's tag exists. Pages
         * restored after recreation therefore never enter the cache, and findFragment finds them
         * by tag.
         */
        @Override public Fragment getItem(int position) {
            switch (position) {
                case 0: {
                    final InfocodePeriodListFragment fragment = new InfocodePeriodListFragment();
                    fragmentCache.put(position, fragment);
                    return fragment;
                }
                case 1: {
                    final LoggerGraphFragment fragment = new LoggerGraphFragment();
                    fragmentCache.put(position, fragment);
                    return fragment;
                }
            }

            // Positions other than 0 and 1 get no page.
            return null;
        }

        public Fragment getExistingFragment(int position) {
            final Fragment fragment = fragmentCache.get(position);
            if (fragment != null) {
                return fragment;
            } else {
                return findFragment(viewPager, position);
            }
        }

        public void updateFragment(int position) {
            AppLog.logInfo("LoggerActivity", "updateFragment");

            final Fragment fragment = getExistingFragment(position);

            // If neither lookup finds a page, the fragment is null, both instanceof tests fail,
            // and nothing is refreshed.
            if (fragment instanceof LoggerGraphFragment) {
                ((LoggerGraphFragment) fragment).refreshChart();
            } else if (fragment instanceof InfocodePeriodListFragment) {
                ((InfocodePeriodListFragment) fragment).refresh();
            }
        }

        /**
         * Looks up an existing fragment of the pager by its tag,
         * 'android:switcher:(viewId):(position)'.
         */
        public Fragment findFragment(ViewPager container, int position) {
            // For a pager with view id 42, page 1 gets the tag "android:switcher:42:1".
            final String name = makeFragmentName(container.getId(), position);
            return getSupportFragmentManager().findFragmentByTag(name);
        }

        private String makeFragmentName(int viewId, int id) {
            return "android:switcher:" + viewId + ":" + id;
        }
    }
}

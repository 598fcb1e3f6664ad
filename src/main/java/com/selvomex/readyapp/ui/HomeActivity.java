/*
 * Runs the app's home screen: a pager of one or two pages, each with up to four feature buttons,
 * plus a last-sync line and a queue of bulletin dialogs. onCreate injects dependencies and
 * restores the saved page index. onResume registers the reader listeners and calls refreshTabs,
 * which sizes the pager from the feature count, restores the page, shows pending bulletins and
 * asks each live page to update its badges. Each HomeDependencies page maps part of the user's
 * feature list onto its buttons. It draws count or "!" badges when BadgeInfoUpdater reports back
 * through ReadResultListener. onPause removes the listeners that onResume added.
 */
package com.selvomex.readyapp.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.telegram.model.KmpPacket;
import telegram.TelegramSnapshot;
import app.util.AppLog;
import com.selvomex.androidutils.bcumanager.BcuDeviceCallbacks;
import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderDeviceCallback;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.bulletin.Bulletin;
import com.selvomex.readyapp.bulletin.BulletinManager;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.security.LoginManager.Feature;
import com.selvomex.readyapp.sync.RestSyncUtils;
import com.selvomex.readyapp.sync.SyncFactory;
import com.selvomex.readyapp.ui.deviceupdate.DeviceUpdateWizardActivity;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.installation.InstallationActivity;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeSelectionActivity;
import com.selvomex.readyapp.ui.sync.BadgeInfoUpdater;
import com.selvomex.readyapp.ui.sync.ReadResultListener;
import com.selvomex.readyapp.ui.sync.ReadStage;
import com.selvomex.readyapp.ui.synchronization.SyncRetrieveMeasurePointCountActivity;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.AppStartup;
import com.selvomex.readyapp.util.DateFormatter;
import com.selvomex.readyapp.utils.ui.AlertDialogs;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HomeActivity extends BaseActivity {

    /**
     * Page index to restore. It is set from saved state in onCreate and from the pager in
     * refreshTabs, and is applied only while it is below the adapter's page count.
     */
    private int currentTab = 0;
	private TextView lastSyncText;
	private HomePagerAdapter pagerAdapter;
	/**
	 * Stays 0 until the first refreshTabs, and getCount returns it, so the pager has no pages
	 * before that call.
	 */
	private int tabCount;
	private ViewPager pager;
	private CirclePageIndicator pageIndicator;
    private App app;
    /**
     * Makes sure only one bulletin dialog is open at a time; the dialog's click handler clears it
     * before showing the next bulletin.
     */
    private boolean bulletinDialogShowing;

    /**
     * These package-visible fields are set by the inject call at the start of onCreate and are not
     * assigned anywhere else in this class.
     */
    SyncFactory syncManager;
	PersistenceManager database;
	ReaderManager readerManager;
	BulletinManager bulletinManager;

    private void setupActionBar() {
        ActionBar bar = getSupportActionBar();
        bar.setTitle(R.string.app_name_shortcut);
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setHomeButtonEnabled(false);
    }

    /**
     * Logs out, resets feature flags and closes this screen with no exit animation, then restarts at
     * StartupActivity. CLEAR_TOP with NEW_TASK removes any activities stacked above an existing
     * StartupActivity.
     */
    private void exitApp() {
        securityManager.logOut();
        FeatureFlags.reset();

        this.finish();
        overridePendingTransition(0, 0);

        Intent intent = new Intent(this, StartupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
	
	/**
	 * A null date leaves the text unchanged, and zero or a negative value shows the not-found
	 * message. A date from today shows only the time after the "today at" label; any other date
	 * shows the full date and time.
	 */
	private void updateLastSyncText() {

		Long lastSyncDate = RestSyncUtils.getLastSuccessfulSyncDate(database);

		if (lastSyncDate != null) {

			if (lastSyncDate > 0) {

				if (DateUtils.isToday(lastSyncDate)) {
					lastSyncText.setText(getString(R.string.synchronize_today_at) + ": " + DateFormatter.formatTime(app, new Date(lastSyncDate)));
				} else {
					lastSyncText.setText(getString(R.string.synchronize) + " " + DateFormatter.formatDateTime(app, new Date(lastSyncDate)));
				}
			} else {
				lastSyncText.setText(R.string.last_sync_not_found);
			}
		}
	}

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {

        // For request code 1, reader devices are registered again only when the result is
        // RESULT_OK; every other request code goes to the base class.
        switch (requestCode) {

            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    readerManager.registerDevices();
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        App application = (App)getApplicationContext();

        // Injection runs before super.onCreate, so database, readerManager and the other injected
        // fields are set before any later step here or in onResume reads them.
        application.getAppDatabase().inject(this);

        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        pager = findViewById(R.id.pager);
        lastSyncText = findViewById(R.id.lastSync_TextView);
        pageIndicator = findViewById(R.id.pageIndicator);
        app = (App)getApplication();
        // Device does not support Bluetooth
        BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
        // This only warns the user; the screen is still built and the pager still works without a
        // Bluetooth adapter.
        if (bAdapter == null) {
            DialogManager.show(this,DialogManager.DialogType.BLUETOOTH_NOT_SUPPORTED);
        }

        setupActionBar();
        
		// Reads the index that onSaveInstanceState stored. refreshTabs keeps this value on its
		// first call, because it only reads the pager once an adapter already exists.
		if (savedInstanceState != null) {
			int value = savedInstanceState.getInt("tab_index");
			currentTab = value;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_home, menu);
        return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:

			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			return true;

		case R.id.menu_about:

            intent = new Intent(this, AboutActivity.class);
            startActivity(intent);

            return true;

        case R.id.menu_server_settings:

            Intent serverSettings = new Intent(this, ServerSettingsActivity.class);
            startActivity(serverSettings);

            return true;

        // Exiting logs out and restarts at StartupActivity instead of simply finishing this
        // screen.
        case R.id.menu_exit:

            exitApp();
            return true;
        case R.id.menu_reader_settings:

            intent = new Intent(this, DeviceListActivity.class);
            // The "ALL" value of this extra is passed to DeviceListActivity, which decides how to
            // use it.
            intent.putExtra("ConnectDeviceType","ALL");
            startActivity(intent);
            return true;
        // This item is shown only when onPrepareOptionsMenu finds test data.
        case R.id.testView:

            AppStartup.init(this);
            return true;
        default:
			return super.onOptionsItemSelected(item);
		}
	}

    @Override
    protected void onPause() {

        // Removes exactly the two listeners that onResume registers, so reader callbacks reach
        // this screen only while it is resumed.
        readerManager.removeConnectionListener(connectionListener);
        readerManager.removeBcuListener(firmwareListener);

        super.onPause();
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem testView = menu.findItem(R.id.testView);

        // The null check covers menus that don't contain the test item.
        if (testView != null) {
            testView.setVisible(AndroidUtils.hasTestData(getApplicationContext()));
        }

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onResume() {

        super.onResume();

        // Registration happens on every resume and is undone in onPause, so the listeners are
        // added and removed in pairs.
        readerManager.setNotificationActivity(HomeActivity.class);
        readerManager.removeBcuListenerOrAdd(firmwareListener);
        readerManager.addConnectionListener(connectionListener);

        // Rebuilds the pager state on each resume, because the feature list or the sync date may
        // have changed while another screen was open.
        refreshTabs();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the pager's current page under "tab_index", the same key that onCreate reads
        // back.
        outState.putInt("tab_index", pager.getCurrentItem());
    }



    /**
     * Only rejectFirmware and prepareDevice act. Both open BcuFirmwareUpdateActivity for the
     * reporting device's address, with CLEAR_TOP so that an instance already on the stack is
     * brought forward.
     */
    private final BcuDeviceCallbacks firmwareListener=new BcuDeviceCallbacks(){
        @Override
        public void startFirmwareUpload(ReaderDevice rdb) {

        }

        @Override
        public void reportProgress(ReaderDevice rdb, int percent) {

        }

        @Override
        public void finishUpload(ReaderDevice rdb) {

        }

        @Override
        public void rejectFirmware(ReaderDevice rdb) {

            Intent intent = new Intent(HomeActivity.this, BcuFirmwareUpdateActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("device_address", rdb.getAddress());
            startActivity(intent);
        }

        @Override
        public void resetDevice(ReaderDevice rdb) {

        }

        @Override
        public void prepareDevice(ReaderDevice device) {

            Intent intent = new Intent(HomeActivity.this, BcuFirmwareUpdateActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("device_address", device.getAddress());
            startActivity(intent);
        }
    };

    /**
     * Only a connection that opens is reported, as a short toast naming the device type; every
     * other event is ignored.
     */
    private final ReaderDeviceCallback connectionListener = new ReaderDeviceCallback() {

        @Override
        public void onDeviceConnectionChanged(ReaderDevice rdb, boolean open) {
            
            if(open) {
                Toast.makeText(HomeActivity.this, String.format(getString(R.string.connected_toast), rdb.getDeviceTypeString(getApplicationContext())), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onDeviceRetrying(ReaderDevice reader) {
        }

        @Override
        public void onDeviceUpdated(ReaderDevice reader) {
        }

        @Override
        public void onDeviceLost(ReaderDevice reader) {
        }

        @Override
        public void onDeviceFailed(ReaderDevice reader) {
        }

        @Override
        public void onFrameReceived(ReaderDevice reader, byte[] frame, KmpPacket packet) {
        }

        @Override
        public void onFrameSent(ReaderDevice reader, byte[] frame, TelegramSnapshot packet) {
        }
    };
	
	/**
	 * Shows bulletins one at a time. Clicking marks the item as shown, clears the flag and calls
	 * this method again for the next item. The chain ends when getNextBulletin returns null, and
	 * an early return stops a second dialog while one is open.
	 */
	protected void showPendingDialog() {

		if (bulletinDialogShowing) {
			return;
		}

		final Bulletin item = bulletinManager.getNextBulletin();

		if (item != null) {

			bulletinDialogShowing = true;
			AlertDialogs.showCancelableMessage(HomeActivity.this, item.getTitleResId(), item.getTextResId(), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					bulletinManager.markShown(item);
					dialog.dismiss();
					bulletinDialogShowing = false;
					showPendingDialog();
				}
			}, false);
		}
	}
	
	
	/**
	 * Keeps a map from position to page fragment so that refreshFragments can reach the pages that
	 * exist now.
	 */
	private class HomePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
		
		private Map<Integer, Fragment> fragments = new HashMap<Integer, Fragment>();
		
		public HomePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Returning POSITION_NONE makes the pager treat every current page as gone on
		 * notifyDataSetChanged, so the page set follows a change in tabCount.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/**
		 * The entry is removed after the base call, so the map holds only pages created in getItem and
		 * not yet handed to this method.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			fragments.remove(position);
		}
		
		@Override
		public Fragment getItem(int position) {
			
			// Position 0 builds a page starting at feature 0, and position 1 builds one starting
			// at feature 4. Any other position returns null, but only positions below tabCount (at
			// most 2) are asked for.
			switch (position) {
				case 0:
					HomeDependencies fragment1 = HomeDependencies.newInstance(0);
					fragments.put(position, fragment1);
					return fragment1;
				case 1:
					HomeDependencies fragment2 = HomeDependencies.newInstance(4);
					fragments.put(position, fragment2);
					return fragment2;
			}
			return null;
		}
		/**
		 * Asks each page fragment in the map to update its badges; refreshTabs calls this after
		 * the page count has been settled.
		 */
		public void refreshFragments() {

            Iterator it = pagerAdapter.fragments.entrySet().iterator();

            while (it.hasNext()) {

                Map.Entry entry = (Map.Entry)it.next();
                Object fragment = entry.getValue();

                if (fragment instanceof HomeDependencies) {
                    ((HomeDependencies)fragment).updateBadges();
                }
            }
        }
		@Override
		public int getCount() {
			return tabCount;
		}
	}

	public void refreshTabs() {
		
		
		// The pager's position is read only once an adapter exists, so on the first call the index
		// restored in onCreate isn't overwritten by the empty pager's 0.
		if(pager != null && pagerAdapter != null) {
			currentTab = pager.getCurrentItem();
		} 

		if (pagerAdapter == null) {
			// One adapter is created for the lifetime of the activity, using the activity's
			// support fragment manager.
			pagerAdapter = new HomePagerAdapter(this.getSupportFragmentManager());
		} 

        // The adapter and the indicator are attached only once, which avoids resetting the pager
        // on every resume.
        if (pager.getAdapter() != pagerAdapter) {

            pager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(pager);

        }

		if (pagerAdapter != null) {
		
			// Rebuilds the options menu so that the test item's visibility is checked again.
			supportInvalidateOptionsMenu();
			
			// More than four features needs a second page. For example, six features gives 2 pages
			// and four features gives 1.
			int numberOfTabs = FeatureFlags.getFeatures().size() > 4 ? 2 : 1;

			// notifyDataSetChanged runs only when the page count actually changes. Together with
			// POSITION_NONE, that change rebuilds the pages.
			if(tabCount != numberOfTabs) {
				tabCount = numberOfTabs;
				pagerAdapter.notifyDataSetChanged();
			}
            
			updateLastSyncText();

            if(FeatureFlags.getFeatures().size() > 4)
                pageIndicator.setVisibility(View.VISIBLE);
            else
                pageIndicator.setVisibility(View.GONE);

			// A stored index that no longer fits is not applied. For example, index 1 after the
			// count drops to 1 page leaves the pager on its current page.
			if (currentTab < pagerAdapter.getCount()) {
				pager.setCurrentItem(currentTab);
			}
			
			// Bulletins are checked first, and then the badges of the live pages are refreshed.
			showPendingDialog();
            pagerAdapter.refreshFragments();
		}
	}

	/**
	 * A fragment containing a page of main menu buttons.
	 */
	public static class HomeDependencies extends Fragment implements ReadResultListener {

        /**
         * Set by the inject call in onCreate, which runs before onCreateView reads
         * securityManager.
         */
        LoginManager securityManager;
		PersistenceManager database;
		OrderExecutionManager orderManager;
		/**
		 * One badge per read stage. Each is created on first use in showBadge and reused after
		 * that.
		 */
		private final Map<ReadStage, com.readystatesoftware.viewbadger.BadgeView> badges = new HashMap<>();
		/**
		 * Index in the feature list of this page's first button: 0 for the first page and 4 for
		 * the second.
		 */
		private int menuOffset;
        private FrameLayout menuLayout1;
		private FrameLayout menuLayout2;
		private FrameLayout menuLayout3;
		private FrameLayout menuLayout4;

        /**
         * Maps a read stage to the frame of the button for its feature. Stages with no matching
         * case return null, which means no badge is shown.
         */
        private FrameLayout getMenuLayout(ReadStage stage) {
            switch (stage) {
                case ACTIVE_READ:
                    return getMenuLayoutFor(Feature.ReadMeters);

                case INFO_CODE:
                    return getMenuLayoutFor(Feature.InfoCodes);

                case SEND_RECEIVE:
                    return getMenuLayoutFor(Feature.SendReceive);

                case METER_EXCHANGE:
                    return getMenuLayoutFor(Feature.MeterExchange);

                default:
                    return null;
            }
            
        }

		/**
		 * The offset is stored in the arguments bundle, so a page that the fragment manager
		 * re-creates still knows which features to show.
		 */
		public static HomeDependencies newInstance(int tabIndex) {
			HomeDependencies fragment = new HomeDependencies();
			Bundle args = new Bundle();
			args.putInt("menuIndex", tabIndex);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_home, container, false);
			menuOffset = getArguments().getInt("menuIndex", 0);
				
            // Buttons come from securityManager's feature list, while the page count in
            // refreshTabs comes from FeatureFlags.
            List<Feature> allFeatures = securityManager.getFeatures();

            List<Button> buttons = new ArrayList<>();
            
            Button menuButton1 = (Button)rootView.findViewById(R.id.mainmenu_button1);
			Button menuButton2 = (Button)rootView.findViewById(R.id.mainmenu_button2);
			Button menuButton3 = (Button)rootView.findViewById(R.id.mainmenu_button3);
			Button menuButton4 = (Button)rootView.findViewById(R.id.mainmenu_button4);
			
			
			buttons.add(menuButton1);
			buttons.add(menuButton2);
			buttons.add(menuButton3);
			buttons.add(menuButton4);
			
			// Button i shows feature i + menuOffset. Buttons past the end of the list become
			// INVISIBLE, so they keep their place in the layout. For example, six features on the
			// page with offset 4 fill buttons 0 and 1 with features 4 and 5 and hide buttons 2 and
			// 3.
			for (int i = 0; i < 4; i++) {
				if(allFeatures.size() > i + menuOffset) {
					configureButton(allFeatures.get(i + menuOffset), buttons.get(i));
				} else {
					buttons.get(i).setVisibility(View.INVISIBLE);
				}
			}
			
			// These frames anchor the badges; getMenuLayoutFor returns them by button position.
			// They stay null until this method has run.
			menuLayout1 = (FrameLayout)rootView.findViewById(R.id.mainmenu_button1_framelayout);
			menuLayout2 = (FrameLayout)rootView.findViewById(R.id.mainmenu_button2_framelayout);
			menuLayout3 = (FrameLayout)rootView.findViewById(R.id.mainmenu_button3_framelayout);
			menuLayout4 = (FrameLayout)rootView.findViewById(R.id.mainmenu_button4_framelayout);
			
			return rootView;
		}
		
        @Override
		public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);
		}

        /**
         * The updater is given this fragment as its ReadResultListener. The first page reports on
         * active reads, info codes and send/receive; any other page reports only on meter
         * exchange.
         */
        public void updateBadges() {

            BadgeInfoUpdater updater = new BadgeInfoUpdater(this);

            if (menuOffset == 0) {

                updater.reportActiveRead(orderManager);
                updater.reportInfoCode(database);
                updater.reportSendReceive(database);

            } else {

                updater.reportMeterExchange(database);
            }
        }

        @Override
        public void onResume() {
			
			super.onResume();
            // Badges are refreshed every time the page resumes, as well as from the activity's
            // refreshFragments.
            updateBadges();
		}

        @Override
        public void onResult(ReadStage stage, int messageCount) {

			// A positive count is shown as its number, so 3 shows "3". Zero or a negative count
			// hides a badge that already exists and never creates a new one.
			if (messageCount > 0) {

                showBadge(stage, "" + messageCount);

            } else {

                com.readystatesoftware.viewbadger.BadgeView badge = getBadge(stage);

                if (badge != null) {
                    badge.hide();
                }
            }
        }

        @Override
        public void onResult(ReadStage stage, boolean showMarker) {

            // A marker is shown as "!"; with no marker, any existing badge is hidden.
            if (showMarker) {

                showBadge(stage, "!");

            } else {

                com.readystatesoftware.viewbadger.BadgeView badge = getBadge(stage);

                if(badge != null) {
                    badge.hide();
                }
            }
        }

		private com.readystatesoftware.viewbadger.BadgeView getBadge(ReadStage stage) {

			if (badges.containsKey(stage)) {
				return badges.get(stage);
			}

			return null;
		}

		/**
		 * Searches only this page's four slots. Slot i holds feature i + menuOffset, and the
		 * result is that slot's frame. For example, with features in order and MeterExchange at
		 * index 5, the page with offset 4 finds it in slot 1 and returns menuLayout2. Features not
		 * on this page return null.
		 */
		private FrameLayout getMenuLayoutFor(Feature feature) {
			
			List<Feature> allFeatures = securityManager.getFeatures();
			
			for (int i = 0; i < 4; i++) {
				
				if (allFeatures.size() > i + menuOffset && allFeatures.get(i + menuOffset).equals(feature)) {
					
					
					switch (i) {
						case 0:
							return menuLayout1;
						case 1:
							return menuLayout2;
						case 2:
							return menuLayout3;
						case 3:
							return menuLayout4;
					}
				}
			}
			
			return null;
		}

        private void showBadge(ReadStage stage,String text) {

            // No badge is built while getActivity() is null, since the badge is created from it.
            if(getActivity() == null) {
                return;
            }

            FrameLayout layout = getMenuLayout(stage);

            // A stage whose feature isn't on this page gets no badge.
            if (layout != null) {

                com.readystatesoftware.viewbadger.BadgeView badge = getBadge(stage);

                // A new badge is styled only once, when it is first built, and then cached for the
                // stage.
                if (badge == null) {

                    badge = new com.readystatesoftware.viewbadger.BadgeView(getActivity(), layout);
                    badge.setBadgeBackgroundColor(getResources().getColor(R.color.badge_color));
                    badge.setTextSize(18);
                    badge.setBadgePosition(2);
                    badge.setBadgeMargin(20, 20);
                    badges.put(stage, badge);
                }

                badge.setText(text);
                badge.show();
            }
        }
		
		/**
		 * Sets the text, background and click action for one feature. Features without a case here
		 * keep the layout's default button.
		 */
		private void configureButton(Feature feature, Button button) {

			switch (feature) {

				case ReadMeters:

					button.setText(R.string.read_meters);
					button.setBackground(getResources().getDrawable(R.drawable.mainmenu_readmeters_button));
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// An order that is already active is loaded in the background and then
							// resumed; otherwise a new reading starts in StartReadingActivity.
							if (orderManager.hasActiveOrder()) {

								AppLog.logDebug("HomeActivity", "Resume order execution");
                                new ResumeOrderTask().execute();

							} else {

								AppLog.logDebug("HomeActivity", "Start order execution");
								Intent intent = new Intent(getActivity(), StartReadingActivity.class);
								startActivity(intent);
							}
						}
					});
					break;

				case SendReceive:

					button.setText(R.string.sync);
					button.setBackground(getResources().getDrawable(R.drawable.mainmenu_transferdata_button));
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							AppLog.logDebug("HomeActivity", "Send/Receive");

							String host = database.getSecureString("server_host_name", null);
							Intent intent;

							// With no host stored, or the host set to "localhost", the user is
							// sent to the server settings first instead of starting a sync.
							if (host == null || host.equals("localhost")) {
								intent = new Intent(getActivity(), ServerSettingsActivity.class);
							} else {
								intent = new Intent(getActivity(), SyncRetrieveMeasurePointCountActivity.class);
							}

							startActivity(intent);
						}
					});
					break;

				case Installation:

					button.setText(R.string.title_installation_tool);
					button.setBackground(getResources().getDrawable(R.drawable.mainmenu_installation_button));
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent intent;

							// Any one of these three access rights opens the installation tool;
							// users without them get the network tool instead.
							if (securityManager.hasFullAccess() || securityManager.hasInstallationAccess() || securityManager.hasConfigurationAccess()) {

								AppLog.logDebug("HomeActivity", "Open installation activity");
								intent = new Intent(getActivity(), InstallationActivity.class);
				
							} else {

								AppLog.logDebug("HomeActivity", "Start Network tool");
								intent = new Intent(getActivity(), NetworkToolActivity.class);
							}

							startActivity(intent);
						}
					});
					break;

				case MeterExchange:

					button.setText(R.string.title_meter_exchange);
					button.setBackground(getResources().getDrawable(R.drawable.mainmenu_meter_exchange_button));
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							AppLog.logDebug("HomeActivity", "Open meter exchange activity");
							Intent intent = new Intent(getActivity(), MeterExchangeSelectionActivity.class);
							startActivity(intent);
						}
					});
					break;

				case MeterSoftwareUpdate:

                    button.setText(R.string.title_update_devices);
                    button.setBackground(getResources().getDrawable(R.drawable.mainmenu_updatedevices_button));
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Intent intent;

                            // Users with full access get the update menu; all other users get the
                            // step-by-step wizard.
                            if (securityManager.hasFullAccess()) {

                                AppLog.logDebug("HomeActivity", "Open update device menu");
                                intent = new Intent(getActivity(), DeviceUpdateMenuActivity.class);

                            } else {

                                AppLog.logDebug("HomeActivity", "Open update device wizard");
                                intent = new Intent(getActivity(), DeviceUpdateWizardActivity.class);
                            }

                            startActivity(intent);
                        }
                    });
                    break;

				case FindMeter:

					button.setText(R.string.find_meter);
					button.setBackground(getResources().getDrawable(R.drawable.mainmenu_findmeter_button));
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							AppLog.logDebug("HomeActivity", "Find meter");
							Intent intent = new Intent(getActivity(), MeterListActivity.class);
							startActivity(intent);
						}
					});
					break;

				case InfoCodes:
					
					button.setText(R.string.infocodes);
					button.setBackground(getResources().getDrawable(R.drawable.mainmenu_infocode_button));
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							AppLog.logDebug("HomeActivity", "View infocodes");
							Intent intent = new Intent(getActivity(), InfocodeActivity.class);
							startActivity(intent);
						}
					});
					break;
				case ReadLog:
					
					button.setText(R.string.title_read_log);
					button.setBackground(getResources().getDrawable(R.drawable.mainmenu_readlog_button));
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							AppLog.logDebug("HomeActivity", "Start read log");
							Intent intent = new Intent(getActivity(), LoggerReadingActivity.class);
							startActivity(intent);
						}
					});
					break;

			}
		}

        /**
         * A progress dialog that can't be cancelled blocks the screen while getActiveOrder runs
         * off the main thread. The Boolean result is always true and is not read. After the dialog
         * is dismissed, the resume-reading dialog is shown.
         */
        private class ResumeOrderTask extends AsyncTask<Void, Void, Boolean> {

            private ProgressDialog progressDialog;

            @Override
            protected Boolean doInBackground(Void... params) {

                orderManager.getActiveOrder();

                return true;
            }

            @Override
            protected void onPreExecute() {

                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle(R.string.start_order_in_progress);
                progressDialog.setMessage(HomeDependencies.this.getString(R.string.please_wait));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(Boolean result) {

                AndroidUtils.dismissDialog(progressDialog);
                DialogManager.show(getActivity(), DialogManager.DialogType.READING_RESUME);
            }
        }
	}

}

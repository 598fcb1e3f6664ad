/*
 * Installation menu with one button per feature: install or remove an AMI meter, install or remove
 * an MTU, device check, network tool and infrastructure. FeatureFlags decides which buttons are
 * shown. On first creation the activity queries the database for AMI and AMR command options, a
 * valid frequency license and a gateway, and caches the results as four booleans; after recreation
 * it restores them from the saved state instead. Most click handlers check sync readiness on each
 * click, then use the cached flags to either start the next activity or show a dialog naming what
 * is missing.
 */
package com.selvomex.readyapp.ui.installation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import javax.inject.Inject;

import app.util.AppLog;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ami.AmiAmrUtil;
import com.selvomex.readyapp.db.MtuDataHelper;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.devices.DeviceType;
import com.selvomex.readyapp.ui.BaseActivity;
import com.selvomex.readyapp.ui.FeatureFlags;
import com.selvomex.readyapp.ui.NetworkSelectDeviceActivity;
import com.selvomex.readyapp.ui.NetworkToolActivity;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckActivity;
import com.selvomex.readyapp.ui.installation.mtu.AmiInstallMTUActivity;
import com.selvomex.readyapp.utils.ui.AlertDialogs;
import f.b.b.signing.SignedDataExtractor;

import java.sql.SQLException;

public class InstallationActivity extends BaseActivity {

    /**
     * Both fields are filled by the injection call at the start of onCreate.
     */
    @Inject PersistenceManager database;
    @Inject SignedDataExtractor frequencyLicenses;

    /**
     * Bundle keys shared by onCreate's restore branch and onSaveInstanceState.
     */
    private String amiConfigFilesKey = "AMI_CONFIGURATION_FILES_EXIST";
    private String amrConfigFilesKey = "AMR_CONFIGURATION_FILES_EXIST";
    private String amiFrequencyPackagesKey = "AMI_FREQUENCY_PACKAGES_EXIST";
    private String hasAnyMtusKey = "has_any_mtus";

    /**
     * These stay false whenever the query that sets them throws.
     */
    private boolean hasAmiConfigFiles = false;
    private boolean hasAmrConfigFiles = false;
    private boolean hasFrequencyPackages = false;
    private boolean hasMtus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ((App) getApplicationContext()).getAppDatabase().inject(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_installation);

        if (savedInstanceState == null) {
            try {
                // All three checks share one try block, so if an earlier call throws, the later
                // flags stay false without being checked. For example, if hasAmiCommandOptions
                // throws, hasAmrConfigFiles and hasFrequencyPackages both remain false.
                hasAmiConfigFiles = AmiAmrUtil.hasAmiCommandOptions(database);
                hasAmrConfigFiles = AmiAmrUtil.hasAmrCommandOptions(database);
                hasFrequencyPackages = AmiAmrUtil.hasValidFrequencyLicense(database, frequencyLicenses);
            } catch (SQLException e) {
                AppLog.logError("InstallationActivity", "Could not get command options or frequency licenses", e);
            }

            // A separate try block, so the gateway check still runs when the queries above have
            // failed.
            try {
                hasMtus = MtuDataHelper.hasGateway(database);
            } catch (SQLException e) {
                AppLog.logError("InstallationActivity", "Could not check if there are MTUs in the database", e);
            }

        } else {
            // getBoolean returns false for a missing key, so a missing key makes a feature look
            // unavailable.
            hasAmiConfigFiles = savedInstanceState.getBoolean(amiConfigFilesKey);
            hasAmrConfigFiles = savedInstanceState.getBoolean(amrConfigFilesKey);
            hasFrequencyPackages = savedInstanceState.getBoolean(amiFrequencyPackagesKey);
            hasMtus = savedInstanceState.getBoolean(hasAnyMtusKey);
        }

        Button installAmiMeterBtn = (Button) findViewById(R.id.install_ami_button);
        // When AMI is disabled, no listener is attached and the button is hidden.
        if (FeatureFlags.isAmiEnabled()) {
            installAmiMeterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sync readiness is read from the database on every click, unlike the
                    // availability flags, which are cached.
                    if(!AmiAmrUtil.isSyncReady(database)) {
                        AlertDialogs.showMessage(InstallationActivity.this, R.string.synchronization_required_header,
                                R.string.synchronization_required);
                    }
                    // Check if we have configuration files and frequency packages
                    else if (hasAmiConfigFiles && hasFrequencyPackages) {
                        Intent intent = new Intent(getApplicationContext(), AmiInstallMeterActivity.class);
                        startActivity(intent);
                    } else {
                        // For example, with configuration files present and no frequency package,
                        // the dialog shows frequency_missing_header and ami_frequency_missing.
                        int title = getMissingHeader(hasAmiConfigFiles, hasFrequencyPackages);
                        int message = getMissingMessage(hasAmiConfigFiles, hasFrequencyPackages);

                        AlertDialogs.showMessage(InstallationActivity.this, title, message);
                    }
                }
            });
            installAmiMeterBtn.setVisibility(View.VISIBLE);
        } else {
            installAmiMeterBtn.setVisibility(View.GONE);
        }

        Button installMtuBtn = (Button) findViewById(R.id.install_mtu_ami_button);
        // MTU installation requires both the AMI flag and the MTU flag.
        if (FeatureFlags.isAmiEnabled() && FeatureFlags.isMtuEnabled()) {
            installMtuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!AmiAmrUtil.isSyncReady(database)) {
                        AlertDialogs.showMessage(InstallationActivity.this, R.string.synchronization_required_header,
                                R.string.synchronization_required);
                    }
                    else if (!hasMtus) {
                        AlertDialogs.showMessage(InstallationActivity.this, R.string.missing_devices, R.string.you_do_not_have_any_mtu_s);
                    } else {
                        InstallationActivity.this.startActivity(AmiInstallMTUActivity.createFullInstallIntent(getApplicationContext()));
                    }
                }
            });
            installMtuBtn.setVisibility(View.VISIBLE);
        } else {
            installMtuBtn.setVisibility(View.GONE);
        }

        Button removeAmiBtn = (Button) findViewById(R.id.remove_ami_button);
        removeAmiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AmiAmrUtil.isSyncReady(database)) {
                    AlertDialogs.showMessage(InstallationActivity.this, R.string.synchronization_required_header,
                            R.string.synchronization_required);
                }
                //Check if we have AMR configuration files
                else if (hasAmrConfigFiles) {
                    Intent intent = new Intent(getApplicationContext(), AmiRemoveMeterActivity.class);
                    startActivity(intent);
                } else {
                    AlertDialogs.showMessage(InstallationActivity.this, R.string.configuration_files_missing_header, R.string.amr_configuration_file_missing);
                }
            }
        });
        removeAmiBtn.setVisibility(FeatureFlags.isAmiEnabled() ? View.VISIBLE : View.GONE);

        Button removeMtuBtn = (Button) findViewById(R.id.remove_mtu_button);
        // This handler has no sync check, and its listener is attached whatever the flags say;
        // only the visibility set below hides it.
        removeMtuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasMtus) {
                    AlertDialogs.showMessage(InstallationActivity.this, R.string.missing_devices, R.string.you_do_not_have_any_mtu_s);
                } else {
                    InstallationActivity.this.startActivity(AmiInstallMTUActivity.createRemoveIntent(getApplicationContext()));
                }
            }
        });
        removeMtuBtn.setVisibility(FeatureFlags.isAmiEnabled() && FeatureFlags.isMtuEnabled() ? View.VISIBLE : View.GONE);

        Button verifyDeviceBtn = (Button) findViewById(R.id.device_check_button);
        // Device check is offered when either the AMI flag or the device-check flag is on.
        if(FeatureFlags.isAmiEnabled() || FeatureFlags.isDeviceCheckEnabled()) {
            verifyDeviceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), DeviceCheckActivity.class);
                    startActivity(intent);
                }
            });
            verifyDeviceBtn.setVisibility(View.VISIBLE);
        } else {
            verifyDeviceBtn.setVisibility(View.GONE);
        }

        Button networkToolBtn = (Button) findViewById(R.id.network_tool_button);
		// The label is replaced only when AMI is enabled; otherwise the layout's own text stays.
		// The button is never hidden.
		if(FeatureFlags.isAmiEnabled())
		{
			networkToolBtn.setText(R.string.network_tool);
		}
        networkToolBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = NetworkToolActivity.createIntent(getApplicationContext());
                startActivity(intent);
            }
        });

        Button infrastructureBtn = (Button) findViewById(R.id.infrastructure_button);
		infrastructureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Both extras carry the enum's ordinal, so the receiving screen must map ordinals
			    // back to DeviceType, and reordering that enum changes what it receives.
			    Intent intent = new Intent(getBaseContext(),NetworkSelectDeviceActivity.class);
                intent.putExtra("deviceType", DeviceType.READy4GBridge.ordinal());
                intent.putExtra("deviceTargetType", DeviceType.READy4GBridge.ordinal());
                startActivity(intent);
                
            }
		});
		infrastructureBtn.setVisibility(FeatureFlags.isInfrastructureEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Saving the four flags lets a recreated activity skip the database queries, so the flags keep
     * their values from the first creation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(amiConfigFilesKey, hasAmiConfigFiles);
        savedInstanceState.putBoolean(amrConfigFilesKey, hasAmrConfigFiles);
        savedInstanceState.putBoolean(amiFrequencyPackagesKey, hasFrequencyPackages);
        savedInstanceState.putBoolean(hasAnyMtusKey, hasMtus);
    }

    /**
     * Picks the dialog title from which prerequisites are missing. The final branch is reached
     * only when both are present, and the AMI click handler never calls this method in that case.
     */
    private int getMissingHeader(boolean hasAmiConfigFiles, boolean hasFrequencyPackages) {
        if (!hasAmiConfigFiles && !hasFrequencyPackages) {
            return R.string.configuration_files_and_frequency_missing_header;
        } else if (!hasAmiConfigFiles) {
            return R.string.configuration_files_missing_header;
        } else if (!hasFrequencyPackages) {
            return R.string.frequency_missing_header;
        } else {
            return R.string.warning;
        }
    }

    /**
     * Mirrors getMissingHeader branch by branch, so the title and the message always describe the
     * same missing items.
     */
    private int getMissingMessage(boolean hasAmiConfigFiles, boolean hasFrequencyPackages) {
        if (!hasAmiConfigFiles && !hasFrequencyPackages) {
            return R.string.ami_configuration_file_and_frequency_missing;
        } else if (!hasAmiConfigFiles) {
            return R.string.ami_configuration_file_missing;
        } else if (!hasFrequencyPackages) {
            return R.string.ami_frequency_missing;
        } else {
            return R.string.unknown;
        }
    }
}

/*
 * Hosts a single LoggerGraphConfigFragment, built from the meter and register limit that
 * createIntent puts into the intent.
 */
package com.selvomex.readyapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.cache.CachedMeter;

public class LoggerGraphConfigActivity extends BaseActivity {

    public static Intent createIntent(final Context context,
            final CachedMeter meter,
            final int maxRegisters) {
        final Intent intent = new Intent(context, LoggerGraphConfigActivity.class);
        intent.putExtra("cached_meter", meter);
        intent.putExtra("max_registers", maxRegisters);
        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        final App app = (App)getApplicationContext();
        app.getAppDatabase().inject(this);

        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_single_fragment);

        // After recreation the fragment manager restores the fragment with its arguments, so it is
        // added only on first creation.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();

            final Bundle args = new Bundle();
            args.putSerializable("cached_meter", intent.getSerializableExtra("cached_meter"));
            // The int extra comes back boxed as an Integer, which is Serializable, so it is passed
            // on unchanged.
            args.putSerializable("max_registers", intent.getSerializableExtra("max_registers"));

            final Fragment fragment = new LoggerGraphConfigFragment();
            fragment.setArguments(args);

            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment);
            transaction.commit();
        }
    }
}

/*
 * Shows an HTML file from the app's assets in a `WebView`. The title, asset name and an optional
 * section anchor come from intent extras. `onCreate` reads the extras, and `onPostCreate` loads
 * the page once the layout is set. With a non-empty section, the load is delayed by 400 ms and the
 * section is added as a `#` fragment. Without an `asset_name` extra, nothing is loaded.
 */
package com.selvomex.readyapp.ui;

import android.os.Bundle;
import android.webkit.WebView;

import app.util.AppLog;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;

import java.util.Timer;
import java.util.TimerTask;

public class WebviewActivity extends BaseActivity {
    /**
     * Stays null unless the intent carries an `asset_name` extra. In that case `onPostCreate`
     * returns without loading anything.
     */
    private String assetName = null;
    private String section   = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_webview);

        // An exception while reading the extras is logged, and the activity goes on with whatever
        // fields were already set.
        try {
            if(getIntent().getExtras() != null)
            {
                String title = getIntent().getExtras().getString("title");
                assetName = getIntent().getExtras().getString("asset_name");
                section   = getIntent().getExtras().getString("section");

                setActionBarTitle(title);
            }
        }
        catch (Exception ex) {
            AppLog.logError("WebviewActivity", "Error when checking extras", ex);
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        if (this.assetName == null)
            return;

        final WebView webView = (WebView)findViewById(R.id.webview);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setLoadsImagesAutomatically(true);

        if (this.section != null && this.section.length() > 0)
        {
            // The `Timer` runs its task on a background thread, so the load is moved back to the
            // UI thread with `runOnUiThread`. The `WebView` is used only there.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("file:///android_asset/" + assetName + "#" + section);
                        }
                    });
                }
            }, 400);
        }
        else
        {
            // With no section given, the asset is loaded straight away without an anchor.
            webView.loadUrl("file:///android_asset/" + this.assetName);
        }
    }
}

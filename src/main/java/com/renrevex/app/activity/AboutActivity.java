/*
 * Fills the about screen's version line by formatting the installed package's versionName into the
 * version_format string.
 */
package com.renrevex.app.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.renrevex.app.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Stays empty when the package lookup throws, so the label is still formatted, only with a
        // blank version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.version_format, version));
    }
}

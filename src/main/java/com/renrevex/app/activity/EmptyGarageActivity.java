/*
 * Wires the empty-garage screen's two buttons. Adding a bike opens ScanActivity and the settings
 * icon opens APPSettingActivity, each stacked above this screen without finishing it.
 */
package com.renrevex.app.activity;

import android.content.Intent;
import android.os.Bundle;

import com.renrevex.app.R;

/**
 * The garage while the user has no bike: adds one by its QR code, or opens the settings.
 */
public class EmptyGarageActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty_garage);
        findViewById(R.id.btn_add_bike).setOnClickListener(v -> startActivity(new Intent(this, ScanActivity.class)));
        findViewById(R.id.img_setting).setOnClickListener(v -> startActivity(new Intent(this, APPSettingActivity.class)));
    }
}

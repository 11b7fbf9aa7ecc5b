/*
 * Returns the user's choice to the caller as the activity result: accept sets RESULT_OK, decline
 * sets RESULT_CANCELED, and each then finishes.
 */
package com.renrevex.app.activity;

import android.os.Bundle;

import com.renrevex.app.R;

/**
 * Shows the disclaimer. Accepting answers RESULT_OK; declining or going back cancels.
 */
public class DisclaimerActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
        findViewById(R.id.btn_accept).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        findViewById(R.id.btn_decline).setOnClickListener(v -> {
            // Declining sets the same code that a back press leaves by default, so the caller only
            // needs to test for RESULT_OK.
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}

/*
 * Subscribes to the update-finished event, and optionally to the bike-disconnected event, before
 * emitting BLE_OTA_START, then closes itself on whichever of them arrives first.
 */
package com.renrevex.app.activity;

import android.os.Bundle;

import com.renrevex.app.R;
import com.renrevex.app.rxjava.Events;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Starts the firmware update the user agreed to and shows it running until the bike reports the
 * result (or, with finish_when_ble_disconnected, until the bike disconnects).
 */
public class DFUActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu);
        // Both subscriptions are made before BLE_OTA_START is sent. Results are handled on the
        // main thread because they show a toast and finish the screen.
        addSubscription(Events.BLE_OTA_DONE.observeOn(AndroidSchedulers.mainThread()).subscribe(failCode -> {
            // A null code means success.
            toast(getString(failCode == null ? R.string.dfu_success : R.string.dfu_fail));
            finish();
        }));
        if (getIntent().getBooleanExtra("finish_when_ble_disconnected", false)) {
            addSubscription(Events.CURRENT_BIKE_DISCONNECTED.observeOn(AndroidSchedulers.mainThread())
                    .subscribe(o -> finish()));
        }
        Events.BLE_OTA_START.onNext(null);
    }
}

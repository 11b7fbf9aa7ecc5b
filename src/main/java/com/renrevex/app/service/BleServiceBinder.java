package com.renrevex.app.service;

import android.os.Binder;

/**
 * Binder returned to bound clients, whose getService() gives them this BleService instance
 * directly.
 */
public class BleServiceBinder extends Binder {
    BleService bleService;

    public BleServiceBinder(BleService service) {
        this.bleService = service;
    }

    public BleService getService() {
        return bleService;
    }
}

/*
 * Ties the screen to BleService and the app-wide Events buses. open binds the service; once it is
 * bound, startBle connects to the current bike's saved address, or first scans by VIN, saves the
 * address found and starts again. Event subscriptions forward history, version and self-check
 * requests to the service and publish the answers. Service callbacks become connection and data
 * events, and a stop in speed arms a delayed background task. When Bluetooth cannot be turned on,
 * a state receiver waits for STATE_ON and retries. close undoes all of this: it drops pending
 * handler work, unregisters the receiver, stops BLE and unbinds.
 */
package com.renrevex.app.present;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zenvovia.ble.BleOtaOperator;
import com.zenvovia.ble.BleScanner;
import com.zenvovia.ble.BleStatSyncOperator;
import com.zenvovia.ble.BleStatusOperator;
import com.renrevex.app.biz.BikeBiz;
import com.renrevex.app.biz.CheckResultBiz;
import com.renrevex.app.module.db.DbBike;
import com.renrevex.app.rxjava.Events;
import com.renrevex.app.rxjava.event.BleInstantData;
import com.renrevex.app.service.BleService;
import com.renrevex.app.service.BleServiceBinder;
import com.renrevex.app.service.BleServiceListener;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.log4j.Logger;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class MainPresent extends BasePresent {
    /**
     * A WeakReference does not keep the context reachable; waitBluetoothOpen returns early when it
     * has been cleared.
     */
    WeakReference<Context> contextHolder;
    private Logger log=Logger.getLogger(MainPresent.class);

    /**
     * Null until onServiceConnected runs; the request subscriptions call it without checking, so
     * their events are expected only after binding.
     */
    BleService mService;

    //上次连接成功的状态
    private boolean connected = false;

    /**
     * Non-null while a MAC scan is active; stopBle cancels it and clears the field.
     */
    private BleScanner scanner;

    /**
     * Set only after startBle hands an address to the service and cleared by stopBle, so a
     * repeated startBle is a no-op while connected or connecting.
     */
    private boolean bleStarted = false;


    /**
     * Bound to the main looper; it runs the delayed rescans, the stop timer and main-thread event
     * posts, and close clears all of them in one call.
     */
    Handler mHandler;

    /**
     * Keeps the previous packet so a change from moving to stopped can be detected; null before
     * the first packet.
     */
    private BleInstantData lastInstantData;

    public MainPresent(Context context) {
        this.contextHolder = new WeakReference<>(context);
        mHandler =new Handler(Looper.getMainLooper());
    }


    @Override
    public void open() {
        log.info("准备绑定BleService");
        // BIND_AUTO_CREATE creates the service if needed; BLE starts from onServiceConnected, not
        // here.
        if(!contextHolder.get().bindService(new Intent(contextHolder.get(), BleService.class), mBleServiceConnection,
                Context.BIND_AUTO_CREATE)){
            log.error("绑定BleService失败了");
        }

        addSubscription(Events.CURRENT_BIKE_DELETED.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                log.warn("车辆被删除,准备断开蓝牙连接");
                stopBle();
            }
        }));


        addSubscription(Events.CURRENT_BIKE_NAME_CHANGED.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String name) {
                changeNotification(name);
            }
        }));

        //请求历史数据
        addSubscription(Events.BLE_REQUEST_DOWNLOAD_HISTORY_DATA.subscribe(new Action1<Object>() {
            @Override
            public void call(Object object) {
                // The history reply event carries the bytes on success and null on failure, so
                // subscribers must treat null as a failed download.
                mService.downloadHistoryData(new BleStatSyncOperator.DownloadCallback() {
                    @Override
                    public void done(byte[] bytes) {
                        Events.BLE_RESPONSE_DOWNLOAD_HISTORY_DATA.onNext(bytes);
                    }

                    @Override
                    public void fail(BleStatSyncOperator.DownloadFailType downloadFailType) {
                        Events.BLE_RESPONSE_DOWNLOAD_HISTORY_DATA.onNext(null);
                    }

                    @Override
                    public void progress(int current, int total) {

                    }
                });
            }
        }));

        //获得Ble 软件版本号
        addSubscription(Events.BLE_REQUEST_BIKE_SOFTWARE_VERSION.subscribe(new Action1<Object>() {
            @Override
            public void call(Object object) {
                // Same convention as the history reply: null is published when the version query
                // fails.
                mService.getSoftwareVersion(new BleOtaOperator.AbstractQueryListener() {
                    @Override
                    public void gotVersion(BleOtaOperator.OTAVersion ver) {
                        Events.BLE_RESPONSE_BIKE_SOFTWARE_VERSION.onNext(ver);
                    }

                    @Override
                    public void fail() {
                        Events.BLE_RESPONSE_BIKE_SOFTWARE_VERSION.onNext(null);
                    }
                });
            }
        }));


        //自检
        addSubscription(Events.BLE_START_BIKE_CHECK.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object object) {
                // The first callback handles error codes and the second handles status. A
                // non-empty code list saves the raw bytes and an empty one clears the stored
                // results; the list is published in both cases.
                mService.startBikeCheck(new BleStatusOperator.QueryCallback() {
                    @Override
                    public void success(byte[] bytes) {
                        List list = BleStatusOperator.parseErrorCode(bytes);
                        if(list.size()>0){
                            log.warn("检测到车辆异常:"+list);
                            CheckResultBiz.saveResult(bytes);
                        }else{
                            CheckResultBiz.deleteAll();
                        }
                        Events.BLE_BIKE_GOT_ERROR_CODES.onNext(list);
                    }

                    @Override
                    public void fail() {
                        Events.BLE_BIKE_CHECK_FAIL.onNext("自检失败");
                    }
                }, new BleStatusOperator.QueryCallback() {
                    @Override
                    public void success(byte[] bytes) {
                        Events.BLE_BIKE_GOT_STATUS.onNext(BleStatusOperator.parseStatus(bytes));
                    }

                    @Override
                    public void fail() {

                    }
                });
            }
        }));

    }


    @Override
    public void close() {
        // Removes every pending rescan and the stop timer so none of them fires after close.
        mHandler.removeCallbacksAndMessages(null);
        //解除绑定广播
        try {
            // The receiver is registered only after Bluetooth failed to open, so unregistering can
            // throw when it never was; the catch keeps shutdown going.
            contextHolder.get().unregisterReceiver(mBluetoothStateReceiver);
        } catch (Exception e) {
            log.error("unregisterReceiver蓝牙状态失败了", e);
        }
        stopBle();
        //解绑BleService
        try {
            contextHolder.get().unbindService(mBleServiceConnection);
            log.info("解绑BleService");
        } catch (Exception e) {
            log.error("解除绑定BleService失败了");
        }
        super.close();
    }

    /**
     * The start-connecting event is published even when BLE is already running. Otherwise any
     * previous scan or connection is stopped before a new start.
     */
    private void startBle() {
        Events.CURRENT_BIKE_START_CONNECTING.onNext(null);
        if(bleStarted){
            log.info("BLE已经启动,无需重新启动");
            return;
        }

        //先结束上一次的
        stopBle();
        //启动BLE服务
        DbBike dbBike = BikeBiz.getCurrentBike();
        if (dbBike != null) {
            // With no saved address, bleStarted stays false; the scan callback calls startBle
            // again once a MAC is saved.
            if (dbBike.getDeviceAddress() == null) {
                log.info("当前车辆没有Mac地址,无法启动BLE,准备扫描Mac");
                //如果没有扫描到对应的Mac地址,尝试扫描Mac
                scanBike(dbBike.getVin());
            } else {
                mService.startBle(dbBike.getDeviceAddress());
                log.info("BLE启动了");
                bleStarted = true;
            }
        }else{
            log.error("找不到当前车辆");
        }
    }

    /**
     * Safe to call before binding; each part is checked for null.
     */
    private void stopBle() {
        if (mService != null) {
            mService.stopBle();
        }
        if(scanner!=null){
            scanner.cancel();
            scanner = null;
        }
        bleStarted = false;
    }

    /**
     * Looks for the bike by VIN. A found MAC is saved to the current bike, so the repeated
     * startBle takes the address branch. Failures other than Cancel schedule this scan again.
     */
    private void scanBike(final String vin) {
        scanner = new BleScanner(contextHolder.get(), new BleScanner.IListener() {
            @Override
            public void callback(String mac) {
                DbBike dbBike = BikeBiz.getCurrentBike();
                if (dbBike != null) {
                    dbBike.setDeviceAddress(mac);
                    dbBike.save();
                    log.info("Mac扫描成功,准备启动Ble");
                    startBle();
                }
            }

            @Override
            public void fail(BleScanner.ScanErrorCode errorCode) {

                // Cancel comes from stopBle and is only logged. A Bluetooth-open failure waits for
                // the adapter instead of retrying. Any other error logs a message and rescans
                // after 10 * 1000 ms = 10 s.
                if (errorCode != BleScanner.ScanErrorCode.Cancel) {
                    String msg = "未知错误:" + errorCode;
                    switch (errorCode) {
                        case NoBleSupport:
                            msg = "当前手机不支持蓝牙4.0";
                            break;
                        case FailToOpenBluetooth:
                            //打开蓝牙失败
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Events.OPEN_BLUETOOTH_FAILED.onNext(null);
                                }
                            });
                            waitBluetoothOpen();
                            return;
                        case Timeout:
                            msg = "无法连接到车,请靠近车辆";
                            break;
                    }
                    log.error("扫描Mac失败:" + msg);
                    //10秒后继续扫描
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanBike(vin);
                        }
                    }, 10 * 1000);
                } else {
                    log.info("取消扫描Mac");
                }

            }
        }, vin);
        scanner.scan(10);
        log.info("扫描Mac");
    }



    /**
     * Turns service callbacks into Events and keeps the connected flag in step with the last
     * connect or disconnect.
     */
    BleServiceListener mBleServiceListener = new BleServiceListener() {
        @Override
        public void startDownloadHistory() {

        }

        @Override
        public void onInstantDataReceived(long distance, float speed, int calorie, int power, int totalDistance, int gear, int status, int battery) {
            //接收到数据
            BleInstantData data = new BleInstantData(distance, speed, calorie, power, totalDistance, gear, status, battery);

            onReceiveInstantData(data);
        }

        @Override
        public void onConnected() {
            connected = true;
            Events.CURRENT_BIKE_CONNECTED.onNext(null);
        }

        @Override
        public void onDisconnected() {
            connected = false;
            Events.CURRENT_BIKE_DISCONNECTED.onNext(null);
        }

        @Override
        public void onOpenBluetoothFail() {
            Events.OPEN_BLUETOOTH_FAILED.onNext(null);
            log.warn("无法开启蓝牙,等待蓝牙开启");
            // Registers for adapter state changes; STATE_ON restarts BLE.
            waitBluetoothOpen();
        }

        @Override
        public void stopDownloadHistory() {

        }
    };

    /**
     * Each packet saves the new total distance to the current bike and then publishes data,
     * battery and total-distance events.
     */
    private void onReceiveInstantData(BleInstantData data) {

        DbBike dbBike = BikeBiz.getCurrentBike();
        if (dbBike != null) {
            //更新总里程
            dbBike.setTotal_distance(data.getTotal_distance());
            dbBike.save();
        }
        //发送其他事件
        Events.CURRENT_BIKE_RECEIVED_DATA.onNext(data);
        Events.CURRENT_BIKE_BETTERY_CHANGE.onNext(data.getBattery());
        Events.CURRENT_BIKE_TOTAL_DISTANCE_CHANGE.onNext(data.getTotal_distance());

        // Any moving packet cancels a pending stop timer, so only a stop that lasts 5 s runs the
        // background task.
        if (data.getSpeed() > 0) {
            //速度大于0,取消后台运行的停止任务
            mHandler.removeCallbacks(mInstantDataTimeout);
        }
        // Only a change from positive speed to zero or less arms the timer. For speeds 12, 0, 0 it
        // is armed once, at the second packet; for 12, 0, 5 the third packet cancels it.
        if (lastInstantData != null && lastInstantData.getSpeed() > 0 && data.getSpeed() <= 0) {
            //速度从有到0
            log.info("速度变0,倒计时进入后台任务");
            //准备5秒后运行停止任务
            mHandler.postDelayed(mInstantDataTimeout, 5 * 1000);
        }


        this.lastInstantData = data;
    }

    private Runnable mInstantDataTimeout = new Runnable() {
        @Override
        public void run() {
            //车辆停止后进入后台任务
            log.warn("车辆已经停止");
            if (mService != null) mService.runBackgroundTask();

        }
    };

    private ServiceConnection mBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The listener is set before startBle so that connection callbacks from the first
            // start reach this presenter.
            mService = ((BleServiceBinder) service).getService();
            mService.setListener(mBleServiceListener);
            log.info("BleService绑定成功,准备启动BLE");
            startBle();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaches the listener; mService itself keeps its last value.
            if (mService != null) {
                mService.setListener(null);
            }
        }
    };


    private void waitBluetoothOpen() {
        if (contextHolder.get() == null) return;
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        contextHolder.get().registerReceiver(mBluetoothStateReceiver, filter);
    }

    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only STATE_ON acts. The receiver unregisters itself first so that later state
            // changes do not start BLE again.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        context.unregisterReceiver(mBluetoothStateReceiver);
                        log.info("蓝牙被开启,准备启动BLE");
                        startBle();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };



    public void changeNotification(String notifition) {
        if (mService != null) {
            mService.changeNotification(notifition);
        }
    }

    public void runBackgroundTask() {
        if (mService != null) {
            mService.runBackgroundTask();
        }
    }

    public void stopBackgroundTask() {
        if (mService != null) {
            mService.stopBackgroundTask();
        }
    }

    /**
     * False until the first onConnected, then the value from the latest connect or disconnect
     * callback.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Null until the first instant data packet arrives.
     */
    public BleInstantData getLastInstantData() {
        return lastInstantData;
    }
}

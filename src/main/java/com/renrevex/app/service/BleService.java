/*
 * Android foreground service that owns one BLE link to a bike and the operators that talk over it.
 * startBle first tears down any earlier link. It then builds a BleLink whose receiver offers each
 * incoming packet to the status, stat, sync, OTA and instant operators in turn, creates the
 * operators and a BackgroundTask on that link, and opens the address. When the link reports ready,
 * the service syncs time, starts instant transfer, checks the firmware version for OTA, and starts
 * the background task 100 ms later. Connection events and instant data go to the single listener
 * set through setListener. stopBle, also run from onDestroy, closes the link and nulls every
 * operator.
 */
package com.renrevex.app.service;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.zenvovia.ble.BleInstantOperator;
import com.zenvovia.ble.BleLink;
import com.zenvovia.ble.BleOtaOperator;
import com.zenvovia.ble.BleStatSyncOperator;
import com.zenvovia.ble.BleStatusOperator;
import com.zenvovia.ble.BleSyncOperator;
import com.zenvovia.ble.Utils;
import com.renrevex.app.R;
import com.renrevex.app.biz.BackgroundTask;
import com.renrevex.app.biz.OtaBiz;
import com.renrevex.app.rxjava.Events;

import org.apache.log4j.Logger;

public class BleService extends BaseForegroundService {
    private Logger log = Logger.getLogger(BleService.class.getSimpleName());
    private String TAG = "BleService";
    /**
     * Non-null only between startBle and stopBle; the operator fields below are created on it and
     * cleared with it.
     */
    private BleLink link;
    /**
     * Created in onCreate, so it posts to the looper of the thread that creates the service.
     */
    private Handler mHandler;

    private BleSyncOperator syncOperator;
    private BleStatSyncOperator statOperator;
    private BleOtaOperator otaOperator;
    private BleStatusOperator statusOperator;
    private BleInstantOperator instantOperator;
    /**
     * Single listener: setting one replaces the previous one, and each callback site checks for
     * null.
     */
    private BleServiceListener mBleServiceListener;

    private BackgroundTask mBackgroundTask;

    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
        log.warn("BleService创建");
    }

    public void onDestroy() {
        log.warn("BleService销毁");
        stopBle();
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        // Each bind wraps this same instance in a new binder; clients reach the service through
        // getService().
        return new BleServiceBinder(this);
    }

    public void startBle(String address) {
        log.info("启动BLE:" + address);
        // Drops any current link and operators first, so calling startBle again reconnects instead
        // of leaving two links open.
        stopBle();
        link = new BleLink(this, new BleLink.IReceiver() {
            @Override
            public void receive(byte[] data) {
                // The first operator whose handlePacket returns true consumes the packet, and
                // later ones never see it. Reordering these checks changes which operator wins a
                // packet that several would accept. Packets that no operator claims fall through
                // to receiveBleData.
                try {
                    if (statusOperator != null && statusOperator.handlePacket(data)) {
                        return;
                    }
                    if (statOperator != null && statOperator.handlePacket(data)) {
                        return;
                    }
                    if (syncOperator != null && syncOperator.handlePacket(data)) {
                        return;
                    }
                    if (otaOperator != null && otaOperator.handlePacket(data)) {
                        return;
                    }
                    if (instantOperator != null && instantOperator.handlePacket(data)) {
                        return;
                    }
                    receiveBleData(data);
                } catch (Exception e) {
                    // Exceptions are logged with the packet in hex and swallowed, so one bad
                    // packet does not end the receive callback.
                    log.error("解析蓝牙数据失败:" + Utils.toHexString(data), e);
                }
            }

            @Override
            public void connected() {
            }

            @Override
            public void disconnected() {
                if (mBleServiceListener != null) {
                    mBleServiceListener.onDisconnected();
                }
            }

            @Override
            public void openBluetoothFailed() {
                if (mBleServiceListener != null) {
                    mBleServiceListener.onOpenBluetoothFail();
                }
            }

            @Override
            public void ready(boolean needUpdate, String reason) {
                // With needUpdate false the listener is not called at all; the failure goes out
                // through OPEN_BLUETOOTH_FAILED instead.
                if (needUpdate) {
                    if (mBleServiceListener != null) {
                        mBleServiceListener.onConnected();
                    }

                    // The link check covers stopBle having run before ready arrives. The operators
                    // are assigned right after the link and cleared with it, so a non-null link
                    // means they are set. The steps run in order: time sync, instant transfer,
                    // version check for OTA, then the background task after 100 ms.
                    if (link != null) {
                        // time sync
                        statusOperator.syncTime();

                        // instant transfer
                        instantOperator.startTransfer(null);
                        // prepare OTA
                        prepareOta();

                        //delay 100 ms start bgtask
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again when the task runs, because stopBle may clear it
                                // during the 100 ms delay.
                                if (mBackgroundTask != null) {
                                    mBackgroundTask.tryRun();
                                }
                            }
                        }, 100);
                    }
                } else {
                    log.error("无法建立透传通道:" + reason);
                    Events.OPEN_BLUETOOTH_FAILED.onNext(getString(R.string.fail_to_connectbike));
                }

            }
        });
        // Every operator shares this link, and all are assigned before link.open at the end, so
        // they exist before the first packet or ready callback.
        statusOperator = new BleStatusOperator(link);
        statOperator = new BleStatSyncOperator(link);
        otaOperator = new BleOtaOperator(link);
        syncOperator = new BleSyncOperator(link);
        instantOperator = new BleInstantOperator(link, new BleInstantOperator.IInstantDataListener() {
            public void instantDataReceviced(long distance, float speed, int calorie, int power, int totalDistance,
                                             int gear, int status, int battery) {
                // Trip distance is logged divided by 1000 (2500 logs as 2.5), while the listener
                // receives the raw value.
                log.info("总里程:" + totalDistance + ",里程:" + (distance / 1000f) + ",速度:" + speed + ",卡路里:" + calorie + ",功率:" + power + ",档位:" + gear
                        + ",状态:" + status + ",电量:" + battery);

                if (mBleServiceListener != null) {
                    mBleServiceListener.onInstantDataReceived(distance, speed, calorie, power, totalDistance, gear, status, battery);
                }
            }
        });

        // Gets the same link and operators; stopBle cancels it with cancelAll before dropping it.
        mBackgroundTask = new BackgroundTask(link, instantOperator, otaOperator, syncOperator, statOperator);

        link.open(address);

    }

    public void stopBle() {
        if (link != null) {
            log.info("关闭BLE");
            link.close();
            link = null;
        }

        // Operators and the background task are cleared even when no link existed, so stopBle
        // always leaves every field null.
        statOperator = null;
        otaOperator = null;
        syncOperator = null;
        statusOperator = null;
        instantOperator = null;
        if (mBackgroundTask != null) {
            mBackgroundTask.cancelAll();
            mBackgroundTask = null;
        }
    }

    public void setListener(BleServiceListener listener) {
        this.mBleServiceListener = listener;
    }

    public void changeNotification(String text) {
        createPendingIntent(text);
    }

    // for ride check
    public void startBikeCheck(BleStatusOperator.QueryCallback errorCodesCallback, BleStatusOperator.QueryCallback statusCallback) {
        // When no link is active this does nothing and neither callback is invoked; otherwise
        // error codes are queried before status.
        if (statusOperator != null) {
            statusOperator.queryErrorCode(errorCodesCallback);
            statusOperator.queryStatus(statusCallback);
        }
    }

    // for ota
    public void getSoftwareVersion(BleOtaOperator.IQueryListener listener) {
        // Same rule: with no active link the listener is never called.
        if (otaOperator != null) {
            otaOperator.checkVersion(listener);
        }
    }

    // for history data download
    public void downloadHistoryData(BleStatSyncOperator.DownloadCallback downloadCallback) {
        if (statOperator != null) {
            statOperator.download(downloadCallback);
        }
    }

    private void prepareOta() {
        if (otaOperator != null) {
            // Runs on each ready. A parsed version goes to OtaBiz.downloadOtaFromServer; a failed
            // query is only logged, so no OTA happens on this connection.
            otaOperator.checkVersion(new BleOtaOperator.IQueryListener() {
                @Override
                public void gotVersionInfo(byte[] versionData) {
                    BleOtaOperator.OTAVersion version = BleOtaOperator.parseVersion(versionData);
                    //检测到ota升级
                    OtaBiz.downloadOtaFromServer(BleService.this, version);
                }

                @Override
                public void fail() {
                    log.error("查询版本号失败了,将不会OTA");
                }
            });
        }
    }

    private void receiveBleData(byte[] data) {
        // Only packets starting 0x71 0x81 are examined; all others are ignored. Example: 71 81 80
        // 01 05 logs success for opcode 5, 71 81 80 02 05 logs failure with result 2, and 71 81 90
        // ... logs invalid data.
        if ((data[1] & 0xFF) == 0x81 && (data[0] & 0xFF) == 0x71) {
            // opcode reply
            if ((data[2] & 0xFF) == 0x80) {
                // result and opcode stay signed bytes, so a value above 0x7F logs as negative, for
                // example 0x85 as -123.
                byte result = data[3];
                byte opcode = data[4];

                if (result == 1) {
                    log.info("请求成功,opcode=" + opcode + ",result=" + result);
                } else {
                    log.error("请求失败,opcode=" + opcode + ",result=" + result);
                }
            } else {
                log.error("无效的数据:" + Utils.toHexString(data));
            }
        }
    }

    /**
     * Restarts the background task without reconnecting; does nothing while stopped.
     */
    public void runBackgroundTask() {
        if (mBackgroundTask != null) {
            mBackgroundTask.tryRun();
        }
    }

    public void stopBackgroundTask() {
        if (mBackgroundTask != null) {
            mBackgroundTask.tryStop();
        }
    }
}

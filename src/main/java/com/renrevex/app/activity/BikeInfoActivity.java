/*
 * Shows the current bike's name, VIN, the firmware versions of its parts and its warranty date,
 * filling them in through a chain of asynchronous steps while a cancellable progress dialog is up.
 * The chain starts with a firmware version request over the event buses, and a good reply fills
 * the version fields and triggers an HTTP lookup of the warranty date. When the server has no
 * date, the bike's stored ride history is downloaded over the same buses. Its earliest record
 * date, or the local first stage's date, is posted to the server, and the time in the reply is
 * shown. Failures toast and dismiss the dialog, and a failed version read closes the screen.
 */
package com.renrevex.app.activity;

import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenvovia.ble.BleOtaOperator;
import com.renrevex.app.R;
import com.renrevex.app.biz.BikeBiz;
import com.renrevex.app.biz.StageBiz;
import com.renrevex.app.http.HttpClient;
import com.renrevex.app.http.JsonHttpResponse;
import com.renrevex.app.http.Par;
import com.renrevex.app.module.db.DbBike;
import com.renrevex.app.module.db.DbStage;
import com.renrevex.app.rxjava.Events;

import li.xiangyang.android.midialog.ProgressDialog;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class BikeInfoActivity extends BaseActivity {
    @BindView(R.id.txtBikeName)
    TextView                  txtBikeName;
    @BindView(R.id.txtBikeVin)
    TextView                  txtBikeVin;
    @BindView(R.id.txtWarrantyDate)
    TextView                  txtWarrantyDate;
    @BindView(R.id.txtWatchVersion)
    TextView                  txtWatchVersion;
    @BindView(R.id.txtBatteryVersion)
    TextView                  txtBatteryVersion;
    @BindView(R.id.txtMotorVersion)
    TextView                  txtMotorVersion;
    @BindView(R.id.txtMCUVersion)
    TextView                  txtMcuVersion;
    /**
     * Shared by every step of the chain; each failure path and the final success dismiss it.
     */
    private ProgressDialog dialog;
    private Logger         log = Logger.getLogger(BikeInfoActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bike_info);
        ButterKnife.bind(this);
        DbBike currentBike = BikeBiz.getCurrentBike();
        txtBikeName.setText(currentBike.getName());
        txtBikeVin.setText(currentBike.getVin());
        // Cancelling the dialog finishes the activity; setCancelable below lets the back key do
        // so.
        dialog = new ProgressDialog(this, getString(R.string.progressing), new ProgressDialog.IListener() {
            @Override
            public void onCancel() {
                BikeInfoActivity.this.finish();
            }
        });
        dialog.setCancelable(true);
        // Subscribe before the request below is sent, so an immediate reply is not missed.
        addSubscription(Events.BLE_RESPONSE_BIKE_SOFTWARE_VERSION.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<BleOtaOperator.OTAVersion>() {
            @Override
            public void call(BleOtaOperator.OTAVersion otaVersion) {
                // A null version is how the response bus reports a failed read, and with no
                // versions the screen closes.
                if (otaVersion == null) {
                    log.error("读取固件版本号失败了");
                    toast(getString(R.string.load_fail));
                    finish();
                } else {
                    // Each part prints as three zero-padded fields, so hardware 1, software 12 and
                    // eeprom 3 give 001-012-003.
                    txtMcuVersion.setText(String.format("%03d-%03d-%03d", otaVersion.getMcuHardware(), otaVersion.getMcuSoftware(), otaVersion.getMcuEeprom()));
                    txtMotorVersion.setText(String.format("%03d-%03d-%03d", otaVersion.getMcHardware(), otaVersion.getMcSoftware(), otaVersion.getMcEeprom()));
                    txtBatteryVersion.setText(String.format("%03d-%03d-%03d", otaVersion.getBmsHardware(), otaVersion.getBmsSofeware(), otaVersion.getBmsEeprom()));
                    // The watch software value packs major in the high nibble and minor in the
                    // low, so 0x23 (35) shows as 2.3.
                    int bleVersion = otaVersion.getWatchSofeware();
                    txtWatchVersion.setText(String.format("%d.%d", bleVersion >> 4, bleVersion & 0x0F));
                    log.info("固件版本号读取成功,准备读取保修时间");
                    // The warranty lookup starts only after versions arrive, which keeps the steps
                    // strictly in sequence.
                    getWarrantyDate();
                }
            }
        }));
        // The null payload only triggers the request; the answer comes back on the response bus
        // subscribed above.
        Events.BLE_REQUEST_BIKE_SOFTWARE_VERSION.onNext(null);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity finishes mid-chain is dismissed with the
        // window.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Asks the server for the current bike's warranty end; a present time ends the chain,
     * otherwise it falls through to working out the first-use date.
     */
    private void getWarrantyDate() {
        HttpClient.getJson(this, "bike/service/expire_time.api?bike_id=" + BikeBiz.getCurrentBikeId(), new JsonHttpResponse() {
            @Override
            public void onFailure(Throwable cause, String message) {
                log.error("加载保修时间失败了:" + message);
                toast(getString(R.string.load_fail));
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                // A missing key and an explicit JSON null both count as no warranty yet.
                if (result.has("time") && !result.isNull("time")) {
                    log.info("保修时间加载成功");
                    txtWarrantyDate.setText(result.optString("time"));
                    dialog.dismiss();
                } else {
                    log.info("当前车辆没有保修时间,准备读取首次使用时间");
                    getFirstUseTimeFromBike();
                }
            }
        });
    }



    /**
     * Downloads the bike's stored ride history, reduces it to the earliest record date and hands
     * that to compareWithLocal on the UI thread; an empty download passes 0, 0, 0 so the local
     * first stage can stand in.
     */
    private void getFirstUseTimeFromBike() {
        addSubscription(Events.BLE_RESPONSE_DOWNLOAD_HISTORY_DATA.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<byte[]>() {
            @Override
            public void call(byte[] historyData) {
                // Null signals a failed download; the dialog is dismissed but the screen stays
                // open.
                if (historyData == null) {
                    log.error("加载历史骑行数据失败了");
                    toast(getString(R.string.load_fail));
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } else {
                    if (historyData.length > 0) {
                        // The scan runs on the computation scheduler so a long history does not
                        // block the UI thread.
                        Observable.just(historyData).observeOn(Schedulers.computation()).subscribe(new Action1<byte[]>() {
                            @Override
                            public void call(byte[] bytes) {
                                // The sentinel year makes the first record always win; the month
                                // and day defaults only matter after that.
                                int f_year = Integer.MAX_VALUE;
                                byte f_month = 12;
                                byte f_day = 31;
                                // each record is 16 bytes: year, month, day, then 13 bytes skipped
                                for (int i = 0; i < bytes.length; i++, i += 4, i += 4, i += 4) {
                                    // Years are stored as an offset from 2000, so a stored 17
                                    // becomes 2017.
                                    int year = 2000 + bytes[i++];
                                    byte month = bytes[i++];
                                    byte day = bytes[i++];
                                    // Dates compare by year, then month, then day, keeping the
                                    // earliest.
                                    if (year < f_year) {
                                        f_year = year;
                                        f_month = month;
                                        f_day = day;
                                    } else if (year == f_year) {
                                        if (month < f_month) {
                                            f_month = month;
                                            f_day = day;
                                        } else if (month == f_month) {
                                            if (day < f_day) {
                                                f_day = day;
                                            }
                                        }
                                    }
                                }
                                final int year = f_year;
                                final byte month = f_month;
                                final byte day = f_day;
                                // compareWithLocal logs, starts an HTTP call and later updates
                                // views, so it is posted back to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        compareWithLocal(year, month, day);
                                    }
                                });
                            }
                        });
                    } else {
                        // A zero year tells compareWithLocal that the bike sent no records.
                        compareWithLocal(0, 0, 0);
                    }
                }
            }
        }));
        // Sent only after the subscription above is in place.
        Events.BLE_REQUEST_DOWNLOAD_HISTORY_DATA.onNext(null);
    }

    /**
     * Posts the first-use date to the server; a zero year is replaced by the earliest locally
     * stored stage when one exists, and if neither source has a date an empty time is sent.
     */
    private void compareWithLocal(int year, int month, int day) {
        DbStage firstStage = StageBiz.getFirstStage();
        // Only a zero year triggers the fallback, so a date found in the bike's history is never
        // replaced by the local one.
        if (year == 0 && firstStage != null) {
            year = firstStage.getYear();
            month = firstStage.getMonth();
            day = firstStage.getDay();
        }
        log.info("加载到首次使用时间,准备保存到云端:" + year + "-" + month  + "-" + day);
        HttpClient.post(this, "bike/service/save_first_use_time.api", new JsonHttpResponse() {
            @Override
            public void onFailure(Throwable cause, String message) {
                super.onFailure(cause, message);
                log.error("上传首次使用时间失败了:" + message);
                toast(getString(R.string.load_fail));
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                log.info("首次使用时间保存成功");
                // The time in the reply is shown as the warranty date.
                String time = result.optString("time");
                if (time != null) {
                    txtWarrantyDate.setText(time);
                } else {
                    log.error("获取的保修期为空:" + result);
                    toast(getString(R.string.load_fail));
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }, new Par("bike_id", BikeBiz.getCurrentBikeId()), new Par("time", year > 0 ? (year + "-" + month  + "-" + day) : ""));
    }
}

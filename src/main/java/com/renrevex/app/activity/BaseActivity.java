/*
 * Common base for the app's activities: it keeps a list of RxJava subscriptions that onDestroy
 * cancels, offers a runtime-permission helper, and checks the user's distance unit. On every
 * created activity it also listens for a new OTA version and shows a non-cancelable upgrade
 * dialog, which is withdrawn if the update finishes, the bike starts moving or disconnects, and
 * which launches DFUActivity when accepted.
 */
package com.renrevex.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.zenvovia.ble.BleOtaOperator;
import com.renrevex.app.R;
import com.renrevex.app.biz.UserBiz;
import com.renrevex.app.module.db.DbOta;
import com.renrevex.app.rxjava.Events;
import com.renrevex.app.rxjava.SubscriptionHolder;
import com.renrevex.app.rxjava.event.BleInstantData;

import java.util.ArrayList;
import java.util.List;

import li.xiangyang.android.midialog.AlertDialog;

import org.apache.log4j.Logger;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

public class BaseActivity extends Activity{
    private Logger log = Logger.getLogger(BaseActivity.class);

    /**
     * Created lazily by addSubscription; stays null when nothing was added, which onDestroy
     * checks.
     */
    private List<Subscription> subscriptions;
    /**
     * Request code that ties requestPermissions to the matching onRequestPermissionsResult branch.
     */
    private final int MY_PERMISSIONS_REQUEST = 1088;

    public BaseActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subscribed in onCreate and registered for cleanup, so each activity instance shows the
        // prompt only while it exists; observeOn moves the dialog work to the main thread.
        addSubscription(Events.BLE_OTA_GOT_NEW_VERSION.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<DbOta>() {
            @Override
            public void call(final DbOta ota) {
                // Groups the dialog's three subscriptions so whichever outcome comes first clears
                // all of them; the holder is also in subscriptions, so onDestroy cancels them too.
                final SubscriptionHolder holder = new SubscriptionHolder();
                addSubscription(Subscriptions.create(holder::clear));
                final AlertDialog dialog = new AlertDialog(BaseActivity.this, new AlertDialog.IListener() {
                    @Override
                    public void onDone() {
                        holder.clear();
                        Intent intent = new Intent(BaseActivity.this, DFUActivity.class);
                        // DFUActivity is told to finish on disconnect except for watch updates,
                        // and receives the update type.
                        intent.putExtra("finish_when_ble_disconnected", !ota.isWatch());
                        intent.putExtra("type", ota.getType());
                        startActivity(intent);
                    }
                }, getString(R.string.dfu), ota.getRemark() == null ? "1. 修复了一些Bug" : ota.getRemark());
                dialog.setButtonText(getString(R.string.upgrade_now));
                dialog.setCancelable(false);
                dialog.show();
                holder.add(Events.BLE_OTA_DONE.subscribe(new Action1<BleOtaOperator.OTAFailCode>() {
                    @Override
                    public void call(BleOtaOperator.OTAFailCode otaFailCode) {
                        dialog.dismiss();
                        holder.clear();
                    }
                }));
                holder.add(Events.CURRENT_BIKE_RECEIVED_DATA.subscribe(new Action1<BleInstantData>() {
                    @Override
                    public void call(BleInstantData bleInstantData) {
                        // Any positive speed means the bike is moving, so the pending update is
                        // cancelled and the dialog withdrawn.
                        if(bleInstantData.getSpeed() > 0.0f) {
                            log.warn("用户开始骑行,暂不升级");
                            Events.BLE_OTA_CANCEL.onNext(null);
                            dialog.dismiss();
                            holder.clear();
                        }
                    }
                }));
                holder.add(Events.CURRENT_BIKE_DISCONNECTED.subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        Events.BLE_OTA_CANCEL.onNext(null);
                        dialog.dismiss();
                        holder.clear();
                    }
                }));
            }
        }));
    }

    public void OnClickReturn(View v) {
        finish();
    }
    void toast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }
    /**
     * True only when a current user exists and its unit is exactly "mile"; a missing user or unit
     * counts as metric.
     */
    protected boolean isMile() {
        return (UserBiz.getCurrentUser() != null && UserBiz.getCurrentUser().getUint_distance() != null
                && UserBiz.getCurrentUser().getUint_distance().equals("mile"));
    }

    protected void addSubscription(Subscription s) {
        if(subscriptions == null) subscriptions = new ArrayList<>();
        subscriptions.add(s);
    }

    @Override
    protected void onDestroy() {
        // Cancels every registered subscription before the activity is torn down, which also
        // clears any open upgrade dialog's holder.
        if(subscriptions != null) for(Subscription s : subscriptions) s.unsubscribe();
        super.onDestroy();
    }

    /**
     * Reads the current configuration, so the answer reflects rotation at the moment of the call.
     */
    public boolean isPortrait() {
        return getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    public interface RequestPermissionResult {
        void granted();
        void denied();
    }

    /**
     * Subscribes at once, so the granted or denied callback runs either immediately or when the
     * system permission result arrives.
     */
    protected void executeWithPermission(String permission, final RequestPermissionResult requestResult) {
        getPermission(permission).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                if(aBoolean) {
                    requestResult.granted();
                } else {
                    requestResult.denied();
                }
            }
        });
    }

    private Subscriber<? super Boolean> getPermissionSubscriber;

    /**
     * Emits true at once when already granted, false at once when the platform says a rationale
     * should be shown, and otherwise starts a system request and returns an Observable whose
     * subscriber is stored until the result comes back. Only one pending subscriber is kept; a
     * later request replaces it.
     */
    protected Observable<Boolean> getPermission(String permission) {

        if (ContextCompat.checkSelfPermission(this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        MY_PERMISSIONS_REQUEST);
                return Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        getPermissionSubscriber = subscriber;
                    }
                });
            }
        } else {
            return Observable.just(true);
        }

        return Observable.just(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A result with no stored subscriber, or with another request code, is ignored; the
        // subscriber is cleared before emitting so it receives exactly one value and then
        // completion.
        if(getPermissionSubscriber == null) return;

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {

                Subscriber<? super Boolean> s = getPermissionSubscriber;
                getPermissionSubscriber = null;

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    s.onNext(true);
                } else {
                    s.onNext(false);
                }
                s.onCompleted();

                return;
            }
        }
    }

}

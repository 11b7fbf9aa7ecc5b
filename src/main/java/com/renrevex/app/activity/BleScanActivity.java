/*
 * Scans for Bluetooth LE bikes advertising one service UUID, lists each distinct VIN found, and
 * registers the one the user taps with the server and the local database. A rotating animation
 * doubles as the scan timer: when it ends the scan is stopped and the failure view shows if
 * nothing was found. Results arrive through one LeScanCallback that decodes the VIN from
 * manufacturer data and adds it to the list behind the adapter. After a successful registration
 * the app restarts at HomeActivity in a cleared task.
 */
package com.renrevex.app.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zenvovia.ble.BleLink;
import com.zenvovia.ble.Utils;
import com.renrevex.app.R;
import com.renrevex.app.biz.UserBiz;
import com.renrevex.app.http.HttpClient;
import com.renrevex.app.http.JsonHttpResponse;
import com.renrevex.app.http.Par;
import com.renrevex.app.module.db.DbBike;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import li.xiangyang.android.adapter.CommonListAdapter;
import li.xiangyang.android.midialog.ProgressDialog;

import org.json.JSONObject;

public class BleScanActivity extends BaseActivity implements CommonListAdapter.ViewFormater<BleScanActivity.BikeBle> {
    @BindView(R.id.listView)
    ListView                               listView;
    @BindView(R.id.viewScanFail)
    View                                   viewScanFail;
    @BindView(R.id.scaning)
    View                                   viewScaning;
    /**
     * Scan length in milliseconds, used only to size the animation's repeat count.
     */
    private final int                      SCAN_TIMEOUT = 30000;
    /**
     * Backs the adapter directly, so each change here is followed by notifyDataSetChanged.
     */
    private       List<BikeBle>            devices      = new ArrayList<>();
    private       CommonListAdapter<BikeBle> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_scan);
        ButterKnife.bind(this);
        adapter = new CommonListAdapter<BikeBle>(this, devices, null, R.layout.item_device, 0, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes devices because the adapter shows that same list.
                BikeBle bikeBle = devices.get(position);
                addNewBike(getString(R.string.bike_default_name), bikeBle.address, bikeBle.vin);
            }
        });
        startScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a scan that may still be running when the screen closes.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(callback);
        }
    }

    @OnClick({R.id.btnScanAgain, R.id.scaning})
    void clickScanAgain(View v) {
        // Tapping the spinner mid-scan restarts it; the listener is detached before cancel so
        // cancelling does not run the end-of-scan handling.
        if (v.getId() == R.id.scaning) {
            if (scanAnimation.hasStarted() && !scanAnimation.hasEnded()) {
                scanAnimation.setAnimationListener(null);
                scanAnimation.cancel();
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.stopLeScan(callback);
                }
            }
        }
        // The list is emptied first, so earlier finds reappear only if they are seen again.
        devices.clear();
        adapter.notifyDataSetChanged();
        startScan();
    }

    RotateAnimation scanAnimation;

    private void startScan() {
        viewScaning.setVisibility(View.VISIBLE);
        scanAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scanAnimation.setDuration(2000);
        // 30000 / 2000 gives 15 repeats, so the animation plays 16 times, about 32 seconds, before
        // its end callback stops the scan.
        scanAnimation.setRepeatCount((int) (SCAN_TIMEOUT / scanAnimation.getDuration()));
        scanAnimation.setInterpolator(new LinearInterpolator());
        scanAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.stopLeScan(callback);
                }
                // With devices found the list stays on screen; with none the scanning view is
                // swapped for the failure view.
                if (devices.size() < 1) {
                    viewScanFail.setVisibility(View.VISIBLE);
                    viewScaning.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        viewScaning.clearAnimation();
        // The animation starts when the view is next drawn, so the timer runs even when Bluetooth
        // could not be started, and then reports failure.
        viewScaning.setAnimation(scanAnimation);
        viewScanFail.setVisibility(View.INVISIBLE);
        if (startBluetooth()) {
            // The filter limits results to devices advertising the BleLink service UUID.
            mBluetoothAdapter.startLeScan(new UUID[]{BleLink.UUID_GOOWI_BLELINK_SERVICE}, callback);
        }
    }

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Looks the adapter up once and caches it; returns true only when it exists and is enabled,
     * toasting the reason otherwise.
     */
    private boolean startBluetooth() {
        BluetoothManager bluetoothManager;
        if (mBluetoothAdapter == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                toast(getString(R.string.keep_your_bluetooth_open));
                return false;
            }
            return true;
        } else {
            toast(getString(R.string.no_ble_supported));
            return false;
        }
    }

    final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Trailing zero bytes are cut from the manufacturer data before it is decoded as ASCII
            // into the VIN.
            byte[] vinData = trim(Utils.getManufacturerDataFromScanRecord(scanRecord));
            try {
                if (vinData != null) {
                    BikeBle bikeBle = new BikeBle(new String(vinData, "US-ASCII"), device.getAddress());
                    // BikeBle equality is by VIN, so repeated advertisements, or the same VIN from
                    // another address, add no row; the first address seen is kept.
                    if (!devices.contains(bikeBle)) {
                        devices.add(bikeBle);
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                //认为是非法数据,不处理
            }
        }
    };

    /**
     * Registers the bike with the server, sending the VIN as both sequence and vin; on success it
     * stores the bike locally under the current user with the server's id and name, then reopens
     * HomeActivity in a new cleared task.
     */
    public void addNewBike(String name, String address, final String vin) {
        final ProgressDialog dialog = new ProgressDialog(this, getString(R.string.progressing));
        dialog.show();
        HttpClient.post(this, "bike/add.api", new JsonHttpResponse() {
            @Override
            public void onFailure(Throwable cause, String message) {
                Log.i("send", "onFailure");
                dialog.dismiss();
                toast(message);
            }

            @Override
            public void onSuccess(JSONObject result) {
                Log.i("send", "onSuccess");
                dialog.dismiss();
                // A reply without a bike object counts as failure and leaves the screen open.
                if (result.has("bike")) {
                    JSONObject bikeJson = result.optJSONObject("bike");
                    int serverId = bikeJson.optInt("id");
                    DbBike dbBike = new DbBike();
                    dbBike.setName(bikeJson.optString("name"));
                    dbBike.setVin(vin);
                    dbBike.setDeviceAddress(address);
                    dbBike.setServerId(serverId);
                    dbBike.setUser_id(UserBiz.getCurrentUser().getServer_id());
                    dbBike.save();

                    Intent intent = new Intent(BleScanActivity.this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    toast(getString(R.string.fail));
                }
            }
        }, new Par("sequence", vin), new Par("vin", vin), new Par("name", name));
    }


    /**
     * One scan result; equals and hashCode use only vin, so devices.contains dedupes by VIN.
     */
    class BikeBle {
        String vin;
        String address;

        public BikeBle(String vin, String address) {
            this.vin = vin;
            this.address = address;
        }

        @Override
        public int hashCode() {
            return vin.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof BikeBle) {
                return vin.equals(((BikeBle) obj).vin);
            }
            return false;
        }
    }

    /**
     * Drops trailing zero bytes only, so zeros inside the data stay; for bytes A, B, 0, 0 the
     * count reaches 2 and the first two bytes are returned, and null is passed through.
     */
    private byte[] trim(byte[] data) {
        if (data == null) {
            return data;
        }
        int zeroIdx = 0;
        for (int i = data.length - 1; i >= 0; i--) {
            if (data[i] == 0) {
                zeroIdx++;
            } else {
                break;
            }
        }
        return Arrays.copyOfRange(data, 0, data.length - zeroIdx);
    }

    @Override
    public void formatItemView(final CommonListAdapter<BikeBle> adapter, BikeBle item, View itemView, int position, boolean isSelected) {
        // The ViewHolder is cached in the row's tag so recycled rows skip the id lookups.
        ViewHolder holder = (ViewHolder) itemView.getTag();
        if (holder == null) {
            holder = new ViewHolder(itemView);
            itemView.setTag(holder);
        }
        // Every row shows the same default name; only the VIN tells bikes apart.
        holder.txtName.setText(getString(R.string.bike_default_name));
        holder.txtVin.setText(item.vin);
    }

    class ViewHolder {
        TextView txtName;
        TextView txtVin;

        public ViewHolder(View rootView) {
            txtName = (TextView) rootView.findViewById(R.id.txtName);
            txtVin = (TextView) rootView.findViewById(R.id.txtVin);
        }
    }
}

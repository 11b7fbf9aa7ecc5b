/*
 * Scans a bike's QR code, finds the bike over Bluetooth LE, and registers the pair with the
 * server. onScaned turns the scanned text into a code, and startScan runs a BleScanner for that
 * code. A found device address goes to addNewBike, which posts it, saves a local DbBike and
 * restarts the home screen. If Bluetooth is off, the code is kept in lastVIN, a state receiver is
 * registered and the user is asked to enable Bluetooth; once it is on, the scan is retried. Other
 * failures show an alert and restart the camera preview. scanner and operationAddingBike are held
 * so onDestroy and the dialog's cancel can stop them.
 */
package com.renrevex.app.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.ViewfinderView;
import com.selrerix.helper.Tool;
import com.zenvovia.ble.BleScanner;
import com.renrevex.app.R;
import com.renrevex.app.biz.UserBiz;
import com.renrevex.app.http.HttpClient;
import com.renrevex.app.http.JsonHttpResponse;
import com.renrevex.app.http.Par;
import com.renrevex.app.module.db.DbBike;

import li.xiangyang.android.midialog.AlertDialog;
import li.xiangyang.android.midialog.ProgressDialog;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class ScanActivity extends CaptureActivity {

	private Logger log = Logger.getLogger(ScanActivity.class);
	HttpClient.HttpOperation operationAddingBike;
	BleScanner scanner;

	@Override
	public void onCreate(Bundle icicle) {

		Intent intent = getIntent();
		// These extras are put on the intent before super.onCreate, so they are already present
		// when the capture base class starts.
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		intent.putExtra("portrait_mode", true);

		super.onCreate(icicle);
		ButterKnife.bind(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	public void OnClickReturn(View v) {
		finish();
	}

	@Override
	protected ViewfinderView findViewFinderView() {
		return (ViewfinderView) findViewById(R.id.capture_viewfinder_view);
	}

	@Override
	protected SurfaceView findPreviewView() {
		return (SurfaceView) findViewById(R.id.capture_preview_view);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back closes the scanner directly instead of using the default handling.
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (scanner != null)
			scanner.cancel();
		if (operationAddingBike != null)
			operationAddingBike.cancel();
		// unregisterReceiver throws if the receiver is not registered, which happens when
		// Bluetooth was never requested or was already turned on.
		try {
			unregisterReceiver(mBluetoothStateReceiver);
		} catch (Exception ignored) {
		}
		super.onDestroy();
	}

	@OnClick(R.id.scan_bike)
	void scanBike() {
		// Opens a separate screen that finds bikes over Bluetooth instead of by QR code.
		Intent intent = new Intent(ScanActivity.this, BleScanActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onScaned(Result rawResult, Bitmap barcodeBitmap) {
		if (rawResult == null)
			return;
		String qr = rawResult.getText();
		// Null or empty text is ignored without an alert, and the preview is not restarted here.
		if (qr != null && qr.length() > 0) {
			if (qr.matches("http://qrtag.example/[a-zA-Z0-9]{3,5}/\\d{6,}")) {
				qr = qr.substring(21);
			} else if (qr.matches("[a-zA-Z0-9]{3,5}/\\d{8}")) {
			} else if (qr.matches("[0-9]/\\d{8}")) {
				// Example: "5/12345678" becomes "13235/12345678".
				qr = "1323" + qr;
			} else {
				ReScan(getString(R.string.wrong_qrcode_format));
				return;
			}
			startScan(qr);
		}
	}

	private void startScan(final String qr) {
		// Only one scan runs at a time; a new code cancels the previous scanner first.
		if (scanner != null) {
			scanner.cancel();
		}

		final ProgressDialog dialog = new ProgressDialog(ScanActivity.this,
				getString(R.string.vehicle_binding),
				new ProgressDialog.IListener() {

					@Override
					public void onCancel() {
						if (scanner != null)
							scanner.cancel();
						if (operationAddingBike != null)
							operationAddingBike.cancel();
						// After a cancel, the camera preview resumes one second later so the user
						// can scan again.
						restartPreviewAfterDelay(1000);
					}
				});
		dialog.setCancelable(false);
		dialog.show();

		scanner = new BleScanner(this, new BleScanner.IListener() {

			@Override
			public void callback(String deviceAddress) {
				// The result is moved to the UI thread before the dialog is touched and the
				// request is started.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();
						addNewBike(getString(R.string.bike_default_name),
								deviceAddress, qr);
					}
				});
			}

			@Override
			public void fail(BleScanner.ScanErrorCode errorCode) {
				dialog.dismiss();
				String errorMsg;
				// A cancel comes from this activity itself, so it ends without an alert.
				if (errorCode == BleScanner.ScanErrorCode.Cancel)
					return;
				switch (errorCode) {
				case FailToOpenBluetooth:
					errorMsg = getString(R.string.fail_to_open_bluetooth);
					// The code is kept so the receiver can retry the same scan once Bluetooth
					// reports it is on.
					lastVIN = qr;
					waitBluetoothOpen();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							log.warn("蓝牙没有开启,申请打开蓝牙");
							Intent enableBtIntent = new Intent(
									BluetoothAdapter.ACTION_REQUEST_ENABLE);
							// The result of this request is not handled here; the retry depends
							// only on the state broadcast.
							startActivityForResult(enableBtIntent, 999);
						}
					});
					return;
				case NoBleSupport:
					errorMsg = getString(R.string.no_ble_supported);
					Tool.toast(errorMsg);
					finish();
					return;
				case Timeout:
					errorMsg = getString(R.string.fail_to_scan_bike);
					break;
				default:
					errorMsg = getString(R.string.unknow_error_with_code)
							+ errorCode;
				}

				ReScan(errorMsg);
			}
		}, qr);

		// Starts the scan with the value 20; the outcome arrives through callback or fail.
		scanner.scan(20);
	}

	private String lastVIN;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_scan;
	}

	private void waitBluetoothOpen() {
		IntentFilter filter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mBluetoothStateReceiver, filter);
	}

	private void ReScan(final String msg) {
		// Scanner and network callbacks can arrive after the activity is destroyed; showing a
		// dialog then is skipped.
		if (isDestroyed()) {
			return;
		}
		// Calls from other threads post themselves to the main thread and run again there, because
		// the dialog must be created on it.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ReScan(msg);
				}
			});
			return;
		}
		new AlertDialog(this, new AlertDialog.IListener() {

			@Override
			public void onDone() {
				// Closing the alert resumes the camera preview after 100 ms.
				restartPreviewAfterDelay(100);
			}
		}, getString(R.string.alert), msg).show();
	}

	private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent
						.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					if (scanner != null)
						scanner.cancel();
					break;
				case BluetoothAdapter.STATE_ON:
					// The receiver unregisters itself first so a later ON broadcast cannot start a
					// second scan.
					context.unregisterReceiver(mBluetoothStateReceiver);
					startScan(lastVIN);
					break;
				}
			}
		}
	};

	public void addNewBike(final String name, final String deviceAddress,
			final String vin) {
		final ProgressDialog dialog = new ProgressDialog(ScanActivity.this,
				getString(R.string.progressing));
		dialog.show();
		JsonHttpResponse handler = new JsonHttpResponse() {

			@Override
			public void onFailure(Throwable throwable, String responseString) {
				Log.i("send", "onFailure");
				dialog.dismiss();
				ReScan(responseString);
			}

			@Override
			public void onSuccess(JSONObject response) {
				Log.i("send", "onSuccess");
				dialog.dismiss();
				// A response without a "bike" object also leads back to the rescan alert.
				if (response.has("bike")) {
					JSONObject obj = response.optJSONObject("bike");
					int bikeServerId = obj.optInt("id");

					DbBike bike = new DbBike();
					bike.setName(obj.optString("name"));
					bike.setVin(vin);
					bike.setDeviceAddress(deviceAddress);
					bike.setServerId(bikeServerId);
					// The bike is linked locally to the signed-in user's server id before saving.
					bike.setUser_id(UserBiz.getCurrentUser().getServer_id());
					bike.save();

					Intent intent = new Intent(ScanActivity.this,
							HomeActivity.class);
					// NEW_TASK with CLEAR_TASK removes the existing activities, so the home screen
					// starts fresh and back does not return to the scanner.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				} else
					ReScan("");
			}
		};
		// The code is sent as both sequence and vin. The handle is kept so that onDestroy and the
		// dialog's cancel can stop the request.
		operationAddingBike = HttpClient.post(this, "bike/add.api", handler, new Par("sequence", vin),
				new Par("vin", vin), new Par("name", name));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from showing.
		return false;
	}
}

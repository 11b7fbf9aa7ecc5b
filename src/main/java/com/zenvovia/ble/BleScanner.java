/*
 * Finds a BLE device whose advertised manufacturer data, with trailing zero bytes removed, equals
 * the ASCII bytes of a given VIN, and reports its MAC address. scan checks the adapter, starts a
 * legacy LE scan and arms a timeout. The first match stops both the scan and the timer and calls
 * callback, while a timeout or cancel stops the scan and calls fail. Addresses that did not match
 * are remembered and skipped for the rest of this object's life.
 */
package com.zenvovia.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class BleScanner {
	private Logger log = Logger.getLogger(BleScanner.class);
	
	public enum ScanErrorCode {
		Timeout, NoBleSupport, FailToOpenBluetooth, Cancel
	}

	public interface IListener {
		void fail(ScanErrorCode error);

		void callback(String mac);
	}

	private BluetoothAdapter mBluetoothAdapter;
	private Handler mHandler;
	/**
	 * Addresses seen without a match; the set is never cleared, so a device rejected once is also
	 * skipped in later scans by the same object.
	 */
	private Set<String> mExcludedDevices = new HashSet<>();
	/**
	 * Held weakly so the scanner does not keep the Context alive; the Context must still be
	 * reachable when scan first runs.
	 */
	private WeakReference<Context> mContextHolder;
	private IListener mListener;
	private byte[] mVin;

	public BleScanner(Context context, IListener listener, String vin) {
		mContextHolder = new WeakReference<>(context);
		mListener = listener;
		try {
			// These ASCII bytes are compared byte for byte with each trimmed advertisement.
			mVin = vin.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mHandler = new Handler();
	}

	public void scan(int seconds) {
		// Nothing starts when startBluetooth fails, because it has already reported the error to
		// the listener.
		if (startBluetooth()) {
			mBluetoothAdapter.startLeScan(callback);
			mHandler.postDelayed(timeoutCallback, seconds * 1000);
		}
	}

	/**
	 * Reports Cancel every time, even when no scan is running.
	 */
	public void cancel() {
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(callback);
		}
		mHandler.removeCallbacks(timeoutCallback);
		mListener.fail(ScanErrorCode.Cancel);
	}

	final Runnable timeoutCallback = new Runnable() {
		@Override
		public void run() {
			mBluetoothAdapter.stopLeScan(callback);
			mListener.fail(ScanErrorCode.Timeout);
		}
	};

	/**
	 * For each scan result, known non-matching addresses are skipped; a device whose record lacks
	 * manufacturer data or whose data differs is added to the excluded set.
	 */
	final BluetoothAdapter.LeScanCallback callback = (BluetoothDevice device, int rssi, byte[] scanRecord) -> {
		if (mExcludedDevices.contains(device.getAddress())) {
			return;
		}

		byte[] rawData = Utils.getManufacturerDataFromScanRecord(scanRecord);
		rawData = trim(rawData);
		if (rawData != null) {
			boolean matches = Arrays.equals(rawData, mVin);
			Log.i("Sanner", "match " + Utils.toHexString(mVin) + " and " + Utils.toHexString(rawData) + "=" + matches);
			if (matches) {
				try {
					log.info(""+new String(mVin,"US-ASCII")+":"+device.getAddress());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				mBluetoothAdapter.stopLeScan(this.callback);
				mHandler.removeCallbacks(timeoutCallback);
				foundIt(device);
				return;
			}
		}

		mExcludedDevices.add(device.getAddress());
	};

	private void foundIt(BluetoothDevice device) {
		mListener.callback(device.getAddress());
	}

	/**
	 * Gets the adapter once and caches it; a missing adapter reports NoBleSupport and a disabled
	 * one reports FailToOpenBluetooth, with no attempt to enable it.
	 */
	private boolean startBluetooth() {
		if (mBluetoothAdapter == null) {
			BluetoothManager bluetoothManager = (BluetoothManager) mContextHolder.get()
					.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}

		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {
				mListener.fail(ScanErrorCode.FailToOpenBluetooth);
				return false;
			}
		} else {
			log.info("");

			mListener.fail(ScanErrorCode.NoBleSupport);
			return false;
		}

		return true;
	}

	/**
	 * Drops trailing zero bytes only; e.g. 41 00 42 00 00 becomes 41 00 42.
	 */
	private byte[] trim(byte[] rawData) {
		if (rawData == null) {
			return rawData;
		}
		int index;
		int trimCount = 0;
		for (index = rawData.length - 1; index >= 0; index--) {
			if (rawData[index] == 0) {
				trimCount++;
			} else {
				break;
			}
		}
		return Arrays.copyOfRange(rawData, 0, rawData.length - trimCount);
	}
}

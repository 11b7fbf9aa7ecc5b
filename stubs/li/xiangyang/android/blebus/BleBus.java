// Stand-in for the unserved li.xiangyang blebus library: the phone's BLE bus. Instead of a GATT
// connection it reaches the simulated device registered under the address (standin.bike.BleAir);
// a device that is not on air (unregistered or switched off) is never connected. Like a real BLE
// stack it answers asynchronously: every listener callback is posted to the main looper.
package li.xiangyang.android.blebus;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import standin.bike.BleAir;
import standin.bike.SimulatedBike;

public class BleBus {
	private final Context mContext;
	private final IBusListener mListener;
	private final ILogger mLogger;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	// 要监听的通道,及当前连接上已打开的
	private final List<BleService> mListening = new ArrayList<BleService>();
	private final List<BleService> mEnabled = new ArrayList<BleService>();
	// 已连接的设备,及等待其出现以便连接的地址
	private final Map<String, SimulatedBike> mConnected = new HashMap<String, SimulatedBike>();
	private final Set<String> mConnecting = new HashSet<String>();
	private boolean mStopped;
	private boolean mBluetoothFailReported;
	private BroadcastReceiver mBluetoothReceiver;

	public BleBus(Context context, IBusListener listener, ILogger logger) {
		mContext = context;
		mListener = listener;
		mLogger = logger;
		BleAir.addCentral(mCentral);
	}

	/**
	 * Enables notifications/indications of the service's characteristic, connecting to its device
	 * first (and whenever it comes back). Returns false when the request is refused: bus stopped,
	 * or Bluetooth off (the listen is then taken up when Bluetooth is turned on).
	 */
	public boolean listen(final BleService service) {
		if (mStopped) {
			return false;
		}
		if (!mListening.contains(service)) {
			mListening.add(service);
		}
		if (!bluetoothOn()) {
			mLogger.warn("蓝牙未开启,无法监听:" + service);
			waitBluetoothOn();
			if (!mBluetoothFailReported) {
				mBluetoothFailReported = true;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.openBluetoothFailed();
					}
				});
			}
			return false;
		}
		mBluetoothFailReported = false;
		String address = service.getDeviceAddress();
		if (mConnected.containsKey(address)) {
			postEnable(service);
		} else {
			connect(address);
		}
		return true;
	}

	public void unlisten(BleService service) {
		mListening.remove(service);
		mEnabled.remove(service);
	}

	/** Writes the service's data to its characteristic; writeOperateResult follows. */
	public void write(final BleService service) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				SimulatedBike bike = mConnected.get(service.getDeviceAddress());
				boolean success = bike != null && bike.write(mCentral, service.getCharacteristicUUID(), service.getWritingData());
				if (!success) {
					mLogger.warn("写失败,设备未连接:" + service);
				}
				mListener.writeOperateResult(service, service.getCharacteristicUUID(), success);
			}
		});
	}

	/** Disconnects everything; no callback is delivered after this. */
	public void stop() {
		mStopped = true;
		mHandler.removeCallbacksAndMessages(null);
		if (mBluetoothReceiver != null) {
			mContext.unregisterReceiver(mBluetoothReceiver);
			mBluetoothReceiver = null;
		}
		BleAir.removeCentral(mCentral);
		for (SimulatedBike bike : mConnected.values()) {
			bike.disconnect(mCentral);
		}
		mConnected.clear();
		mConnecting.clear();
		mListening.clear();
		mEnabled.clear();
	}

	private boolean bluetoothOn() {
		BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
		return adapter != null && adapter.isEnabled();
	}

	private void waitBluetoothOn() {
		if (mBluetoothReceiver != null) {
			return;
		}
		mBluetoothReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) != BluetoothAdapter.STATE_ON || mStopped) {
					return;
				}
				mContext.unregisterReceiver(this);
				mBluetoothReceiver = null;
				mBluetoothFailReported = false;
				mLogger.info("蓝牙已开启");
				for (BleService service : new ArrayList<BleService>(mListening)) {
					if (!mConnected.containsKey(service.getDeviceAddress())) {
						connect(service.getDeviceAddress());
					}
				}
			}
		};
		mContext.registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	private void connect(final String address) {
		if (mConnecting.contains(address)) {
			return;
		}
		mConnecting.add(address);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mConnecting.contains(address)) {
					mListener.deviceConnecting(address);
					tryConnect(address);
				}
			}
		});
	}

	/** The address as this bus's services spell it (devices may spell it in another case). */
	private String local(String address) {
		for (String one : mConnected.keySet()) {
			if (one.equalsIgnoreCase(address)) {
				return one;
			}
		}
		for (String one : mConnecting) {
			if (one.equalsIgnoreCase(address)) {
				return one;
			}
		}
		return address;
	}

	/** Connects when the device is on air; otherwise waits until BleAir announces it. */
	private void tryConnect(String address) {
		if (mStopped || !mConnecting.contains(address)) {
			return;
		}
		SimulatedBike bike = BleAir.find(address);
		if (bike == null || !bike.connect(mCentral)) {
			mLogger.debug("设备不在,等待其出现:" + address);
			return;
		}
		mConnecting.remove(address);
		mConnected.put(address, bike);
		mLogger.info("已连接:" + address);
		mListener.deviceConnected(address);
		for (BleService service : new ArrayList<BleService>(mListening)) {
			if (address.equals(service.getDeviceAddress())) {
				postEnable(service);
			}
		}
	}

	private void postEnable(final BleService service) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListening.contains(service) && !mEnabled.contains(service) && mConnected.containsKey(service.getDeviceAddress())) {
					mEnabled.add(service);
					mListener.listenOperateResult(service, service.getCharacteristicUUID(), true);
				}
			}
		});
	}

	private BleService enabledService(String address, UUID characteristic) {
		for (BleService service : mEnabled) {
			if (address.equals(service.getDeviceAddress()) && characteristic.equals(service.getCharacteristicUUID())) {
				return service;
			}
		}
		return null;
	}

	private final BleAir.Central mCentral = new BleAir.Central() {
		@Override
		public void deviceAppeared(final String deviceAddress) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					tryConnect(local(deviceAddress));
				}
			});
		}

		@Override
		public void deviceDisconnected(final String deviceAddress) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					String address = local(deviceAddress);
					if (mConnected.remove(address) == null) {
						return;
					}
					for (BleService service : new ArrayList<BleService>(mEnabled)) {
						if (address.equals(service.getDeviceAddress())) {
							mEnabled.remove(service);
						}
					}
					mLogger.warn("连接断开:" + address);
					mListener.deviceDisconnected(address);
					// 仍有监听的通道: 设备回来时重连
					for (BleService service : mListening) {
						if (address.equals(service.getDeviceAddress())) {
							connect(address);
							break;
						}
					}
				}
			});
		}

		@Override
		public void valueChanged(final String deviceAddress, final UUID characteristic, byte[] value) {
			final byte[] data = value.clone();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					String address = local(deviceAddress);
					BleService service = mConnected.containsKey(address) ? enabledService(address, characteristic) : null;
					if (service != null) {
						mListener.dataReceived(service, characteristic, data);
					} else {
						mLogger.debug("未监听的通道,丢弃数据:" + characteristic);
					}
				}
			});
		}
	};
}

// Stand-in for the unserved li.xiangyang blebus library: the callbacks a BleBus delivers, always on
// the main looper.
package li.xiangyang.android.blebus;

import java.util.UUID;

public interface IBusListener {
	void deviceConnecting(String deviceAddress);

	void deviceConnected(String deviceAddress);

	void deviceConnectFail(String address);

	void deviceDisconnected(String deviceAddress);

	void deviceRssiRead(String deviceAddress, boolean success, int rssi);

	/** Bluetooth is off (or missing), so the bus could not open it. */
	void openBluetoothFailed();

	/** Notifications/indications of a listened characteristic were enabled (or could not be). */
	void listenOperateResult(BleService service, UUID characteristic, boolean success);

	void readOperateResult(BleService service, UUID characteristic, boolean success);

	void writeOperateResult(BleService service, UUID characteristic, boolean success);

	/** A notification or indication value from a listened characteristic. */
	void dataReceived(BleService service, UUID characteristic, byte[] data);
}

// Stand-in for the unserved li.xiangyang blebus library: one GATT operation (listen to a
// characteristic, or write a value to it) on a device, as handed to BleBus.
package li.xiangyang.android.blebus;

import java.util.UUID;

public class BleService {

	public enum OperateType {
		Indicate, Notify, Write
	}

	private final String deviceAddress;
	private final UUID serviceUUID;
	private final UUID characteristicUUID;
	private final OperateType operateType;
	private final byte[] writingData;
	private final boolean withResponse;
	private int tag;

	/** A listen operation: notifications or indications of the characteristic. */
	public BleService(String deviceAddress, UUID serviceUUID, UUID characteristicUUID, OperateType operateType) {
		this.deviceAddress = deviceAddress;
		this.serviceUUID = serviceUUID;
		this.characteristicUUID = characteristicUUID;
		this.operateType = operateType;
		this.writingData = null;
		this.withResponse = false;
	}

	/** A write operation; withResponse: a write request (acknowledged) rather than a write command. */
	public BleService(String deviceAddress, UUID serviceUUID, UUID characteristicUUID, byte[] writingData, boolean withResponse) {
		this.deviceAddress = deviceAddress;
		this.serviceUUID = serviceUUID;
		this.characteristicUUID = characteristicUUID;
		this.operateType = OperateType.Write;
		this.writingData = writingData;
		this.withResponse = withResponse;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public UUID getServiceUUID() {
		return serviceUUID;
	}

	public UUID getCharacteristicUUID() {
		return characteristicUUID;
	}

	public OperateType getOperateType() {
		return operateType;
	}

	public byte[] getWritingData() {
		return writingData;
	}

	public boolean isWithResponse() {
		return withResponse;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	@Override
	public String toString() {
		return "BleService[" + operateType + " " + deviceAddress + " " + characteristicUUID + (writingData != null ? " " + writingData.length + " bytes" : "") + " tag=" + tag + "]";
	}
}

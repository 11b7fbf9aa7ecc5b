// Stand-in for the radio between the phone and the bike (device side of the BLE stand-in): the
// devices that are on air, by address, and the phone-side BLE buses listening for them.
package standin.bike;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class BleAir {

	/** The phone side of a connection (the BLE bus), as a device sees it. Called on the device's thread. */
	public interface Central {
		/** A device came on air (registered, or switched on) under this address. */
		void deviceAppeared(String address);

		/** The device dropped this central's connection (switched off or unregistered). */
		void deviceDisconnected(String address);

		/** A notification or indication value the device sent on a characteristic. */
		void valueChanged(String address, UUID characteristic, byte[] value);
	}

	private static final Map<String, SimulatedBike> DEVICES = new HashMap<String, SimulatedBike>();
	private static final List<Central> CENTRALS = new ArrayList<Central>();

	private BleAir() {
	}

	static String key(String address) {
		return address == null ? null : address.toUpperCase(Locale.US);
	}

	static synchronized void put(SimulatedBike bike) {
		DEVICES.put(key(bike.getAddress()), bike);
	}

	static synchronized void remove(SimulatedBike bike) {
		if (DEVICES.get(key(bike.getAddress())) == bike) {
			DEVICES.remove(key(bike.getAddress()));
		}
	}

	/** The device registered under this address, or null. */
	public static synchronized SimulatedBike find(String address) {
		return DEVICES.get(key(address));
	}

	public static synchronized void addCentral(Central central) {
		if (!CENTRALS.contains(central)) {
			CENTRALS.add(central);
		}
	}

	public static synchronized void removeCentral(Central central) {
		CENTRALS.remove(central);
	}

	/** Forgets every device and central (between tests: the registry is static). */
	public static synchronized void reset() {
		DEVICES.clear();
		CENTRALS.clear();
	}

	/** Tells every central that a device is on air now. */
	static void announce(String address) {
		List<Central> centrals;
		synchronized (BleAir.class) {
			centrals = new ArrayList<Central>(CENTRALS);
		}
		for (Central central : centrals) {
			central.deviceAppeared(address);
		}
	}
}

/*
 * Runs BleService against a SimulatedBike through the real BleLink and checks what the status and
 * OTA operators make of the bike's packets. setUp signs in a fresh user, builds the service and
 * gives it a listener that records live frames in `live` and the link state in `connected`. It
 * then starts BLE and waits until the link is up and the bike is streaming. Every callback result
 * is appended to `answers`, so the tests assert on both the values and the order in which they
 * arrived. The link tests stop the service and open a BleLink of their own.
 */
package com.renrevex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.renrevex.app.biz.UserBiz;
import com.renrevex.app.module.LoginUser;
import com.renrevex.app.service.BleService;
import com.renrevex.app.service.BleServiceListener;
import com.zenvovia.ble.BleLink;
import com.zenvovia.ble.BleOtaOperator;
import com.zenvovia.ble.BleStatusOperator;
import com.zenvovia.ble.BleStatusOperator.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.bike.SimulatedBike;

/**
 * The operators' packet rules, through BleService (the code that calls them) over the real
 * BleLink to the simulated bike: error codes, live data, firmware versions, and failing queries;
 * and the link's own rules, on a link of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class BlePacketTest {
    private static int users;

    private SimulatedBike bike;
    private BleService service;
    private boolean connected;
    /**
     * Each frame holds the listener's eight values as floats in parameter order, so index 1 is
     * speed and index 6 is status.
     */
    private final List<float[]> live = new ArrayList<>();
    /**
     * Mixes byte arrays, version objects and marker strings such as "failed" and "write failed";
     * the tests compare it as a list, so arrival order matters.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() {
        bike = Host.prepare();
        // A signed-in user, as the app has whenever it runs the service.
        Host.server().addUser("packets" + (++users) + "@example.com", "packets" + users, "secret123");
        UserBiz.deleteCurrentUser();
        // Round-trips the server's sign-in answer through JSON into a LoginUser, so the two types
        // need only matching field names; the old user is deleted first so the new one is current.
        UserBiz.updateDbUser(new Gson().fromJson(new Gson().toJson(Host.server().signIn("packets" + users + "@example.com")), LoginUser.class));
        // create() runs onCreate and get() returns that instance; the test calls it directly
        // rather than binding to it.
        service = Robolectric.buildService(BleService.class).create().get();
        service.setListener(new BleServiceListener() {
            @Override
            public void onInstantDataReceived(long distance, float speed, int calorie, int power, int totalDistance, int gear, int status, int battery) {
                // distance is a long stored as a float, which is exact only up to 16777216; the
                // live-data test therefore checks the trip with a range.
                live.add(new float[] {distance, speed, calorie, power, totalDistance, gear, status, battery});
            }

            @Override
            public void onOpenBluetoothFail() {
            }

            @Override
            public void onDisconnected() {
                connected = false;
            }

            @Override
            public void onConnected() {
                connected = true;
            }

            @Override
            public void startDownloadHistory() {
            }

            @Override
            public void stopDownloadHistory() {
            }
        });
        service.startBle(bike.getAddress());
        // Needs both the listener's onConnected and the bike's live data switched on, so every
        // test starts with frames flowing.
        Host.waitUntil("the link", () -> connected && bike.isLiveDataOn());
        Host.run(500);
    }

    @After
    public void tearDown() {
        service.stopBle();
    }

    @Test
    public void selfTestReportsTheKnownErrorBitsExceptShutdownAndChecksum() {
        // 0x02 abnormal shutdown and 0x0A LIN checksum are not issues; 0x30 is no known code.
        bike.setErrorCodes(0x02, 0x08, 0x0A, 0x26, 0x30, 0x54);
        // Each check takes two callbacks, and both answer into `answers`; the first answer is the
        // error bitmap.
        service.startBikeCheck(callback(), callback());
        Host.waitUntil("the error codes", () -> answers.size() == 2);
        byte[] bitmap = (byte[]) answers.get(0);
        // The bitmap is 11 bytes whatever codes are set; its contents are checked only through
        // parseErrorCode.
        assertEquals(11, bitmap.length);
        // After leaving out 0x02, 0x0A and 0x30, the remaining codes 0x08, 0x26 and 0x54 come back
        // as these three, in ascending code order.
        assertEquals(Arrays.asList(ErrorCode.Watch_LIN_NR_Read_Fail, ErrorCode.Motor_Low_Voltage, ErrorCode.Battery_Current_Protection),
                BleStatusOperator.parseErrorCode(bitmap));
        // A null bitmap gives an empty list, not an exception.
        assertTrue(BleStatusOperator.parseErrorCode(null).isEmpty());
    }

    @Test
    public void liveDataReachesTheServiceListenerAsTheBikeSentIt() {
        bike.setTripDistance(12.345f);
        bike.setCalorie(321);
        bike.setPower(250);
        bike.setTotalDistance(40000);
        bike.setGear(3);
        bike.setStatus(1);
        bike.setBattery(100);
        bike.setSpeed(31.7f);
        // Speed is set last and waited for, so frames sent before the setters ran, which have
        // speed 0, are passed over.
        Host.waitUntil("a riding frame", () -> !live.isEmpty() && live.get(live.size() - 1)[1] > 0);
        float[] data = live.get(live.size() - 1);
        assertTrue("trip in mm: " + data[0], data[0] >= 12345000 && data[0] < 12400000);
        // Indices 1 to 7 must match with zero tolerance; distance at index 0 is left to the range
        // check above.
        assertArrayEquals(new float[] {31.7f, 321, 250, 40000, 3, 1, 100}, Arrays.copyOfRange(data, 1, 8), 0);
        // The single bytes are unsigned.
        bike.setStatus(0x81);
        // 0x81 is 129 unsigned and -127 as a signed byte; either differs from 1, so the wait ends
        // and the assertion tells the two apart.
        Host.waitUntil("the new status", () -> live.get(live.size() - 1)[6] != 1);
        assertEquals(0x81, live.get(live.size() - 1)[6], 0);
    }

    @Test
    public void firmwareVersionsAreReadUnsignedPerModule() {
        // 0x91 and 200 are above 127, so a signed read would show up as negatives in the expected
        // "145" and "200".
        bike.setFirmware(SimulatedBike.MODULE_WATCH, 1, 0x91, 2);
        bike.setFirmware(SimulatedBike.MODULE_BATTERY, 3, 4, 5);
        bike.setFirmware(SimulatedBike.MODULE_MOTOR, 6, 7, 8);
        bike.setFirmware(SimulatedBike.MODULE_MCU, 9, 200, 10);
        service.getSoftwareVersion(new BleOtaOperator.AbstractQueryListener() {
            @Override
            protected void gotVersion(BleOtaOperator.OTAVersion version) {
                answers.add(version);
            }

            @Override
            public void fail() {
                answers.add("fail");
            }
        });
        Host.waitUntil("the versions", () -> !answers.isEmpty());
        // The string runs watch, battery, motor, MCU, each as hardware, software, EEPROM, which is
        // the order the versions() helper uses.
        assertEquals("1 145 2 3 4 5 6 7 8 9 200 10", versions((BleOtaOperator.OTAVersion) answers.get(0)));
        // A 16-byte answer has a fourth byte per module.
        BleOtaOperator.OTAVersion wide = BleOtaOperator.parseVersion(new byte[] {1, 2, 3, 0, 4, 5, 6, 0, 7, 8, 9, 0, 10, 11, 12, 0});
        assertEquals("1 2 3 4 5 6 7 8 9 10 11 12", versions(wide));
    }

    @Test
    public void queriesFailWhenTheBikeIsGone() {
        bike.powerOff();
        // Powering the bike off drops the link; the queries below are started only after
        // onDisconnected has cleared `connected`.
        Host.waitUntil("the disconnection", () -> !connected);
        service.startBikeCheck(callback(), callback());
        service.getSoftwareVersion(new BleOtaOperator.AbstractQueryListener() {
            @Override
            protected void gotVersion(BleOtaOperator.OTAVersion version) {
                answers.add(version);
            }

            @Override
            public void fail() {
                answers.add("version failed");
            }
        });
        Host.waitUntil("the failures", () -> answers.size() == 3);
        // The version failure is expected first, even though the check was started before it; then
        // come the check's two callbacks.
        assertEquals(Arrays.asList("version failed", "failed", "failed"), answers);
    }

    @Test
    public void aSelfTestWhileOneRunsFailsAloneAndTheFirstGetsItsAnswers() {
        service.startBikeCheck(callback(), callback());
        // The second check starts while the first is still running; both its callbacks fail before
        // the first check delivers its two bitmaps.
        service.startBikeCheck(callback(), callback());
        Host.waitUntil("four answers", () -> answers.size() == 4);
        assertEquals(Arrays.asList("failed", "failed"), answers.subList(0, 2));
        assertTrue(answers.get(2) instanceof byte[] && answers.get(3) instanceof byte[]);
    }

    @Test
    public void aClosedLinkRefusesWritesAtOnce() {
        BleLink link = openLink();
        link.close();
        assertFalse(link.isReady());
        // The answer is asserted without any looper run, so a closed link must call
        // response(false) synchronously.
        link.write(new byte[] {0}, written());
        assertEquals(Arrays.asList("write failed"), answers);
    }

    @Test
    public void writesAreAcknowledgedAfterTheSequenceNumberWraps() {
        BleLink link = openLink();
        // Packet 1 fails: the bike goes off in the middle of it.
        link.write(new byte[] {0}, written());
        bike.powerOff();
        bike.powerOn();
        Host.waitUntil("the failed write", () -> !answers.isEmpty());
        Host.waitUntil("the link", link::isReady);
        // INFO level keeps the 65536 writes below from logging at a finer level; setting null
        // afterwards makes the logger inherit its parent's level again.
        Logger.getLogger(BleLink.class).setLevel(Level.INFO);
        // i runs from 2 to 65537, so it covers 32768 and then 65536 and 65537, where the number
        // passes 0xffff and wraps back to packet 1's number.
        for (int i = 2; i <= 0x10001; i++) {
            // Only three writes carry a callback, so `answers` reaches exactly 4: the earlier
            // failure plus three "written".
            link.write(new byte[] {0}, i == 32768 || i > 0xffff ? written() : null);
            // Idling after each write lets the main looper deliver queued work before the next
            // write is queued.
            shadowOf(Looper.getMainLooper()).idle();
        }
        Logger.getLogger(BleLink.class).setLevel(null);
        Host.waitUntil("the answers", () -> answers.size() == 4);
        // 32768 is past a signed short; 0x10001 is packet 1's number again.
        assertEquals(Arrays.asList("write failed", "written", "written", "written"), answers);
        link.close();
    }

    /** A link of its own to the bike, which the service's link gives up. */
    private BleLink openLink() {
        service.stopBle();
        // The receiver ignores every event; openLink polls isReady instead.
        BleLink link = new BleLink(RuntimeEnvironment.getApplication(), new BleLink.IReceiver() {
            public void receive(byte[] data) {}
            public void connected() {}
            public void openBluetoothFailed() {}
            public void disconnected() {}
            public void ready(boolean readyToWrite, String errorMsg) {}
        });
        link.open(bike.getAddress());
        Host.waitUntil("the link", link::isReady);
        return link;
    }

    private BleLink.IWriteResponse written() {
        return new BleLink.IWriteResponse() {
            public void progress(int doneBytes, int totalBytes) {}
            public void response(boolean success) {
                answers.add(success ? "written" : "write failed");
            }
        };
    }

    /**
     * success records the returned bytes and fail records "failed", so one check contributes two
     * entries.
     */
    private BleStatusOperator.QueryCallback callback() {
        return new BleStatusOperator.QueryCallback() {
            @Override
            public void success(byte[] info) {
                answers.add(info);
            }

            @Override
            public void fail() {
                answers.add("failed");
            }
        };
    }

    /**
     * Joins the twelve fields with spaces, module by module, each as hardware, software, EEPROM.
     */
    private static String versions(BleOtaOperator.OTAVersion v) {
        return v.getWatchHardware() + " " + v.getWatchSofeware() + " " + v.getWatchEeprom() + " " + v.getBmsHardware() + " "
                + v.getBmsSofeware() + " " + v.getBmsEeprom() + " " + v.getMcHardware() + " " + v.getMcSoftware() + " "
                + v.getMcEeprom() + " " + v.getMcuHardware() + " " + v.getMcuSoftware() + " " + v.getMcuEeprom();
    }
}

/*
 * Tests for adding a bike to an empty garage, run in Robolectric against the Host helpers and
 * SimulatedBike bikes. A bike can be added by a QR code read from a camera frame, or by picking it
 * from the Bluetooth list. Each test creates its own server account in setUp, then either walks
 * the real screens from the splash or stores a signed-in user directly. It then feeds QR bitmaps
 * or advertisements and advances the main looper's clock. assertBikeAdded checks the same result
 * in three places: the started activity, the local LitePal table and the server's record.
 */
package com.renrevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renrevex.app.activity.BleScanActivity;
import com.renrevex.app.activity.DisclaimerActivity;
import com.renrevex.app.activity.EmptyGarageActivity;
import com.renrevex.app.activity.FlashActivity;
import com.renrevex.app.activity.HomeActivity;
import com.renrevex.app.activity.LoginActivity;
import com.renrevex.app.activity.ScanActivity;
import com.renrevex.app.biz.BikeBiz;
import com.renrevex.app.biz.UserBiz;
import com.renrevex.app.module.LoginUser;
import com.renrevex.app.module.db.DbBike;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowToast;

import standin.bike.SimulatedBike;

/**
 * Adding a bike from the empty garage: by its QR code (ScanActivity, then BleScanner finds the
 * bike by that code) or from the Bluetooth list (BleScanActivity).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddBikeTest {
    /**
     * The password given to every account this class creates; scanFromTheStart types it on the
     * login screen.
     */
    private static final String PASSWORD = "secret1";
    /** The dialogs' buttons (the framework's ok and cancel). */
    private static final String OK = "OK", CANCEL = "Cancel";
    /**
     * Static, so it keeps counting across the tests in one run and every test gets a new email and
     * user name.
     */
    private static int users;
    private String email;

    @Before
    public void setUp() {
        // Must come first: the steps below use Host.server() and the database that this call sets
        // up.
        Host.prepare();
        // View animations run as the phone draws frames (see frames()): the list's scan lasts as
        // long as its scan mark turns.
        ShadowView.setUseRealViewAnimations(true);
        // The cached user outlives the test's fresh database.
        UserBiz.deleteCurrentUser();
        // Cleared for the same reason as the user, so a bike stored by an earlier test cannot make
        // the garage look full.
        BikeBiz.deleteCurrentBike();
        // A new account each test: the server outlives the test, and a VIN stays bound to its user.
        email = "addbike.rider" + (++users) + "@example.com";
        // The user name also carries the counter, e.g. the third test gets "addbike3".
        Host.server().addUser(email, "addbike" + users, PASSWORD);
    }

    @After
    public void tearDown() {
        // Runs before the animation flag is reset, so screens still open are closed with the same
        // settings they ran under.
        Host.closeAll();
        // The flag is static, so it is put back here; otherwise it would carry over into every
        // later test class.
        ShadowView.setUseRealViewAnimations(false);
    }

    // ------------------------------------------------------------------ the jobs, from the start

    @Test
    public void newUserAddsBikeByItsQrCode() throws Exception {
        // Ends on the scan screen with a user who is logged in and has no bike.
        ScanActivity scan = scanFromTheStart();
        shot(scan.getWindow().getDecorView(), "addbike-1-scan");
        // The VIN matches the QR code's path, so the search started by the code can match this
        // bike.
        SimulatedBike bike = new SimulatedBike("C4:4F:33:5A:10:01", "AB123/12345678").register();

        // The test reads true as "frame taken"; false, as at the alert below, means scanning is
        // paused.
        assertTrue(scan.onCameraFrame(qr("http://qrtag.example/AB123/12345678")));
        // The binding dialog opens as soon as the code is read, before any bike has advertised.
        assertTrue(texts(Host.dialog()).contains(scan.getString(R.string.vehicle_binding)));
        Host.advertise(bike);

        // The bike is stored under the VIN taken from the code and the address the advertisement
        // came from.
        assertBikeAdded(scan, "AB123/12345678", bike.getAddress());
    }

    @Test
    public void newUserPicksBikeFromTheBluetoothList() throws Exception {
        // The same login path as the QR test, then the scan screen's manual search button.
        ScanActivity scan = scanFromTheStart();
        Host.click(scan.getWindow().getDecorView(), scan.getString(R.string.manual_search));
        BleScanActivity list = Host.next(scan, BleScanActivity.class);
        SimulatedBike one = new SimulatedBike("C4:4F:33:5A:10:02", "ZZB0EB17AH0001002").register();
        SimulatedBike two = new SimulatedBike("C4:4F:33:5A:10:03", "ZZB0EB17AH0001003").register();
        // 500 ms is ten 50 ms frames, so the list's scan mark has started turning, and with it the
        // scan, before anything advertises.
        frames(list, 500);
        Host.advertise(one);
        Host.advertise(two);
        // A second advertisement from the same bike must not add a second row.
        Host.advertise(one);
        frames(list, 500);
        String name = list.getString(R.string.bike_default_name);
        // Each row shows the default name and then the VIN, and rows appear in the order the bikes
        // were first seen.
        assertEquals(Arrays.asList(name, one.getVin(), name, two.getVin()), rows(list));
        shot(list.getWindow().getDecorView(), "addbike-2-list");

        // Rescan (a tap on the turning scan mark) starts over with an empty list.
        list.findViewById(R.id.scaning).performClick();
        frames(list, 500);
        assertEquals(Collections.emptyList(), rows(list));
        Host.advertise(two);
        frames(list, 500);
        assertEquals(Arrays.asList(name, two.getVin()), rows(list));

        ListView listView = list.findViewById(R.id.listView);
        // After the rescan, row 0 is the only row, so this picks the second bike.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        assertBikeAdded(list, two.getVin(), two.getAddress());
    }

    // ------------------------------------------------------------------ QR codes

    @Test
    public void theThreeCodeFormatsNameTheBikeAndOtherCodesAreRefused() throws Exception {
        // Skips the screens: a user stored straight from the server's answer is enough to open
        // ScanActivity.
        signIn();
        // Each pair is the scanned text and the VIN the stored bike must carry. In the third pair
        // the two differ, so the code is not stored as it was read.
        String[][] codes = {{"http://qrtag.example/AB124/12345678", "AB124/12345678"},
                {"XY9/87654321", "XY9/87654321"}, {"5/12345678", "13235/12345678"}};
        // One user, so the bikes added in each round pile up in the table; only the newest is
        // checked.
        for (int i = 0; i < codes.length; i++) {
            ScanActivity scan = Host.start(ScanActivity.class);
            // The refused codes are tried only in the first round, each alert closed before the
            // next code.
            if (i == 0) {
                for (String wrong : new String[] {"http://qrtag.example/AB124/12345", "AB/12345678", "55/12345678"}) {
                    assertTrue(scan.onCameraFrame(qr(wrong)));
                    assertEquals(Arrays.asList(scan.getString(R.string.alert), scan.getString(R.string.wrong_qrcode_format), OK),
                            texts(Host.dialog()));
                    // Scanning pauses until the alert is closed.
                    assertFalse(scan.onCameraFrame(qr(codes[i][0])));
                    if (wrong.startsWith("AB/")) shot(Host.dialog().getWindow().getDecorView(), "addbike-3-wrong-format");
                    Host.click(Host.dialog().getWindow().getDecorView(), OK);
                    // Gives the closed alert time to leave before the next frame is offered.
                    idle(200);
                }
            }
            // The round index makes each bike's address different.
            SimulatedBike bike = new SimulatedBike("C4:4F:33:5A:20:0" + i, codes[i][1]).register();
            assertTrue(scan.onCameraFrame(qr(codes[i][0])));
            // This bike differs from the third code's VIN only in its last digit and advertises
            // first. The search must therefore compare the whole VIN and not take the first bike
            // it hears.
            Host.advertise(new SimulatedBike("C4:4F:33:5A:20:09", "13235/12345679"));
            Host.advertise(bike);
            Host.waitUntil("the bike added", scan::isFinishing);
            List<DbBike> bikes = DataSupport.findAll(DbBike.class);
            // The last row is the bike this round added.
            assertEquals(codes[i][1], bikes.get(bikes.size() - 1).getVin());
        }
    }

    @Test
    public void aSearchThatFindsNothingInTwentySecondsAsksToRetryAndACancelledOneEndsSilently() throws Exception {
        signIn();
        ScanActivity scan = Host.start(ScanActivity.class);
        assertTrue(scan.onCameraFrame(qr("XY8/87654321")));
        // Cancelling the binding dialog must stop the BLE scan at once and close the dialog.
        Host.click(Host.dialog().getWindow().getDecorView(), CANCEL);
        assertTrue(scanCallbacks().isEmpty());
        assertFalse(Host.dialog().isShowing());
        // Waits a little more than a second before reading the next code.
        idle(1100);

        assertTrue(scan.onCameraFrame(qr("XY8/87654321")));
        // Its VIN differs by one digit, so nothing matches and the search runs its full length.
        Host.advertise(new SimulatedBike("C4:4F:33:5A:30:01", "XY8/87654322"));
        // At 19 s the search is still running and the binding dialog still shows.
        idle(19000);
        assertTrue(texts(Host.dialog()).contains(scan.getString(R.string.vehicle_binding)));
        // At 20.1 s the search has given up: the dialog is replaced by the failure alert, and the
        // scan is stopped.
        idle(1100);
        assertEquals(Arrays.asList(scan.getString(R.string.alert), scan.getString(R.string.fail_to_scan_bike), OK),
                texts(Host.dialog()));
        shot(Host.dialog().getWindow().getDecorView(), "addbike-4-not-found");
        assertTrue(scanCallbacks().isEmpty());
        Host.click(Host.dialog().getWindow().getDecorView(), OK);
        idle(200);
        // After the alert is closed, frames are taken again and the screen stays open.
        assertTrue(scan.onCameraFrame(qr("XY8/87654321")));
        assertFalse(scan.isFinishing());
    }

    @Test
    public void withBluetoothOffTheScanAsksToTurnItOnAndSearchesOnceItIsOn() throws Exception {
        signIn();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow adapter now reports Bluetooth as disabled to the app.
        shadowOf(adapter).setEnabled(false);
        ScanActivity scan = Host.start(ScanActivity.class);
        SimulatedBike bike = new SimulatedBike("C4:4F:33:5A:40:01", "XY7/87654321").register();
        assertTrue(scan.onCameraFrame(qr("XY7/87654321")));
        // Lets the work posted by the frame run, so the enable request has been started.
        idle(10);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(scan).getNextStartedActivityForResult().intent.getAction());
        // No search starts while Bluetooth is off.
        assertTrue(scanCallbacks().isEmpty());

        // The host's part: the user lets Bluetooth on, the system tells so.
        shadowOf(adapter).setEnabled(true);
        // The search begins only after this state broadcast, not when the adapter is enabled.
        scan.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(10);
        Host.advertise(bike);
        assertBikeAdded(scan, bike.getVin(), bike.getAddress());
    }

    @Test
    public void withoutBluetoothLeTheScanSaysSoAndCloses() throws Exception {
        signIn();
        // The shadow now reports no Bluetooth support, so the frame leads to a toast and the
        // screen closes instead of a search.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ScanActivity scan = Host.start(ScanActivity.class);
        assertTrue(scan.onCameraFrame(qr("XY6/87654321")));
        assertEquals(scan.getString(R.string.no_ble_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void aBikeBoundToAnotherUserIsRefusedWithTheServersReason() throws Exception {
        signIn();
        // The email gets a prefix, so the second account never clashes with this test's own.
        Host.server().addUser("other." + email, "other" + users, PASSWORD);
        SimulatedBike bike = new SimulatedBike("C4:4F:33:5A:50:01", "XY5/87654321").register();
        // The VIN is now bound to the other account on the server.
        Host.server().addBike("other." + email, bike.getVin(), "theirs");

        ScanActivity scan = Host.start(ScanActivity.class);
        assertTrue(scan.onCameraFrame(qr("XY5/87654321")));
        Host.advertise(bike);
        // The dialog text is the server's own refusal message, not a string from the app's
        // resources.
        Host.waitUntil("the refusal", () -> texts(Host.dialog()).contains("该车辆已被其他用户绑定"));
        Host.click(Host.dialog().getWindow().getDecorView(), OK);
        idle(200);
        // Scanning goes on after the refusal alert is closed.
        assertTrue(scan.onCameraFrame(qr("XY5/87654321")));

        // The same refusal through the list: it shows as a toast, the list stays open, and nothing
        // is stored locally.
        BleScanActivity list = Host.start(BleScanActivity.class);
        Host.advertise(bike);
        idle(100);
        ListView listView = list.findViewById(R.id.listView);
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        Host.waitUntil("the refusal", () -> "该车辆已被其他用户绑定".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(list.isFinishing());
        assertTrue(DataSupport.findAll(DbBike.class).isEmpty());
    }

    // ------------------------------------------------------------------ the Bluetooth list

    @Test
    public void theListSearchesAsLongAsItsMarkTurnsThenOffersToSearchAgain() throws Exception {
        signIn();
        BleScanActivity list = Host.start(BleScanActivity.class);
        // The view that replaces the list when a search finds nothing.
        View scanFail = list.findViewById(R.id.viewScanFail);
        // Taken together with the 4 s below, this puts the end of one search between 31 and 35
        // seconds of the mark turning.
        frames(list, 31000);
        assertEquals(View.INVISIBLE, scanFail.getVisibility());
        // Exactly one LE scan callback is registered while the search runs.
        assertEquals(1, scanCallbacks().size());
        frames(list, 4000);
        assertEquals(View.VISIBLE, scanFail.getVisibility());
        assertTrue(scanCallbacks().isEmpty());
        shot(list.getWindow().getDecorView(), "addbike-5-list-not-found");

        // Tapping the failure view's "scan again" text hides it and starts a new search.
        Host.click(scanFail, list.getString(R.string.scan_again));
        assertEquals(View.INVISIBLE, scanFail.getVisibility());
        SimulatedBike bike = new SimulatedBike("C4:4F:33:5A:60:01", "ZZB0EB17AH0006001").register();
        Host.advertise(bike);
        // Runs past the same length again. Because a bike was found this time, the scan stops with
        // the failure view still hidden.
        frames(list, 33000);
        assertEquals(Arrays.asList(list.getString(R.string.bike_default_name), bike.getVin()), rows(list));
        assertEquals(View.INVISIBLE, scanFail.getVisibility());
        assertTrue(scanCallbacks().isEmpty());
    }

    @Test
    public void theListAsksForBluetoothWhenItIsOff() {
        signIn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Host.start(BleScanActivity.class);
        // Opening the list with Bluetooth off only shows a toast. No enable request is checked
        // here and no scan starts.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.keep_your_bluetooth_open), ShadowToast.getTextOfLatestToast());
        assertTrue(scanCallbacks().isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    /** A new user from the splash: disclaimer, login, the empty garage, its add button. */
    private ScanActivity scanFromTheStart() throws Exception {
        // The splash starts the disclaimer for a result. The test builds that activity from the
        // same intent and hands back RESULT_OK itself.
        FlashActivity flash = Host.start(FlashActivity.class);
        Intent asked = shadowOf(flash).getNextStartedActivityForResult().intent;
        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, asked).setup().get();
        disclaimer.findViewById(R.id.btn_accept).performClick();
        shadowOf(flash).receiveResult(asked, Activity.RESULT_OK, null);
        // The splash finishes only after the disclaimer's result arrives.
        Host.waitUntil("the splash to go on", flash::isFinishing);
        LoginActivity login = Host.next(flash, LoginActivity.class);
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        // Logs in with this test's own account, which has no bike, so the login leads to the empty
        // garage.
        login.findViewById(R.id.tv_login).performClick();
        Host.waitUntil("the login", login::isFinishing);
        EmptyGarageActivity garage = Host.next(login, EmptyGarageActivity.class);
        shot(garage.getWindow().getDecorView(), "addbike-0-empty-garage");
        garage.findViewById(R.id.btn_add_bike).performClick();
        return Host.next(garage, ScanActivity.class);
    }

    private void signIn() {
        // The server's sign-in answer is turned into JSON with fastjson and read back with Gson
        // into LoginUser. That mirrors what the login would store, without the screens.
        Map<String, Object> answer = Host.server().signIn(email);
        UserBiz.updateDbUser(new Gson().fromJson(JSON.toJSONString(answer), LoginUser.class));
    }

    /**
     * Checks three places agree on the new bike. The screen finishes into HomeActivity, and the
     * local table holds exactly one bike with this VIN, address and current user id. The server
     * holds exactly one bike for the user, with the same VIN and an id equal to the local
     * serverId.
     */
    private void assertBikeAdded(Activity from, String vin, String address) {
        Host.waitUntil("the bike added", from::isFinishing);
        Intent home = shadowOf(from).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        List<DbBike> bikes = DataSupport.findAll(DbBike.class);
        assertEquals(1, bikes.size());
        assertEquals(vin, bikes.get(0).getVin());
        assertEquals(address, bikes.get(0).getDeviceAddress());
        assertEquals(UserBiz.getCurrentUserId(), bikes.get(0).getUser_id());
        List<?> onServer = (List<?>) Host.server().user(email).get("bikes");
        assertEquals(1, onServer.size());
        assertEquals(vin, ((Map<?, ?>) onServer.get(0)).get("vin"));
        assertEquals(((Map<?, ?>) onServer.get(0)).get("id"), bikes.get(0).getServerId());
    }

    private static List<String> rows(BleScanActivity list) {
        ListView listView = list.findViewById(R.id.listView);
        List<String> texts = new ArrayList<>();
        // getChildCount counts only the rows laid out on screen, and each row adds all of its
        // texts in view order.
        for (int i = 0; i < listView.getChildCount(); i++) texts.addAll(Host.texts(listView.getChildAt(i)));
        return texts;
    }

    private static List<String> texts(Dialog dialog) {
        // A missing or hidden dialog counts as no text, so contains() checks are simply false.
        return dialog != null && dialog.isShowing() ? Host.texts(dialog.getWindow().getDecorView()) : Collections.emptyList();
    }

    private static java.util.Set<BluetoothAdapter.LeScanCallback> scanCallbacks() {
        // The LE scan callbacks registered with the shadow adapter; an empty set means no scan is
        // running.
        return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks();
    }

    /**
     * The frames a phone draws meanwhile (20 a second): the turning scan mark's animation follows
     * the clock. Robolectric draws no frames, and its own animation runner loses time on repeats.
     */
    private static void frames(BleScanActivity list, long millis) {
        // The view id is spelled "scaning" in the layout.
        View mark = list.findViewById(R.id.scaning);
        Transformation transformation = new Transformation();
        // The clock is advanced by idle() inside the loop. For example, 500 ms makes ten 50 ms
        // steps, and steps still happen while no animation is set.
        for (long end = SystemClock.uptimeMillis() + millis; SystemClock.uptimeMillis() < end; ) {
            idle(50);
            Animation animation = mark.getAnimation();
            if (animation == null) continue;
            // Sizes the animation against the mark and its parent once, before its first step.
            if (!animation.isInitialized())
                animation.initialize(mark.getWidth(), mark.getHeight(), ((View) mark.getParent()).getWidth(),
                        ((View) mark.getParent()).getHeight());
            // getTransformation returns false once the animation has ended. The animation is then
            // removed, so later steps skip the mark until a new animation is set on it.
            if (!animation.getTransformation(SystemClock.uptimeMillis(), transformation)) mark.clearAnimation();
        }
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by this much and runs every task that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void shot(View root, String name) throws Exception {
        // Prints the screenshot's file name and the screen's texts, prefixed with "==".
        System.out.println("== " + Host.screenshot(root, name) + " " + Host.texts(root));
    }

    /** A camera frame showing this text as a QR code. */
    private static Bitmap qr(String text) throws Exception {
        // A 300 by 300 matrix of QR modules for the text.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        int[] pixels = new int[300 * 300];
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++) pixels[y * 300 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        return Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888);
    }
}

/*
 * End-to-end tests of the home, watch, garage and bike-info screens, with a logged-in user whose
 * bike is connected. Each test makes a new account with the default bike bound on the server. It
 * goes from the splash through login and binds the real BleService, then lets the SimulatedBike
 * advertise and waits on the screens. next() and close() play the system's part: they keep every
 * controller and the activity below it, pause that activity on start and resume it on close. This
 * keeps the lifecycle order the screens' subscriptions depend on. Private fields of the watch's
 * dial are read by reflection, so the numbers it draws can be checked as text.
 */
package com.renrevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renrevex.app.activity.APPSettingActivity;
import com.renrevex.app.activity.BikeInfoActivity;
import com.renrevex.app.activity.CheckResultActivity;
import com.renrevex.app.activity.DisclaimerActivity;
import com.renrevex.app.activity.EmptyGarageActivity;
import com.renrevex.app.activity.FlashActivity;
import com.renrevex.app.activity.GarageActivity;
import com.renrevex.app.activity.HomeActivity;
import com.renrevex.app.activity.LoginActivity;
import com.renrevex.app.activity.MainActivity;
import com.renrevex.app.biz.BikeBiz;
import com.renrevex.app.present.MainPresent;
import com.renrevex.app.rxjava.Events;
import com.renrevex.app.service.BleService;
import com.renrevex.app.utils.RidingState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.bike.SimulatedBike;

/**
 * The bike jobs (home, watch, garage, bike info) from the app's start: a new user logs in, the
 * bike advertises, and the real BleService, BleLink and operators talk to the simulated bike.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BikeTest {
    /**
     * The password given to each account this class creates; startAsNewUser types it on the login
     * screen.
     */
    private static final String PASSWORD = "secret123";
    /**
     * Static, so every test in the run gets a new email.
     */
    private static int users;

    /**
     * In order of starting; tearDown destroys them in reverse, newest first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Maps each started activity to the one that started it, so close() knows which to resume.
     */
    private final Map<Activity, Activity> parents = new java.util.HashMap<>();
    private SimulatedBike bike;
    private BleService service;
    private String email;

    @Before
    public void setUp() {
        bike = Host.prepare();
        email = "bike.rider" + (++users) + "@example.com";
        Host.server().addUser(email, "rider" + users, PASSWORD);
        Host.server().addBike(email, SimulatedBike.DEFAULT_VIN, "Blue");
        // A static flag that the watch-opening wait reads. It is reset so a watch left open by an
        // earlier test cannot end that wait early.
        MainActivity.showing = false;
    }

    @After
    public void tearDown() {
        // The system's part: what is left open is destroyed, so no subscription outlives the test.
        for (int i = opened.size() - 1; i >= 0; i--) close(opened.get(i).get());
    }

    @Test
    public void homeFindsTheBikeByItsVinConnectsAndShowsWhatTheBikeReports() throws Exception {
        Calendar now = Calendar.getInstance();
        // Today's record: 3.96 km, 120 kcal and 1800 for the last value. Home shows the distance
        // as "3.9 km", cut to one decimal rather than rounded to 4.0.
        bike.addDailyStatistics(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), 3.96f, 120, 1800);
        bike.setBattery(64);
        bike.setErrorCodes(0x20, 0x41);
        HomeActivity home = startAsNewUser();
        View root = home.getWindow().getDecorView();
        assertEquals(home.getString(R.string.connecting), text(home, R.id.txtProgress));
        assertFalse(bike.isConnected());

        // Another bike on the air is not this user's.
        Host.advertise(new SimulatedBike("C4:4F:33:5A:00:02", "ZZB0EB17AH0000099").register());
        // Runs 200 ms, long enough for the other bike's advertisement to be handled; the current
        // bike still has no address afterwards.
        Host.run(200);
        assertNull(BikeBiz.getCurrentBike().getDeviceAddress());
        Host.advertise(bike);
        Set<String> progress = new LinkedHashSet<>();
        // Records each progress text seen while the panel shows. The wait ends when the bike has
        // no records left to sync and the error panel shows.
        Host.waitUntil("the sync and the self-test", () -> {
            if (visible(home, R.id.rlProgress)) progress.add(text(home, R.id.txtProgress));
            return bike.getStatisticsCount() == 0 && visible(home, R.id.rlBikeError);
        });
        assertEquals(SimulatedBike.DEFAULT_ADDRESS, BikeBiz.getCurrentBike().getDeviceAddress());
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> p.startsWith(home.getString(R.string.uploading_cloud))));
        Host.run(1000);
        // Both error codes set above are reported, so the count is 2.
        assertEquals(String.format(home.getString(R.string.issues_found), 2), text(home, R.id.txtBikeError));
        List<String> texts = Host.texts(root);
        assertTrue(texts.toString(), texts.contains("3.9 km") && texts.contains("120 kcal") && texts.contains("64 %"));
        Host.screenshot(root, "bike-home");

        // The bike goes away and comes back: connecting, then connected again.
        bike.powerOff();
        // Losing the bike brings back the progress panel with the "connecting" text.
        Host.waitUntil("connecting again", () -> visible(home, R.id.rlProgress)
                && text(home, R.id.txtProgress).equals(home.getString(R.string.connecting)));
        bike.powerOn();
        // The reconnection is done once live data is on again and the panel is hidden.
        Host.waitUntil("the reconnection", () -> bike.isLiveDataOn() && !visible(home, R.id.rlProgress));

        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back press only shows the toast; the second finishes home.
        assertEquals(home.getString(R.string.click_twice_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
        close(home);
        // Destroying home is what lets the link to the bike close.
        Host.waitUntil("the link to close", () -> !bike.isConnected());
    }

    @Test
    public void watchOpensWhenTheBikeMovesShowsItsLiveDataAndCloses() throws Exception {
        HomeActivity home = connectedHome();
        bike.setGear(2);
        bike.setBattery(80);
        bike.setCalorie(42);
        bike.setTripDistance(2.5f);
        bike.setSpeed(25.5f);
        MainActivity watch = watchOpenedBy(home);
        // The dial reads speed with its unit, battery, then calories padded to three digits (42
        // becomes "042"). The trip distance uses the same "%.1f km" format as the screen.
        waitUntil("the live data", () -> dial(watch).equals("25.5 km/h 80% 042")
                && texts(watch).contains(String.format("%.1f km", bike.getTripDistance())), () -> dial(watch) + texts(watch));
        assertTrue(texts(watch).contains("1250 km"));
        // Gear 2 shows its own view and hides the gear-1 view.
        assertEquals(View.VISIBLE, watch.findViewById(R.id.tv_gear2).getVisibility());
        assertEquals(View.GONE, watch.findViewById(R.id.tv_gear1).getVisibility());
        Host.screenshot(watch.getWindow().getDecorView(), "bike-watch");
        // the dial leaves the canvas as it found it
        Canvas canvas = new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888));
        ((View) field(watch, "mSportDialPlate")).draw(canvas);
        // A fresh canvas has a save count of 1, so any save the dial's draw makes must be
        // restored.
        assertEquals(1, canvas.getSaveCount());

        // Stopping closes it in auto mode; moving again opens it again.
        bike.setSpeed(0);
        // The watch was opened by the bike moving, so speed 0 closes it by itself.
        Host.waitUntil("the watch to close by itself", watch::isFinishing);
        close(watch);
        bike.setSpeed(12);
        MainActivity again = watchOpenedBy(home);
        again.findViewById(R.id.btnHideWatch).performClick();
        assertTrue(again.isFinishing());
        close(again);
        // The hide button turns off the static auto mode, so moving no longer opens the watch.
        assertFalse(HomeActivity.autoWatch);

        // Closed by hand: opened by hand only, closed by back or by a downward fling.
        home.findViewById(R.id.btnShowWatch).performClick();
        MainActivity byHand = next(home, MainActivity.class);
        byHand.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(byHand.isFinishing());
        close(byHand);
        home.findViewById(R.id.btnShowWatch).performClick();
        MainActivity flung = next(home, MainActivity.class);
        // A fling downward from y 300 to 700 over 40 ms.
        fling(flung, 300, 700);
        assertTrue(flung.isFinishing());
    }

    @Test
    public void watchAndHomeShowMilesOnceTheUserChoosesThem() throws Exception {
        bike.setTotalDistance(1000);
        HomeActivity home = connectedHome();
        home.findViewById(R.id.iv_more).performClick();
        APPSettingActivity settings = next(home, APPSettingActivity.class);
        settings.findViewById(R.id.rl_unit_switch).performClick();
        // Choosing imperial in the dialog is stored on the current user as "mile"; the wait below
        // reads the field under its own name.
        Host.click(Host.dialog().getWindow().getDecorView(), settings.getString(R.string.imperial));
        Host.waitUntil("the unit to be saved", () -> "mile".equals(com.renrevex.app.biz.UserBiz.getCurrentUser().getUint_distance()));
        close(settings);
        // Home reads "0.0 mi" for today before any new record is synced.
        Host.waitUntil("home in miles", () -> texts(home).contains("0.0 mi"));
        // today's distance synced after the switch: 10 km = 6.2 mi
        Calendar now = Calendar.getInstance();
        bike.addDailyStatistics(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), 10f, 300, 1800);
        bike.powerOff();
        // Turning the bike off and on again reconnects it, and the reconnection syncs the new
        // record.
        bike.powerOn();
        waitUntil("today's distance in miles", () -> texts(home).contains("6.2 mi") && !RidingState.isDownloadingStatistics(), () -> texts(home));

        bike.setTripDistance(9.9f);
        bike.setSpeed(25.5f);
        MainActivity watch = watchOpenedBy(home);
        // 25.5 km/h = 15.8 mi/h; 1000 km = 621 mi; 9.9 km (and the first seconds of the ride) = 6.2 mi
        waitUntil("the live data in miles", () -> dial(watch).startsWith("15.8 mi/h")
                && texts(watch).containsAll(java.util.Arrays.asList("621 mi", "6.2 mi")), () -> dial(watch) + texts(watch));
    }

    @Test
    public void garageShowsTheDistanceRenamesOnTheServerAndUnbinds() throws Exception {
        // The garage shows the bike's total distance as a whole number of kilometres.
        bike.setTotalDistance(3456);
        HomeActivity home = connectedHome();
        GarageActivity garage = garage(home);
        assertEquals("3456 km", text(garage, R.id.tv_bike_distance));

        garage.findViewById(R.id.llEditName).performClick();
        Dialog input = Host.dialog();
        EditText field = find(input.getWindow().getDecorView(), EditText.class);
        // The rename dialog starts filled with the name set on the server in setUp.
        assertEquals("Blue", field.getText().toString());
        field.setText("Red Arrow");
        Host.click(input.getWindow().getDecorView(), garage.getString(android.R.string.ok));
        // One rename reaches the garage, the stored bike, home, the server and the foreground
        // service's notification text.
        Host.waitUntil("the new name", () -> text(garage, R.id.txtName).equals("Red Arrow"));
        assertEquals("Red Arrow", BikeBiz.getCurrentBike().getName());
        assertEquals("Red Arrow", text(home, R.id.txtName));
        assertEquals("Red Arrow", bikeOnServer().get("name"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Red Arrow", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        garage.findViewById(R.id.llEditName).performClick();
        input = Host.dialog();
        find(input.getWindow().getDecorView(), EditText.class).setText("A name far too long for it");
        Host.click(input.getWindow().getDecorView(), garage.getString(android.R.string.ok));
        // The over-long name is refused with a toast and the old name stays.
        Host.waitUntil("the refusal", () -> garage.getString(R.string.bike_nickname_format).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Red Arrow", text(garage, R.id.txtName));
        Host.screenshot(garage.getWindow().getDecorView(), "bike-garage");

        // Bound to someone else meanwhile: the server refuses and the garage stays.
        Host.server().addUser("other." + email, "other" + users, PASSWORD);
        // Binds the same VIN to another account, so the server refuses this user's unbinding.
        Host.server().addBike("other." + email, SimulatedBike.DEFAULT_VIN, "Theirs");
        garage.findViewById(R.id.tv_disconnect_bike).performClick();
        // The toast shows the server's own message, not a string from the app's resources.
        Host.waitUntil("the refusal", () -> "车辆不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(garage.isFinishing());
        // Binds the bike to this user again, so the second unbinding succeeds.
        Host.server().addBike(email, SimulatedBike.DEFAULT_VIN, "Red Arrow");

        garage.findViewById(R.id.tv_disconnect_bike).performClick();
        Host.waitUntil("the unbinding", garage::isFinishing);
        next(garage, EmptyGarageActivity.class);
        assertNull(BikeBiz.getCurrentBike());
        // With no current bike, the current bike id reads 0.
        assertEquals(0, BikeBiz.getCurrentBikeId());
        assertTrue(((List<?>) Host.server().user(email).get("bikes")).isEmpty());
        Host.waitUntil("the link to close", () -> !bike.isConnected());
    }

    @Test
    public void garageSelfTestReportsAllGoodOrTheIssuesWithTheirSolutions() throws Exception {
        HomeActivity home = connectedHome();
        GarageActivity garage = garage(home);
        garage.findViewById(R.id.tv_check_bike).performClick();
        // The clicked self-test sets the checking flag before anything runs on the looper.
        assertTrue(RidingState.isBikeChecking());
        Host.waitUntil("the self-test", () -> !RidingState.isBikeChecking());
        assertTrue(visible(garage, R.id.llCheckAllGood));
        assertEquals(garage.getString(R.string.selftest_success), ShadowToast.getTextOfLatestToast());

        // 0x02 (abnormal shutdown) is not reported as an issue.
        bike.setErrorCodes(0x02, 0x24, 0x4A);
        garage.findViewById(R.id.tv_check_bike).performClick();
        Host.waitUntil("the self-test", () -> !RidingState.isBikeChecking());
        assertFalse(visible(garage, R.id.llCheckAllGood));
        // Of the three codes set, two are counted as issues.
        assertEquals(String.format(garage.getString(R.string.issues_found), 2), text(garage, R.id.txtBikeError));
        Host.screenshot(garage.getWindow().getDecorView(), "bike-garage-issues");

        garage.findViewById(R.id.llCheckErrors).performClick();
        CheckResultActivity result = next(garage, CheckResultActivity.class);
        List<String> rows = texts(result);
        // Each issue's row names the fault and its solution.
        assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList(
                result.getString(R.string.errorCodeMotorException), result.getString(R.string.errorCodeSolutionCheckMotorStuck),
                result.getString(R.string.errorCodeChargerFault), result.getString(R.string.errorCodeSolutionReplaceCharger))));
        assertEquals(2, ((ListView) result.findViewById(R.id.list_result)).getCount());
        Host.screenshot(result.getWindow().getDecorView(), "bike-check-result");
        close(result);

        // Without the bike the self-test is not started.
        bike.powerOff();
        // The test waits until the check button's tag is Boolean.FALSE, comparing it by identity,
        // to know the app has seen the bike disconnect.
        Host.waitUntil("the disconnection", () -> garage.findViewById(R.id.tv_check_bike).getTag() == Boolean.FALSE);
        garage.findViewById(R.id.tv_check_bike).performClick();
        // With the bike gone, the click only toasts and the self-test never starts.
        assertEquals(garage.getString(R.string.need_bike_connected), ShadowToast.getTextOfLatestToast());
        assertFalse(RidingState.isBikeChecking());
    }

    @Test
    public void bikeInfoShowsTheFirmwareAndTheWarrantyFromTheFirstUse() throws Exception {
        bike.setFirmware(SimulatedBike.MODULE_WATCH, 1, 0x91, 4);
        bike.setFirmware(SimulatedBike.MODULE_BATTERY, 2, 11, 3);
        bike.setFirmware(SimulatedBike.MODULE_MOTOR, 3, 12, 5);
        bike.setFirmware(SimulatedBike.MODULE_MCU, 4, 130, 6);
        HomeActivity home = connectedHome();
        // Days the bike recorded after the sync; the earliest is its first use.
        bike.addDailyStatistics(2025, 3, 8, 5, 100, 600);
        bike.addDailyStatistics(2025, 1, 20, 5, 100, 600);
        bike.addDailyStatistics(2025, 2, 2, 5, 100, 600);
        GarageActivity garage = garage(home);
        BikeInfoActivity info = bikeInfo(garage);
        // The watch version is shown in a short form, while the other modules show their three
        // values zero-padded to three digits and joined by dashes, e.g. 2, 11, 3 becomes
        // "002-011-003".
        assertEquals("9.1", text(info, R.id.txtWatchVersion));
        assertEquals("002-011-003", text(info, R.id.txtBatteryVersion));
        assertEquals("003-012-005", text(info, R.id.txtMotorVersion));
        assertEquals("004-130-006", text(info, R.id.txtMCUVersion));
        assertEquals(SimulatedBike.DEFAULT_VIN, text(info, R.id.txtBikeVin));
        // The earliest recorded day plus two years.
        assertEquals("2027-01-20", text(info, R.id.txtWarrantyDate));
        Host.screenshot(info.getWindow().getDecorView(), "bike-info");
        close(info);

        // Now the server knows the warranty; the bike's records no longer count.
        bike.addDailyStatistics(2024, 12, 1, 5, 100, 600);
        // An even earlier day added now leaves the date unchanged.
        assertEquals("2027-01-20", text(bikeInfo(garage), R.id.txtWarrantyDate));
    }

    @Test
    public void aBikeDeletedWhileScanningOrBeforeTheServiceBindsStopsTheScanAndCrashesNothing() {
        HomeActivity home = startAsNewUser();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Home starts an LE scan for the bike right after login, because the bike has not
        // advertised.
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Deleting the current bike must stop that scan at once.
        Events.CURRENT_BIKE_DELETED.onNext(0);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        BikeBiz.deleteCurrentBike();
        // Without a current bike, the icon falls back to the default bike drawable.
        assertEquals(R.drawable.icon_bike, BikeBiz.getCurrentBikeIcon());
        MainPresent present = new MainPresent(home);
        // A presenter opened with no bike and no bound service must take the deletion event
        // without throwing.
        present.open();
        Events.CURRENT_BIKE_DELETED.onNext(0);
        present.close();
    }

    // ------------------------------------------------------------------ the user's way

    /** From the splash through the disclaimer and the login screen, as a new user would. */
    private HomeActivity startAsNewUser() {
        FlashActivity flash = Host.start(FlashActivity.class);
        Intent asked = shadowOf(flash).getNextStartedActivityForResult().intent;
        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, asked).setup().get();
        disclaimer.findViewById(R.id.btn_accept).performClick();
        // Passes the disclaimer's own result code back to the splash.
        shadowOf(flash).receiveResult(asked, shadowOf(disclaimer).getResultCode(), null);
        Host.waitUntil("the splash to go on", flash::isFinishing);
        LoginActivity login = next(flash, LoginActivity.class);
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.tv_login).performClick();
        Host.waitUntil("the login", login::isFinishing);
        // Bound here, after login, and kept for the foreground-notification check in the garage
        // test.
        service = Host.bindBleService();
        return next(login, HomeActivity.class);
    }

    /** Home once the bike is connected and the first sync is over. */
    private HomeActivity connectedHome() {
        HomeActivity home = startAsNewUser();
        Host.advertise(bike);
        // Connected, live data on, status panel hidden and no records downloading: the first sync
        // is over.
        Host.waitUntil("the connection and the first sync", () -> bike.isConnected() && bike.isLiveDataOn()
                && !visible(home, R.id.llStatusPanel) && !RidingState.isDownloadingStatistics());
        // Lets the last updates from the sync reach the screen.
        Host.run(500);
        return home;
    }

    private static void waitUntil(String what, java.util.function.BooleanSupplier condition, java.util.function.Supplier<Object> shown) {
        try {
            Host.waitUntil(what, condition);
        } catch (AssertionError e) {
            // The shown state is read only when the wait fails, and is added to its message.
            throw new AssertionError(e.getMessage() + ", shown: " + shown.get());
        }
    }

    private MainActivity watchOpenedBy(HomeActivity home) {
        // The watch is started by home, not by the test; the static flag tells when it has been
        // asked for.
        Host.waitUntil("the watch to be asked for", () -> MainActivity.showing);
        return next(home, MainActivity.class);
    }

    private GarageActivity garage(HomeActivity home) {
        home.findViewById(R.id.tv_garage).performClick();
        return next(home, GarageActivity.class);
    }

    private BikeInfoActivity bikeInfo(GarageActivity garage) {
        garage.findViewById(R.id.btnBikeInfo).performClick();
        BikeInfoActivity info = next(garage, BikeInfoActivity.class);
        // The info screen loads behind a dialog and is ready once that dialog is hidden.
        Host.waitUntil("the bike's info", () -> !Host.dialog().isShowing());
        return info;
    }

    private Map<?, ?> bikeOnServer() {
        // The first bike bound to this test's user on the server.
        return (Map<?, ?>) ((List<?>) Host.server().user(email).get("bikes")).get(0);
    }

    /** The launcher's part, keeping the activity to close it as the system would. */
    private <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the activity started last is of the expected class.
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + intent);
        }
        ActivityController<?> below = controller(from);
        // Pauses the activity below, as the system would, unless it is already finishing.
        if (below != null && !from.isFinishing()) below.pause();
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent);
        opened.add(controller);
        // Recorded before setup, so the new activity and its parent are known even if setup fails.
        parents.put(controller.get(), from);
        // setup() creates, starts and resumes the activity.
        return controller.setup().get();
    }

    /** Closes the activity as the system would, and resumes the one below it. */
    private void close(Activity activity) {
        ActivityController<?> controller = controller(activity);
        // An activity that is already destroyed, or was not opened through next(), is not closed
        // again.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
            Activity below = parents.get(activity);
            // The activity below is resumed only while it is still alive.
            if (below != null && !below.isFinishing() && !below.isDestroyed()) controller(below).resume();
        }
        // Runs 50 ms in every case, so the work posted by closing is done before the next step.
        Host.run(50);
    }

    private ActivityController<?> controller(Activity activity) {
        // Matches by identity, since two screens of the same class can be open at once.
        for (ActivityController<?> controller : opened) {
            if (controller.get() == activity) return controller;
        }
        return null;
    }

    private static void fling(Activity activity, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // All three events share one down time and are 20 ms apart, with the move halfway, at y
        // 500.
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, fromY, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, (fromY + toY) / 2, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, toY, 0));
    }

    // ------------------------------------------------------------------ what the screens show

    /** The watch's dial, as drawn: speed with its unit, battery, calories. */
    private static String dial(MainActivity watch) {
        Object plate = field(watch, "mSportDialPlate");
        Object data = field(plate, "mDialDataView");
        // The pieces are joined as the watch draws them, e.g. "25.5 km/h 80% 042".
        return field(data, "DataInt") + "" + field(data, "DataFloat") + " " + field(data, "unit") + " "
                + field(field(plate, "labelinfo"), "batteryRemain") + " "
                + field(field(field(plate, "mWorkOutDataView"), "mCalorieText"), "text");
    }

    private static Object field(Object target, String name) {
        // Walks from the object's class up its superclasses, so fields declared by a parent class
        // are found too.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // the superclass then
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        // Fails the test when no class in the chain declares the field.
        throw new AssertionError("no field " + name);
    }

    private static List<String> texts(Activity activity) {
        return Host.texts(activity.getWindow().getDecorView());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean visible(Activity activity, int id) {
        View view = activity.findViewById(id);
        // isShown() is true only when the view and all its ancestors are visible; an id missing
        // from the layout counts as not shown.
        return view != null && view.isShown();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first in child order, the root itself included: returns the first view of the
        // type.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}

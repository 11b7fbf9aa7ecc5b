/*
 * Runs the app from splash and login with a new user whose bike is on the server, connects the
 * SimulatedBike, and checks what the background jobs move between bike, local database and server.
 * setUp creates the user and bike, binds BleService and counts each BLE_START_BIKE_CHECK event.
 * tearDown destroys every tracked activity, stops the service and resets the server's offers, the
 * log policy and the app's server path, so no test's changes reach the next one. Activities are
 * built by hand from the intents others started; track and open keep their controllers for
 * closeApp. A test that needs another run of the jobs pauses and resumes Home.
 */
package com.renrevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.renrevex.app.activity.DFUActivity;
import com.renrevex.app.activity.DisclaimerActivity;
import com.renrevex.app.activity.FlashActivity;
import com.renrevex.app.activity.HistoryDataActivity;
import com.renrevex.app.activity.HomeActivity;
import com.renrevex.app.activity.LoginActivity;
import com.renrevex.app.biz.BikeBiz;
import com.renrevex.app.biz.OtaBiz;
import com.renrevex.app.biz.UserBiz;
import com.renrevex.app.config.S;
import com.renrevex.app.http.DiffDataUtils;
import com.renrevex.app.http.RetrofitHttp;
import com.renrevex.app.http.StageService;
import com.renrevex.app.module.db.DbRecord;
import com.renrevex.app.module.db.DbStage;
import com.renrevex.app.rxjava.Events;
import com.renrevex.app.service.BleService;
import com.renrevex.app.view.HistoryDataView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import rx.Subscription;
import standin.bike.SimulatedBike;
import standin.server.StandInServer;

/**
 * The jobs that run once the bike is connected (statistics, trips, firmware update), the log
 * upload and the history screen, each from the app's start with a new user who has a bike.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SyncTest {
    /**
     * Every user gets the same password; only the email differs.
     */
    private static final String PASSWORD = "secret12";
    /**
     * Static, so each test of a run gets a new email.
     */
    private static int users;

    /**
     * Every controller built, in start order; closeApp destroys them newest first.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /** Runs of the background task that got past the statistics (its end-of-statistics marker). */
    private final AtomicInteger statisticsDone = new AtomicInteger();
    /**
     * Kept so tearDown can unsubscribe; otherwise an old subscriber would go on counting the next
     * test's events.
     */
    private Subscription statisticsDoneSubscription;
    private SimulatedBike bike;
    private BleService service;
    private String email;
    private int bikeId;
    /**
     * Today's date, which the daily statistics and the server's dates are compared against.
     */
    private int year, month, day;

    @Before
    public void setUp() {
        bike = Host.prepare();
        UserBiz.deleteCurrentUser();
        BikeBiz.deleteCurrentBike();
        email = "sync" + (++users) + "@example.com";
        Host.server().addUser(email, "Sync" + users, PASSWORD);
        // The server's id for the bike, which the stages' equipment_id and the update report must
        // carry.
        bikeId = Host.server().addBike(email, SimulatedBike.DEFAULT_VIN, "My bike");
        service = Host.bindBleService();
        // Subscribed before any run starts, so no end-of-statistics event is missed.
        statisticsDoneSubscription = Events.BLE_START_BIKE_CHECK.subscribe(o -> statisticsDone.incrementAndGet());
        Calendar today = Calendar.getInstance();
        year = today.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based; the app and server count months from 1.
        month = today.get(Calendar.MONTH) + 1;
        day = today.get(Calendar.DAY_OF_MONTH);
    }

    @After
    public void tearDown() {
        statisticsDoneSubscription.unsubscribe();
        closeApp();
        service.onDestroy();
        Host.server().clearOtaOffers();
        Host.server().setLogPolicy("no");
        // The offline test points the app elsewhere; this puts the path back even when that test
        // fails.
        S.httpServerPath = Host.server().base();
    }

    @Test
    public void statisticsGoFromTheBikeToTheServerAndAreThenDeletedOnTheBike() {
        // One day for today and one in the past, so both a current and an older stage go up.
        bike.addDailyStatistics(year, month, day, 12.5f, 350, 3600);
        bike.addDailyStatistics(2017, 3, 14, 8.25f, 200, 1800);
        ActivityController<HomeActivity> home = startAndLogIn();
        connect();
        // The bike's statistics go only after the upload, so this wait also means the server has
        // them.
        Host.waitUntil("the statistics to be deleted on the bike", () -> bike.getStatisticsCount() == 0);
        String today = String.format("%d-%02d-%02d", year, month, day);
        // Today's stage comes first on the server, then the older one.
        assertEquals("[" + today + " 12.5 km 350 kcal 3600 s, 2017-03-14 8.25 km 200 kcal 1800 s]", serverStages());
        Host.waitUntil("today's distance on Home", () -> Host.texts(home.get().getWindow().getDecorView()).contains("12.5 km"));
        // The first run must be over before the next one is started.
        Host.waitUntil("the end of the run", () -> statisticsDone.get() == 1);

        // The user rides on today; the next run sends the changed day again.
        bike.addDailyStatistics(year, month, day, 20.5f, 560, 5400);
        // Pausing and resuming Home starts another run; the changed day replaces the server's row
        // for today instead of adding one.
        home.pause().resume();
        Host.waitUntil("the statistics to be deleted on the bike", () -> bike.getStatisticsCount() == 0);
        assertEquals("[" + today + " 20.5 km 560 kcal 5400 s, 2017-03-14 8.25 km 200 kcal 1800 s]", serverStages());
    }

    @Test
    public void statisticsStayOnTheBikeWhileTheServerCannotBeReachedAndGoUpLater() {
        bike.addDailyStatistics(year, month, day, 3.5f, 90, 900);
        ActivityController<HomeActivity> home = startAndLogIn();
        // The app's requests now go to a path where they fail.
        S.httpServerPath = Host.server().base() + "offline/";
        connect();
        Host.waitUntil("the end of the run", () -> statisticsDone.get() == 1);
        // Host.run(1000) gives the app further time; the statistics must still be on the bike
        // after it.
        Host.run(1000);
        assertEquals(1, bike.getStatisticsCount());
        // The stage is kept locally with uploadflag 0, marked as not yet sent.
        assertEquals(1, DataSupport.where("uploadflag = ?", "0").find(DbStage.class).size());

        S.httpServerPath = Host.server().base();
        // With the path restored, a new run sends the kept stage and then clears the bike.
        home.pause().resume();
        Host.waitUntil("the statistics to be deleted on the bike", () -> bike.getStatisticsCount() == 0);
        assertEquals("[" + String.format("%d-%02d-%02d", year, month, day) + " 3.5 km 90 kcal 900 s]", serverStages());
    }

    @Test
    public void tripFilesBecomeRecordsThatGoUpWithTheDaysStage() {
        long start = System.currentTimeMillis() / 1000 - 3600;
        // A trip starting an hour ago; its file becomes the 90 records checked below.
        bike.recordTrip(start, 90, 18f);
        // a file of standing still: its samples are dropped
        bike.addTripFile(Collections.singletonList(new SimulatedBike.TripSample(start + 600, 0f, 0, 0, 0, 1, 80, 0, 0)));
        bike.addDailyStatistics(year, month, day, 0.45f, 11, 90);
        startAndLogIn();
        connect();
        // The trip file reaches the server only after the day's stage, which it is tied to.
        Host.waitUntil("the trip's records on the server", () -> !Host.server().tripFiles().isEmpty());
        // Trip files are removed from the bike once they have gone up.
        assertTrue(bike.getTripFileIds().isEmpty());
        // 90 DbRecords, so the standing-still file added none.
        assertEquals(90, DataSupport.findAll(DbRecord.class).size());
        StandInServer.TripFile file = Host.server().tripFiles().get(0);
        assertEquals(Host.server().stages(email).get(0).get("id"), file.stageId);
        // decompressData rebuilds the records from the bytes the server got, so these checks read
        // what was sent.
        List<JSONObject> records = DiffDataUtils.decompressData(file.data);
        assertEquals(90, records.size());
        // One record per second: start to start + 89.
        assertEquals(start, records.get(0).getLongValue("timestamp"));
        assertEquals(start + 89, records.get(89).getLongValue("timestamp"));
        assertEquals(18.0, records.get(89).getDoubleValue("speed"), 0.01);
        assertEquals(450000, records.get(89).getDoubleValue("distance"), 1);
    }

    @Test
    public void firmwareUpdateIsDownloadedAgreedToTransferredAndReported() {
        byte[] firmware = new byte[4500];
        // A seeded Random gives the same bytes on every run.
        new Random(7).nextBytes(firmware);
        Host.server().addOtaOffer("watch", 1, 22, 1, "1. 助力更平顺", 1, firmware);
        bike.setRestartDelay(500);
        ActivityController<HomeActivity> home = startAndLogIn();
        connect();
        // The firmware file is downloaded once the bike's details are known; the prompt comes
        // later.
        Host.waitUntil("the firmware file", () -> !OtaBiz.getOtaList().isEmpty());
        // The user leaves Home and comes back: a run that began before the file was there offers it now.
        home.pause().resume();
        Host.waitUntil("the update prompt", () -> Host.dialog() != null && Host.dialog().isShowing());
        View prompt = Host.dialog().getWindow().getDecorView();
        // The prompt holds the title, the offer's notes and the upgrade button.
        assertEquals("[固件升级, 1. 助力更平顺, 立即升级]", Host.texts(prompt).toString());
        Host.click(prompt, home.get().getString(R.string.upgrade_now));
        // Upgrading opens DFUActivity, which finishes when the transfer ends.
        DFUActivity dfu = open(home.get(), DFUActivity.class).get();
        Host.waitUntil("the update to end", dfu::isFinishing);
        assertEquals(dfu.getString(R.string.dfu_success), ShadowToast.getTextOfLatestToast());
        // The bike's watch module now reads 22 at index 1, the number given in the offer.
        assertEquals(22, bike.getFirmware(SimulatedBike.MODULE_WATCH)[1]);
        // One report to the server: the firmware file name, the bike id and success.
        assertEquals("[watch-1-22-1.bin@" + bikeId + ":true]", Host.server().otaReports().toString());
    }

    @Test
    public void largeLogFilesAreUploadedAtTheNextStartWhenTheServerAsks() throws Exception {
        startAndLogIn();
        // The app is closed first, so the splash below is a new start that meets the "yes" policy.
        closeApp();
        Host.server().setLogPolicy("yes");
        File dir = new File(S.LOG_DICTIONARY);
        // 60 KiB and 1 KiB: only the larger file must go up.
        File large = write(new File(dir, "log.txt.1"), 60 * 1024);
        File small = write(new File(dir, "log.txt.2"), 1024);
        FlashActivity flash = track(Robolectric.buildActivity(FlashActivity.class).setup());
        // An uploaded file is deleted locally, so its absence marks the upload.
        Host.waitUntil("the log upload", () -> !large.exists());
        assertTrue(flash.isFinishing());
        // The small file is left where it is.
        assertTrue(small.exists());
        // Upload keys start with "velomilogs-", the user id and a dash, and end with the file
        // name.
        String key = "velomilogs-" + UserBiz.getCurrentUserId() + "-";
        List<String> keys = new ArrayList<>();
        for (String one : Host.server().uploadKeys()) {
            if (one.startsWith(key) && one.endsWith("-log.txt.1")) keys.add(one);
        }
        // Exactly one key for the large file.
        assertEquals(1, keys.size());
        assertEquals(60 * 1024, Host.server().upload(keys.get(0)).length);
    }

    @Test
    public void historyShowsTheServersStagesByMonthAndYearInMiles() throws Exception {
        // The unit change on the server makes history show miles after login.
        post("user/changeunit.api", "distance=mile");
        // Dates are sent without zero-padding, e.g. 2024-3-5.
        post("stage.api", "bike_id=" + bikeId + "&date=" + year + "-" + month + "-" + day + "&distance=7.5&calorie=300&time_length=5400");
        post("stage.api", "bike_id=" + bikeId + "&date=" + (year - 1) + "-3-14&distance=16&calorie=640&time_length=3600");
        post("stage.api", "bike_id=" + bikeId + "&date=" + (year - 1) + "-11-2&distance=4&calorie=160&time_length=1200");
        HomeActivity home = startAndLogIn().get();
        // Login brings the three server stages down into the local database.
        Host.waitUntil("the stages from the server", () -> DataSupport.findAll(DbStage.class).size() == 3);
        tap(home, R.id.imgData);
        HistoryDataActivity history = open(home, HistoryDataActivity.class).get();
        // 7.5 km is 4.66 mi, shown as 4.6; 5400 s is 1 h 30 min.
        assertEquals("[4.6 mi, 300 kcal, 1 小时 30 分钟]", totals(history));

        HistoryDataView chart = history.findViewById(R.id.historyDataView);
        // x is the middle of today's bar: with 30 days and a 300 px chart, day 10 sits at 9.5 *
        // 300 / 30 = 95.
        float x = (day - 0.5f) * chart.getWidth() / Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        // A single down event at y 100 is enough to pick the bar.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 100, 0));
        assertEquals(day + "日", text(history, R.id.tv_bar_result));
        assertEquals("当日里程", text(history, R.id.tv_title_distance));

        // The panel now lists the other view as its second row.
        tap(history, R.id.selectButton);
        assertEquals("年视图", text(history, R.id.tv_title_second));
        tap(history, R.id.tv_title_second);
        assertEquals(year + "年", text(history, R.id.tv_sub_title));
        // The left arrow steps one year back.
        tap(history, R.id.iv_left);
        assertEquals((year - 1) + "年", text(history, R.id.tv_sub_title));
        // Last year: 16 + 4 = 20 km, shown as 12.4 mi; 640 + 160 = 800 kcal; 3600 + 1200 = 4800 s,
        // 1 h 20 min.
        assertEquals("[12.4 mi, 800 kcal, 1 小时 20 分钟]", totals(history));

        // The panel's first row is the view on screen: choosing it again starts that view at today.
        tap(history, R.id.selectButton);
        // Its first row is now the year view on screen.
        assertEquals("年视图", text(history, R.id.tv_title_first));
        tap(history, R.id.tv_title_first);
        assertEquals(year + "年", text(history, R.id.tv_sub_title));
        // Choosing it again returns to the current year and its totals.
        assertEquals("[4.6 mi, 300 kcal, 1 小时 30 分钟]", totals(history));
    }

    @Test
    public void aRecordFileGoesUpAsItsBytesAndNoRecordsCompressToNothing() throws Exception {
        // the request as built: the server's trip files stay those of the jobs
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "record");
        Files.write(file.toPath(), "the record's bytes".getBytes("UTF-8"));
        Buffer sent = new Buffer();
        // Only the request is built and written into the buffer; it is never sent.
        RetrofitHttp.getJSONService(StageService.class).uploadRecord(7, file).request().body().writeTo(sent);
        assertTrue(sent.readUtf8().contains("the record's bytes"));
        // Compressing no records gives null, not an empty result.
        assertNull(DiffDataUtils.compressData(new ArrayList<DbRecord>()));
    }

    // ------------------------------------------------------------------ the user's part

    /** Splash, disclaimer, login with the new user's email: Home opens. */
    private ActivityController<HomeActivity> startAndLogIn() {
        // Tracked so closeApp destroys it even if a later step fails.
        FlashActivity flash = track(Robolectric.buildActivity(FlashActivity.class).setup());
        Intent asked = shadowOf(flash).getNextStartedActivityForResult().intent;
        DisclaimerActivity disclaimer = track(Robolectric.buildActivity(DisclaimerActivity.class, asked).setup());
        disclaimer.findViewById(R.id.btn_accept).performClick();
        // The disclaimer's acceptance is handed back as RESULT_OK; no data is needed.
        shadowOf(flash).receiveResult(asked, Activity.RESULT_OK, null);
        Host.waitUntil("the splash to go on", flash::isFinishing);
        // open checks that the splash started login and builds it from that intent.
        LoginActivity login = open(flash, LoginActivity.class).get();
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.tv_login).performClick();
        Host.waitUntil("the login", login::isFinishing);
        return open(login, HomeActivity.class);
    }

    /** The bike advertises until Home's scan finds it and the link is up. */
    private void connect() {
        Host.waitUntil("the bike to connect", () -> {
            // The bike advertises again on every poll until the app's scan picks it up.
            Host.advertise(bike);
            // Connected alone isn't enough; the jobs wait for live data to be on as well.
            return bike.isConnected() && bike.isLiveDataOn();
        });
    }

    private void closeApp() {
        // Newest first, so each activity is destroyed before the one that started it.
        Collections.reverse(controllers);
        for (ActivityController<?> c : controllers) {
            // Activities that open already destroyed are skipped.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        controllers.clear();
    }

    private <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // No started intent, or one for another class, fails the test with what was started.
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        // Activities that have finished are destroyed here, so only live ones stay in the running
        // state.
        for (ActivityController<?> c : controllers) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) c.pause().stop().destroy();
        }
        track(controller);
        return controller;
    }

    private <T extends Activity> T track(ActivityController<T> controller) {
        controllers.add(controller);
        return controller.get();
    }

    /** What the user's other phone sent to the server before, with this user's token. */
    private void post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Host.server().base() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // A token from signing the user in authorises the request as that user.
        c.setRequestProperty("X-IR-USER-TOKEN", (String) Host.server().signIn(email).get("token"));
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // Any other status means the server didn't take the data.
        assertEquals(200, c.getResponseCode());
    }

    private String serverStages() {
        List<String> list = new ArrayList<>();
        for (Map<String, Object> stage : Host.server().stages(email)) {
            // Every stage must belong to the test's bike.
            assertEquals(bikeId, stage.get("equipment_id"));
            list.add(stage.get("create_date") + " " + stage.get("distance") + " km " + stage.get("calorie") + " kcal "
                    + stage.get("time_length") + " s");
        }
        return list.toString();
    }

    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A file of zeros; only its size matters.
            out.write(new byte[size]);
        }
        return file;
    }

    /** A click, then the main looper runs (the bindings take one click until it has). */
    private static void tap(Activity activity, int id) {
        // The looper runs even if the click throws, so posted work never waits into the next step.
        try {
            activity.findViewById(id).performClick();
        } finally {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String totals(Activity a) {
        // Distance, calorie and time, in the form the asserts compare with.
        return "[" + text(a, R.id.tv_distance) + ", " + text(a, R.id.tv_calorie) + ", " + text(a, R.id.tv_time) + "]";
    }
}

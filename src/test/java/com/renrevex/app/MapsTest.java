/*
 * Drives the map screens of the app under Robolectric: each test starts activities through Host
 * and checks on-screen text, toasts, dialogs and started intents. A screen that returns a result
 * is built by hand from the intent its caller asked to start. Its result is then handed back with
 * receiveResult, so each step of a chain runs in the order a user would take it. setUp clears
 * LocationBiz's static state through reflection so every test begins without a fix, and tearDown
 * closes what Host opened. Time passes only when the main looper is idled, which tap, back and
 * idle do after each action.
 */
package com.renrevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.renrevex.app.activity.APPSettingActivity;
import com.renrevex.app.activity.DisclaimerActivity;
import com.renrevex.app.activity.EmptyGarageActivity;
import com.renrevex.app.activity.FlashActivity;
import com.renrevex.app.activity.HomeActivity;
import com.renrevex.app.activity.LoginActivity;
import com.renrevex.app.activity.MainActivity;
import com.renrevex.app.activity.NavDestinationActivity;
import com.renrevex.app.activity.NaviActivity;
import com.renrevex.app.activity.NavigationActivity;
import com.renrevex.app.activity.ServiceStationActivity;
import com.renrevex.app.activity.WhereGoActivity;
import com.renrevex.app.biz.LocationBiz;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import li.xiangyang.android.midialog.AlertDialog;
import li.xiangyang.android.midialog.ConfirmDialog;
import li.xiangyang.android.midialog.Select2Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.bike.SimulatedBike;

/**
 * Maps jobs, from the app's start: service stations, where to go, destination search, route
 * preview and guidance. The host's fix is in Beijing (Host.LAT/LNG); the search words are POIs of
 * the search stand-in's data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapsTest {
    /**
     * Counts the accounts made by startAsNewUser; being static, it keeps rising across the tests
     * of one run, so every email is new.
     */
    private static int users;
    /**
     * The bike from Host.prepare, which startAsNewUser binds to the new account when asked to.
     */
    private SimulatedBike bike;

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones too, so nothing a test opened is left for
        // the next one.
        Host.closeAll();
    }

    @Before
    public void setUp() throws Exception {
        // The pending location answer must be let through before the reset below, or it would fill
        // the cache again.
        bike = Host.prepare();
        // APP asked for a fix before the permissions were granted; that answer comes first.
        idle(5);
        // As in a fresh process: LocationBiz is static, so no cached fix and no request running.
        Field instance = LocationBiz.class.getDeclaredField("instance");
        // instance is a static field, so get(null) reads it; both fields below are reset on that
        // one object.
        instance.setAccessible(true);
        for (String name : new String[]{"lastLocationTimestamp", "locating"}) {
            Field f = LocationBiz.class.getDeclaredField(name);
            f.setAccessible(true);
            // The value goes by the field's type: the long timestamp gets 0L and the boolean flag
            // false, both boxed, which Field.set unwraps. A renamed field makes getDeclaredField
            // throw, and every test in this class then fails here.
            f.set(instance.get(null), f.getType() == long.class ? (Object) 0L : (Object) false);
        }
    }

    // ---------------------------------------------------------------- service stations

    @Test
    public void serviceStationsShowTheNearestAndDialTheChosenOne() throws Exception {
        // false: the account has no bike, so login leads to EmptyGarageActivity, whose settings
        // button is the way in.
        EmptyGarageActivity garage = startAsNewUser(false, EmptyGarageActivity.class);
        tap(garage.findViewById(R.id.img_setting));
        APPSettingActivity settings = Host.next(garage, APPSettingActivity.class);
        tap(settings.findViewById(R.id.rlServiceStation));
        ServiceStationActivity stations = Host.next(settings, ServiceStationActivity.class);
        // The name is filled only once the stations arrive; waiting on it keeps the asserts from
        // reading an empty screen.
        Host.waitUntil("the stations", () -> text(stations, R.id.txtName).length() > 0);
        Host.screenshot(stations.getWindow().getDecorView(), "maps-stations");
        // Two stations in Beijing, and the one nearest the host's fix is shown first, with its
        // distance after the name.
        assertEquals("北京 (2)", text(stations, R.id.txtCurrentCity));
        assertEquals("朝阳服务站 | 5.4 km", text(stations, R.id.txtName));
        assertEquals("北京市朝阳区建国路88号", text(stations, R.id.txtAddress));
        assertEquals("010-5550-0101", text(stations, R.id.txtTel));

        // Index 1 is the second marker in the activity's markers list; its station replaces the
        // details, and the phone row now dials that one.
        tapMarker(stations, 1);
        assertEquals("海淀服务站 | 10.8 km", text(stations, R.id.txtName));
        tap(stations.findViewById(R.id.llTel));
        // ACTION_DIAL only opens the dialer with the number filled in; the test reads the intent
        // instead of launching it.
        Intent dial = shadowOf(stations).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-5550-0102", dial.getData().toString());
    }

    @Test
    public void cityPickerLoadsTheStationsOfAnotherCity() throws Exception {
        ServiceStationActivity stations = Host.start(ServiceStationActivity.class);
        Host.waitUntil("the stations", () -> text(stations, R.id.txtName).length() > 0);
        tap(stations.findViewById(R.id.txtCurrentCity));
        // The picker shows after the tap has been handled, so the test waits for a showing
        // Select2Dialog.
        Host.waitUntil("the city picker", () -> Host.dialog() instanceof Select2Dialog && Host.dialog().isShowing());
        Dialog picker = Host.dialog();
        Host.screenshot(picker.getWindow().getDecorView(), "maps-citypicker");
        // The picker's two columns, provinces then cities, come back in view-tree order.
        List<ListView> columns = lists(picker.getWindow().getDecorView(), new ArrayList<>());
        assertEquals(Arrays.asList("北京", "浙江", "广东"), items(columns.get(0)));
        assertEquals(Arrays.asList("北京"), items(columns.get(1)));

        // Position 1 is 浙江, so the city column is refilled with that province's one city.
        columns.get(0).performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("杭州"), items(columns.get(1)));
        // The button is found by the platform's OK text, which is how the picker labels it.
        Host.click(picker.getWindow().getDecorView(), stations.getString(android.R.string.ok));
        Host.waitUntil("Hangzhou's stations", () -> text(stations, R.id.txtName).startsWith("西湖服务站"));
        assertEquals("杭州 (1)", text(stations, R.id.txtCurrentCity));
        // Distances are still measured from the host's fix, hence 1123.3 km to the Hangzhou
        // station.
        assertEquals("西湖服务站 | 1123.3 km", text(stations, R.id.txtName));
        assertEquals("0571-5550-0201", text(stations, R.id.txtTel));
    }

    @Test
    public void locationFailureShowsItsMessageAndTheDefaultCityWithoutDistances() {
        // With both providers off no fix can come, so the activity falls back to its default city.
        locationOff();
        ServiceStationActivity stations = Host.start(ServiceStationActivity.class);
        Host.waitUntil("the stations", () -> text(stations, R.id.txtName).length() > 0);
        assertEquals(stations.getString(R.string.fail_to_location), ShadowToast.getTextOfLatestToast());
        assertEquals("北京 (2)", text(stations, R.id.txtCurrentCity));
        // Without a fix there is no distance: the name stands alone, without the " | x km" part.
        assertEquals("朝阳服务站", text(stations, R.id.txtName));
    }

    // ---------------------------------------------------------------- where to go

    @Test
    public void myLocationWithoutAFixSaysSoAndKeepsTheSearchOpen() {
        locationOff();
        WhereGoActivity whereGo = Host.start(WhereGoActivity.class);
        // The failure toast shows only after the location attempt ends, so the test waits for it
        // before tapping.
        Host.waitUntil("the location failure", () -> whereGo.getString(R.string.location_fail).equals(ShadowToast.getTextOfLatestToast()));
        tap(whereGo.findViewById(R.id.txt_mine));
        // Robolectric only records the request; the start-point screen is built from that intent
        // by hand.
        Intent asked = shadowOf(whereGo).getNextStartedActivityForResult().intent;
        NavDestinationActivity start = Robolectric.buildActivity(NavDestinationActivity.class, asked).setup().get();
        // Cleared so the assert below sees only the toast from the header tap, not the one
        // WhereGoActivity already showed.
        ShadowToast.reset();
        tap(start.findViewById(R.id.head));
        assertEquals(whereGo.getString(R.string.location_fail), ShadowToast.getTextOfLatestToast());
        // The screen stays open for another choice instead of returning a start it doesn't have.
        assertFalse(start.isFinishing());
    }

    @Test
    public void whereToGoFromTheWatchSearchesPreviewsAndStartsGuidance() throws Exception {
        // true: the bike is bound to the account, so login leads to HomeActivity and its watch
        // button.
        HomeActivity home = startAsNewUser(true, HomeActivity.class);
        tap(home.findViewById(R.id.btnShowWatch));
        MainActivity watch = Host.next(home, MainActivity.class);
        tap(watch.findViewById(R.id.llNav));
        WhereGoActivity whereGo = Host.next(watch, WhereGoActivity.class);
        Host.screenshot(whereGo.getWindow().getDecorView(), "maps-wherego");

        tap(whereGo.findViewById(R.id.txtSearch));
        Intent asked = shadowOf(whereGo).getNextStartedActivityForResult().intent;
        NavDestinationActivity search = Robolectric.buildActivity(NavDestinationActivity.class, asked).setup().get();
        ((EditText) search.findViewById(R.id.ed_input)).setText("故宫");
        ((EditText) search.findViewById(R.id.ed_input)).setText("");
        // Typing a word and clearing it must leave the results hidden; idling first lets any
        // search posted for the first word run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, search.findViewById(R.id.listView).getVisibility());
        ListView results = search(search, "天安门");
        Host.screenshot(search.getWindow().getDecorView(), "maps-search");
        // One result row, its POI name then its address.
        assertEquals(Arrays.asList("天安门广场", "东城区东长安街"), Host.texts(results));
        // Choosing row 0 sets the search screen's result; receiveResult hands it to
        // WhereGoActivity as the framework would.
        results.performItemClick(null, 0, 0);
        shadowOf(whereGo).receiveResult(asked, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

        // With a destination chosen, WhereGoActivity asks for the route preview next.
        asked = shadowOf(whereGo).getNextStartedActivityForResult().intent;
        NavigationActivity preview = Robolectric.buildActivity(NavigationActivity.class, asked).setup().get();
        Host.waitUntil("the route", () -> text(preview, R.id.tv_time).length() > 0);
        Host.screenshot(preview.getWindow().getDecorView(), "maps-route");
        // 635 m at 18 km/h, which is 5 m/s, takes 127 s, shown as about 2 minutes.
        assertEquals("635 m 约2分钟", text(preview, R.id.tv_distance) + " " + text(preview, R.id.distance_unit)
                + " " + text(preview, R.id.tv_time));
        tap(preview.findViewById(R.id.tv_startNavi));
        // Starting guidance returns RESULT_OK to WhereGoActivity, which then opens NaviActivity.
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        shadowOf(whereGo).receiveResult(asked, Activity.RESULT_OK, shadowOf(preview).getResultIntent());

        NaviActivity navi = Host.next(whereGo, NaviActivity.class);
        // The destination from the search and the start at the host's fix go on to guidance as
        // extras.
        assertEquals(39.903182, navi.getIntent().getDoubleExtra("endlat", 0), 1e-9);
        assertEquals(Host.LAT, navi.getIntent().getDoubleExtra("startlat", 0), 1e-9);
        // The guidance panel counts as shown once the window holds more than two texts.
        Host.waitUntil("the guidance panel", () -> Host.texts(navi.getWindow().getDecorView()).size() > 2);
        Host.screenshot(navi.getWindow().getDecorView(), "maps-navi");
    }

    @Test
    public void myLocationHeaderAndTheHistoryNewestFirstWithoutRepeats() {
        WhereGoActivity whereGo = Host.start(WhereGoActivity.class);
        tap(whereGo.findViewById(R.id.txt_mine));
        Intent asked = shadowOf(whereGo).getNextStartedActivityForResult().intent;
        NavDestinationActivity start = Robolectric.buildActivity(NavDestinationActivity.class, asked).setup().get();
        // Picking the start shows the "my location" header; the destination searches in the loop
        // below hide it.
        assertEquals(View.VISIBLE, start.findViewById(R.id.head).getVisibility());
        tap(start.findViewById(R.id.head));
        shadowOf(whereGo).receiveResult(asked, shadowOf(start).getResultCode(), shadowOf(start).getResultIntent());
        // The start field then reads the app's "location" string, not an address.
        assertEquals(whereGo.getString(R.string.location), text(whereGo, R.id.txt_mine));
        // No destination has been chosen yet, so the history block is gone.
        assertEquals(View.GONE, whereGo.findViewById(R.id.ll_list).getVisibility());

        // 故宫 comes twice: the repeat must move it to the top, not add a second row.
        for (String word : new String[]{"故宫", "天安门", "故宫"}) {
            tap(whereGo.findViewById(R.id.txtSearch));
            asked = shadowOf(whereGo).getNextStartedActivityForResult().intent;
            NavDestinationActivity search = Robolectric.buildActivity(NavDestinationActivity.class, asked).setup().get();
            assertEquals(View.GONE, search.findViewById(R.id.head).getVisibility());
            search(search, word).performItemClick(null, 0, 0);
            shadowOf(whereGo).receiveResult(asked, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
            // Each choice sends WhereGoActivity on to the route preview; taking that intent here
            // leaves the queue empty for the next tap.
            assertTrue(shadowOf(whereGo).getNextStartedActivityForResult().intent.getComponent().getClassName()
                    .endsWith("NavigationActivity"));
        }
        // The history shows after the choices are stored, so the test waits for it.
        Host.waitUntil("the history", () -> whereGo.findViewById(R.id.ll_list).getVisibility() == View.VISIBLE);
        ListView history = whereGo.findViewById(R.id.list_history);
        // Two rows of name then address: 故宫 first as the newest pick, 天安门 only once.
        assertEquals(Arrays.asList("故宫博物院", "东城区景山前街4号", "天安门广场", "东城区东长安街"), Host.texts(history));

        // Position 1 is the 天安门 row, so the route it asks for ends at that POI's latitude.
        history.performItemClick(null, 1, 1);
        Intent route = shadowOf(whereGo).getNextStartedActivityForResult().intent;
        assertEquals(39.903182, route.getDoubleExtra("endlat", 0), 1e-9);
        assertEquals(Host.LAT, route.getDoubleExtra("startlat", 0), 1e-9);
    }

    // ---------------------------------------------------------------- route preview

    @Test
    public void routeDistanceInMetresOrKilometresAndTheTimeAtEighteenKmh() {
        // At 18 km/h (5 m/s) the time is the distance over 5 m/s: 635 m is 127 s, shown as 2; 20.5
        // km is about 4100 s, shown as 68; 56 m is about 11 s yet shown as 1, so a short walk
        // still reads one minute. Under 1000 m the distance is in metres, above it in km with one
        // decimal.
        assertEquals("635 m 约2分钟", preview(39.903182, 116.397755));
        assertEquals("1.1 km 约3分钟", preview(39.917839, 116.397029));
        assertEquals("20.5 km 约68分钟", preview(39.999982, 116.275461));
        assertEquals("56 m 约1分钟", preview(39.9092, 116.3975));
    }

    @Test
    public void routeUnavailableOrTooLongClosesThePreview() {
        // A latitude of 95 is outside -90..90, so no route is asked for and the preview is already
        // finishing when it starts, with a toast.
        NavigationActivity invalid = Host.start(NavigationActivity.class, route(95, 116.3975));
        assertTrue(invalid.isFinishing());
        assertEquals(invalid.getString(R.string.route_unavailable), ShadowToast.getTextOfLatestToast());

        // Shanghai is a valid point but too far: the failure comes back later, and the time field
        // stays empty.
        NavigationActivity tooLong = Host.start(NavigationActivity.class, route(31.240018, 121.490683));
        Host.waitUntil("the failure", tooLong::isFinishing);
        assertEquals("", text(tooLong, R.id.tv_time));
    }

    // ---------------------------------------------------------------- guidance

    @Test
    public void guidanceCountsDownAndArrives() throws Exception {
        NaviActivity navi = Host.start(NaviActivity.class, route(39.903182, 116.397755));
        View root = navi.getWindow().getDecorView();
        Host.waitUntil("the guidance panel", () -> Host.texts(root).size() > 2);
        String first = Host.texts(root).get(0);
        // Ten seconds of main-looper time must lower the metres left.
        idle(10);
        String later = Host.texts(root).get(0);
        assertTrue(first + " then " + later, remaining(later) < remaining(first));
        assertTrue(later, later.endsWith("约1分钟"));

        // After sixty more seconds the arrival dialog must be showing and must offer to quit
        // navigation.
        idle(60);
        Dialog arrived = Host.dialog();
        assertTrue(arrived instanceof AlertDialog && arrived.isShowing());
        assertTrue(Host.texts(arrived.getWindow().getDecorView()).contains(navi.getString(R.string.quit_navigation)));
        Host.click(arrived.getWindow().getDecorView(), navi.getString(android.R.string.ok));
        assertTrue(navi.isFinishing());
    }

    @Test
    public void backDuringGuidanceAsksBeforeQuitting() {
        NaviActivity navi = Host.start(NaviActivity.class, route(39.903182, 116.397755));
        Host.waitUntil("the guidance panel", () -> Host.texts(navi.getWindow().getDecorView()).size() > 2);
        // Back doesn't end guidance directly; it opens a confirmation first.
        back(navi);
        Dialog confirm = Host.dialog();
        assertTrue(confirm instanceof ConfirmDialog && confirm.isShowing());
        // Cancel keeps guidance running.
        Host.click(confirm.getWindow().getDecorView(), navi.getString(android.R.string.cancel));
        assertFalse(navi.isFinishing());

        back(navi);
        Host.click(Host.dialog().getWindow().getDecorView(), navi.getString(android.R.string.ok));
        assertTrue(navi.isFinishing());
        // Quitting guidance leads back to WhereGoActivity.
        Host.next(navi, WhereGoActivity.class);
    }

    // ---------------------------------------------------------------- helpers

    /** From the launcher: disclaimer accepted, a new account (with the bike on the air bound to it) logs in. */
    private <T extends Activity> T startAsNewUser(boolean withBike, Class<T> after) {
        // Pre-increment, so the first account is maps1 and later ones never repeat an email in
        // this run.
        String email = "maps" + (++users) + "@example.com";
        Host.server().addUser(email, "地图" + users, "maps123");
        if (withBike) Host.server().addBike(email, bike.getVin(), "我的车");
        FlashActivity flash = Host.start(FlashActivity.class);
        // FlashActivity asks for the disclaimer first; accepting it and handing back its result
        // code lets the splash go on to login.
        Intent asked = shadowOf(flash).getNextStartedActivityForResult().intent;
        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, asked).setup().get();
        disclaimer.findViewById(R.id.btn_accept).performClick();
        shadowOf(flash).receiveResult(asked, shadowOf(disclaimer).getResultCode(), null);
        Host.waitUntil("the splash to go on", flash::isFinishing);
        LoginActivity login = Host.next(flash, LoginActivity.class);
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText("maps123");
        tap(login.findViewById(R.id.tv_login));
        Host.waitUntil("the login", login::isFinishing);
        // The BLE service is bound after login, before the next screen is taken.
        Host.bindBleService();
        return Host.next(login, after);
    }

    /** Types the word and waits for the results. */
    private static void locationOff() {
        // Turns off both location providers on the shadow LocationManager, so any fix the app asks
        // for afterwards fails.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    private static ListView search(NavDestinationActivity search, String word) {
        ((EditText) search.findViewById(R.id.ed_input)).setText(word);
        ListView results = search.findViewById(R.id.listView);
        // Results count only when the list is visible and has rows; for an empty field the list
        // stays invisible, as the where-to-go test shows.
        Host.waitUntil("the results for " + word, () -> results.getVisibility() == View.VISIBLE && results.getChildCount() > 0);
        return results;
    }

    private static Intent route(double endLat, double endLng) {
        // The start is always the host's fix; only the destination varies between callers.
        return new Intent(RuntimeEnvironment.getApplication(), Activity.class).putExtra("startlat", Host.LAT)
                .putExtra("startlng", Host.LNG).putExtra("endlat", endLat).putExtra("endlng", endLng);
    }

    /** The route preview's distance, unit and time for a walk from the host's fix. */
    private static String preview(double endLat, double endLng) {
        NavigationActivity preview = Host.start(NavigationActivity.class, route(endLat, endLng));
        // The time is filled last, once the route has come back.
        Host.waitUntil("the route", () -> text(preview, R.id.tv_time).length() > 0);
        return text(preview, R.id.tv_distance) + " " + text(preview, R.id.distance_unit) + " " + text(preview, R.id.tv_time);
    }

    /** Metres in a guidance panel text such as "剩余 552米  约1分钟". */
    private static int remaining(String panel) {
        // "剩余 552米  约1分钟" gives 552. Text of another shape comes back whole from replaceAll, and
        // parseInt then throws.
        return Integer.parseInt(panel.replaceAll("^剩余 (\\d+)米.*$", "$1"));
    }

    /** Taps the station's marker the way the map hands a tap on it to the activity's listener. */
    private static void tapMarker(ServiceStationActivity activity, int index) throws Exception {
        AMap map = ((MapView) activity.findViewById(R.id.mapView)).getMap();
        // The activity's own markers, in the order it added them; index picks the station.
        Field markers = ServiceStationActivity.class.getDeclaredField("markers");
        markers.setAccessible(true);
        Marker marker = ((List<Marker>) markers.get(activity)).get(index);
        // AMap keeps its listeners on an inner object in field a. The loop gives the marker to the
        // first field of that object that holds an OnMarkerClickListener, and that listener is the
        // activity's own.
        Field delegate = AMap.class.getDeclaredField("a");
        delegate.setAccessible(true);
        Object inner = delegate.get(map);
        for (Field f : inner.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            if (f.get(inner) instanceof AMap.OnMarkerClickListener) {
                ((AMap.OnMarkerClickListener) f.get(inner)).onMarkerClick(marker);
                return;
            }
        }
        // Without a listener the test fails here rather than skipping the tap.
        throw new AssertionError("no marker click listener on the map");
    }

    private static void tap(View view) {
        // performClick runs the listener at once; idling then runs what it posted, such as a
        // started activity or a dialog.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The back key, down and up, as the window hands it to the activity. */
    private static void back(Activity activity) {
        // Activity starts tracking the back key on down and calls onBackPressed on the matching
        // up, so both events are needed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock by the given seconds, running every task that falls due
        // on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the view isn't a TextView, and NullPointerException if the
        // id isn't in the layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<ListView> lists(View view, List<ListView> found) {
        // Depth-first, so lists come in view-tree order; the one list passed in is filled and
        // returned.
        if (view instanceof ListView) found.add((ListView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) lists(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        // Reads the adapter, not the shown rows, so items off screen count too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(String.valueOf(list.getAdapter().getItem(i)));
        return items;
    }
}

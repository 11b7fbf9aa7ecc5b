/*
 * Sets up the Robolectric host for the app tests. server() starts a StandInServer once and points
 * the app's address settings at it; prepare() builds on it by granting permissions, switching on
 * location with a fix at LAT/LNG, enabling Bluetooth and registering a fresh SimulatedBike.
 * waitUntil and run step the main looper while sleeping real time, so background threads get time
 * to work. start and next record each ActivityController in `opened`, and closeAll destroys them.
 * find, texts and click walk view trees by their text.
 */
package com.renrevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qiniu.conf.Conf;
import com.renrevex.app.config.Constants;
import com.renrevex.app.service.BleService;
import com.renrevex.app.config.S;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.bike.BleAir;
import standin.bike.SimulatedBike;
import standin.server.StandInServer;

/**
 * The host's part, for the start and the tests: the stand-in server with the app's settings
 * pointed at it, granted permissions, location and Bluetooth on, the bike advertising, and the
 * launcher's part of starting the activities the app asks for.
 */
public final class Host {
    /**
     * The fixed position that prepare() feeds to the GPS provider.
     */
    public static final double LAT = 39.9087;
    public static final double LNG = 116.3975;

    /**
     * Stays null until the first server() call and is then shared for the life of the class
     * loader.
     */
    private static StandInServer server;
    /**
     * Grows with every start or next until closeAll empties it.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private Host() {
    }

    /** Starts the server once per class loader and points the app's addresses at it. */
    public static StandInServer server() {
        // The addresses are set only on the first call; later calls reuse the running server.
        if (server == null) {
            server = StandInServer.start();
            S.httpServerPath = server.base();
            Constants.httpRegisterPath = server.base() + "passport/";
            Conf.UP_HOST = server.base() + "qiniu/";
        }
        // Runs on every call, so any mismatch between Constants.httpServerPath and the server's
        // base fails the caller at once.
        if (!server.base().equals(Constants.httpServerPath)) {
            throw new IllegalStateException("Constants was loaded before the server address was set");
        }
        return server;
    }

    /** Server, permissions, location and Bluetooth on; returns a new bike on the air. */
    public static SimulatedBike prepare() {
        server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // BleAir is reset before the new bike registers.
        BleAir.reset();
        return new SimulatedBike().register();
    }

    /** Robolectric binds a service only to a binder it is given: the app's own BleService. */
    public static BleService bindBleService() {
        Application app = RuntimeEnvironment.getApplication();
        BleService service = Robolectric.buildService(BleService.class).create().get();
        // Any bind to the BleService component then receives this instance's binder, which comes
        // from onBind(null).
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(null));
        return service;
    }

    /** The bike's advertisement reaches every LE scan that is running. */
    public static void advertise(SimulatedBike bike) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Iterates over a copy, so a callback that stops its scan inside onLeScan does not change
        // the list being walked; the signal strength is reported as -50.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(adapter.getRemoteDevice(bike.getAddress()), -50, bike.getScanRecord());
        }
    }

    /** Runs the main looper (its clock going twice as fast as real time) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The 20-second deadline is measured in real time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Each pass advances looper time by 20 ms but sleeps only 10 ms, so about 1 s of real
            // waiting moves the looper about 2 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever the final check or the last step left due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the looper and the background work run for a while of real time. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition reads the real clock, so the looper advances roughly twice millis.
        waitUntil("time", () -> System.currentTimeMillis() >= end);
    }

    /** The launcher's part: starts the activity that the given one asked for last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Starts made from a non-activity context are recorded on the application, so it is
        // checked when the activity has none.
        if (intent == null) intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A missing intent shows as "null" in the message.
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + intent);
        }
        return start(expected, intent);
    }

    public static <T extends Activity> T start(Class<T> activity) {
        return start(activity, new Intent(RuntimeEnvironment.getApplication(), activity));
    }

    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
        // Recorded before setup, so an activity that fails while setting up is still in the list
        // for closeAll.
        opened.add(controller);
        return controller.setup().get();
    }

    /** The system's part at the end: destroys what start and next opened, newest first. */
    public static void closeAll() {
        // Walks backwards, so later activities are destroyed before the ones that started them.
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = opened.get(i);
            // Skips already destroyed activities; finishing ones go straight to destroy without
            // pause and stop.
            if (!controller.get().isDestroyed()) {
                if (!controller.get().isFinishing()) controller.pause().stop();
                controller.destroy();
            }
        }
        opened.clear();
    }

    public static Dialog dialog() {
        // The most recently shown dialog, or null if there is none.
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the view under root whose text is the given text. */
    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no view with text " + text + " in " + texts(root));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View find(View root, String text) {
        // Depth-first, root before children, first match in child order; unlike texts(), it also
        // finds views that are not visible.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts that are shown under root. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, and empty texts are dropped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Draws the view into target/screens/name.png. */
    public static File screenshot(View root, String name) throws Exception {
        // A view that has never been laid out is measured at exactly 720 wide and up to 1280 tall.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its parent directories are created as
        // needed.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}

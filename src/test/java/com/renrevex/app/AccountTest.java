/*
 * Robolectric tests that walk the app's account flows from the splash screen onward. They cover
 * the disclaimer, the runtime-permission and location-service prompts, email and Xiaomi login,
 * registration, password reset, and the user and app setting screens down to logging out. Screens
 * are driven with the tap and type helpers, and tap idles the main looper after each click so
 * posted work runs before the next assertion. Server answers come back later, so their effects are
 * awaited with Host.waitUntil rather than asserted straight after a tap. The helpers at the end
 * chain the splash, the disclaimer and the login screen so each test can begin at the point it
 * needs.
 */
package com.renrevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrevex.app.activity.APPSettingActivity;
import com.renrevex.app.activity.AboutActivity;
import com.renrevex.app.activity.DisclaimerActivity;
import com.renrevex.app.activity.EmptyGarageActivity;
import com.renrevex.app.activity.FindPswActivity;
import com.renrevex.app.activity.FlashActivity;
import com.renrevex.app.activity.HomeActivity;
import com.renrevex.app.activity.LoginActivity;
import com.renrevex.app.activity.RegisterActivity;
import com.renrevex.app.activity.ScanActivity;
import com.renrevex.app.activity.ServiceStationActivity;
import com.renrevex.app.activity.SettingActivity;
import com.renrevex.app.activity.TestActivity;
import com.renrevex.app.activity.UserSettingActivity;
import com.renrevex.app.biz.BikeBiz;
import com.renrevex.app.biz.UserBiz;
import com.renrevex.app.config.Constants;
import com.renrevex.app.module.MiOauth;
import com.renrevex.app.module.MiUser;
import com.renrevex.app.module.LoginUser;
import com.renrevex.app.module.db.DbBike;
import com.renrevex.app.module.db.DbUser;
import com.renrevex.app.utils.QiniuUtil;
import com.google.gson.Gson;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import li.xiangyang.android.android_webexplorer.WebExplorerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/**
 * Account jobs, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Kept so tearDown can restore the account that the Xiaomi tests replace or set to null.
     */
    private static final XiaomiOAuthorize.LocalAccount MI_ACCOUNT = XiaomiOAuthorize.localAccount;
    private static final String PASSWORD = "secret1";
    /**
     * Static, so it counts across all tests in the class and every account from newUser gets a
     * distinct email and name.
     */
    private static int users;
    private StandInServer server;

    @Before
    public void setUp() {
        Host.prepare();
        server = Host.server();
        // the DB is fresh per test, the caches of the current user and bike are not
        UserBiz.deleteCurrentUser();
        BikeBiz.deleteCurrentBike();
    }

    /**
     * The Xiaomi account is a static field, so it is restored here to keep a replaced account from
     * leaking into later tests.
     */
    @After
    public void tearDown() {
        Host.closeAll();
        XiaomiOAuthorize.localAccount = MI_ACCOUNT;
    }

    /**
     * The splash asks for the disclaimer with a started-for-result intent. The test builds that
     * activity itself and passes its result back by hand, because the Robolectric shadow only
     * records the start.
     */
    @Test
    public void splashShowsTheDisclaimerAndAcceptingLeadsToLogin() {
        FlashActivity flash = Host.start(FlashActivity.class);
        Intent asked = shadowOf(flash).getNextStartedActivityForResult().intent;
        assertEquals(DisclaimerActivity.class.getName(), asked.getComponent().getClassName());

        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, asked).setup().get();
        disclaimer.findViewById(R.id.btn_accept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(disclaimer).getResultCode());
        shadowOf(flash).receiveResult(asked, Activity.RESULT_OK, null);

        // The splash moves on asynchronously, so the wait must come before looking for the login
        // screen.
        Host.waitUntil("the splash to go on", flash::isFinishing);
        Host.next(flash, LoginActivity.class);
    }

    @Test
    public void decliningTheDisclaimerClosesTheApp() {
        FlashActivity flash = Host.start(FlashActivity.class);
        Intent asked = shadowOf(flash).getNextStartedActivityForResult().intent;
        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, asked).setup().get();
        disclaimer.findViewById(R.id.btn_decline).performClick();
        shadowOf(flash).receiveResult(asked, shadowOf(disclaimer).getResultCode(), null);
        assertTrue(flash.isFinishing());
    }

    @Test
    public void aDeniedPermissionAsksToQuitOrOpenTheSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<FlashActivity> controller = Robolectric.buildActivity(FlashActivity.class).setup();
        FlashActivity flash = accept(controller.get());
        denyAskedPermission(flash);
        Dialog dialog = Host.dialog();
        assertTrue(Host.texts(root(dialog)).contains(flash.getString(R.string.permission_camera_required)));
        Host.click(root(dialog), flash.getString(R.string.setting));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(flash).getNextStartedActivity().getAction());

        // back from the settings with the permission granted, the chain runs again and goes on
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Pausing and resuming acts as the return from the settings screen, and the splash must
        // then check its permissions again and move on.
        controller.pause().resume();
        Host.waitUntil("the splash to go on", flash::isFinishing);
        Host.next(flash, LoginActivity.class);

        // denied again on another start: quit closes the splash
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        FlashActivity again = Host.start(FlashActivity.class);
        denyAskedPermission(again);
        Host.click(root(Host.dialog()), again.getString(R.string.quit));
        assertTrue(again.isFinishing());
    }

    @Test
    public void locationServicesOffAskToTurnThemOn() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are turned off; turning only the network one back on later must be enough
        // for the splash to continue.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<FlashActivity> controller = Robolectric.buildActivity(FlashActivity.class).setup();
        FlashActivity flash = accept(controller.get());
        View dialog = root(Host.dialog());
        assertTrue(Host.texts(dialog).contains(flash.getString(R.string.permission_need_location_service_enabled)));
        Host.click(dialog, flash.getString(android.R.string.ok));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(flash).getNextStartedActivity().getAction());
        // Sending the user to the settings must leave the splash open, so it can resume when the
        // user comes back.
        assertFalse(flash.isFinishing());

        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        controller.pause().resume();
        Host.waitUntil("the splash to go on", flash::isFinishing);
        Host.next(flash, LoginActivity.class);
    }

    @Test
    public void updateDbUserInsertsAnAbsentUserOnlyWithItsFirstBike() {
        String email = newUser("Rule");
        server.addBike(email, "LRULE0000000001", "First");
        server.addBike(email, "LRULE0000000002", "Second");
        // The server's sign-in answer goes through Gson into LoginUser, the same shape the app
        // receives.
        LoginUser first = new Gson().fromJson(server.signIn(email).toString(), LoginUser.class);
        UserBiz.updateDbUser(first);
        UserBiz.updateDbUser(new Gson().fromJson(server.signIn(email).toString(), LoginUser.class));
        assertEquals(1, DataSupport.findAll(DbUser.class).size());
        assertEquals(first.getToken(), UserBiz.getCurrentUser().getToken());
        assertEquals(first.getUser().getId(), UserBiz.getCurrentUserId());
        assertEquals(1, DataSupport.findAll(DbBike.class).size());
        assertEquals("First", BikeBiz.getCurrentBike().getName());
    }

    @Test
    public void emailLoginOpensTheEmptyGarage() {
        LoginActivity login = toLogin();
        type(login, R.id.username, "rider@example.com");
        type(login, R.id.password, "rider123");
        tap(login, R.id.tv_login);
        Host.waitUntil("login to go on", login::isFinishing);
        Host.next(login, EmptyGarageActivity.class);
        DbUser user = UserBiz.getCurrentUser();
        assertEquals("骑行者", user.getName());
        assertEquals(server.user("rider@example.com").get("id"), user.getServer_id());
        assertNotNull(user.getToken());
    }

    @Test
    public void loginTellsWhatIsWrongAndShowsThePassword() {
        LoginActivity login = toLogin();
        tap(login, R.id.tv_login);
        assertEquals(login.getString(R.string.email_required), toast());
        type(login, R.id.username, "rider@example.com");
        type(login, R.id.password, "  ");
        tap(login, R.id.tv_login);
        assertEquals(login.getString(R.string.input_your_password), toast());

        type(login, R.id.password, "wrong-one");
        tap(login, R.id.tv_login);
        Host.waitUntil("the wrong password message", () -> login.getString(R.string.wrong_password).equals(toast()));
        type(login, R.id.username, "nobody@example.com");
        tap(login, R.id.tv_login);
        Host.waitUntil("the unknown email message", () -> login.getString(R.string.email_not_registered).equals(toast()));
        assertFalse(login.isFinishing());
        assertNull(UserBiz.getCurrentUser());

        EditText password = login.findViewById(R.id.password);
        // The eye button toggles the field between visible text and a masked password, and a
        // second tap must restore the exact masked type.
        tap(login, R.id.btn_psw_eye);
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        tap(login, R.id.btn_psw_eye);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void xiaomiLoginLogsInALinkedAccountOnly() {
        LoginActivity login = toLogin();
        XiaomiOAuthorize.localAccount = new XiaomiOAuthorize.LocalAccount("2000002", "mi-open-id-unlinked",
                "Someone", "http://avatar.example/mi/2000002.jpg");
        tap(login, R.id.tv_mi);
        Host.waitUntil("the not-registered message", () -> "此用户尚未注册骑记帐号".equals(toast()));
        assertFalse(login.isFinishing());
        assertNull(UserBiz.getCurrentUser());

        XiaomiOAuthorize.localAccount = MI_ACCOUNT;
        tap(login, R.id.tv_mi);
        Host.waitUntil("login to go on", login::isFinishing);
        Host.next(login, EmptyGarageActivity.class);
        assertEquals("mi.user@example.com", UserBiz.getCurrentUser().getEmail());
    }

    @Test
    public void aGivenUpXiaomiSignInFailsOnce() {
        XiaomiOAuthorize.localAccount = null;
        AtomicInteger failures = new AtomicInteger();
        new MiOauth(0L, "http://app-site.example/login/oauth").loginWithXiaomi(Host.start(LoginActivity.class), new MiOauth.OnMiAuthListen() {
            @Override public void onFailed(Exception e) { failures.incrementAndGet(); }
            @Override public void onSuccess(MiUser user) { }
        });
        Host.waitUntil("the failure", () -> failures.get() > 0);
        Host.run(300);
        assertEquals(1, failures.get());
    }

    @Test
    public void registeringGoesOnToTheUserSettingsAndTheEmptyGarage() {
        LoginActivity login = toLogin();
        tap(login, R.id.tv_register);
        Intent asked = shadowOf(login).getNextStartedActivityForResult().intent;
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, asked).setup().get();
        fillRegister(register, "first.ride@example.com", "FirstRide", "newpass1", "newpass1");
        tap(register, R.id.tv_register);
        Host.waitUntil("register to go on", register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("FirstRide", UserBiz.getCurrentUser().getName());

        shadowOf(login).receiveResult(asked, Activity.RESULT_OK, null);
        UserSettingActivity settings = Host.next(login, UserSettingActivity.class);
        assertEquals("first.ride@example.com", text(settings, R.id.tv_email));
        // OnClickReturn is called directly with a null view, in place of a click on the return
        // button.
        settings.OnClickReturn(null);
        Host.next(settings, EmptyGarageActivity.class);
    }

    @Test
    public void registerTellsWhatIsWrong() {
        RegisterActivity register = Host.start(RegisterActivity.class);
        // Each row holds the email, nickname, password and repeated password, then a
        // string-resource name expected either in the inline error view or as a toast; exactly one
        // of the last two is set.
        String[][] cases = {
                {"", "NewRider", "newpass1", "newpass1", null, "email_required"},
                {"new.rider@example.com", " ", "newpass1", "newpass1", null, "nickname_required"},
                {"new.rider@", "NewRider", "newpass1", "newpass1", "wrong_email_address_format", null},
                {"new.rider@example.com", "NewRider", "newpass1", "", "password_not_match", null},
                {"new.rider@example.com", "NewRider", "newpass1", "newpass2", "password_not_match", null},
                {"new.rider@example.com", "NewRider", "short", "short", "password_format", null},
                {"new.rider@example.com", "骑行者", "newpass1", "newpass1", null, "nickname_taken"},
                {"rider@example.com", "NewRider", "newpass1", "newpass1", null, "email_registered"},
                {"new.rider@example.com", "ab", "newpass1", "newpass1", null, "nickname_format"},
        };
        TextView error = register.findViewById(R.id.tv_psw_error);
        for (String[] c : cases) {
            // Reset so that a toast left from the previous row cannot satisfy this row's wait.
            ShadowToast.reset();
            fillRegister(register, c[0], c[1], c[2], c[3]);
            tap(register, R.id.tv_register);
            if (c[4] != null) {
                assertEquals(c[0] + "/" + c[3], string(register, c[4]), error.getText().toString());
                assertEquals(View.VISIBLE, error.getVisibility());
                // Typing in the repeat field must hide the inline error again before the next row.
                type(register, R.id.ed_check_psw, "x");
                assertEquals(View.INVISIBLE, error.getVisibility());
            } else {
                Host.waitUntil(c[5], () -> string(register, c[5]).equals(toast()));
            }
        }
        assertFalse(register.isFinishing());
        // No row may create the new account on the server.
        assertNull(server.user("new.rider@example.com"));
    }

    @Test
    public void aPassportAnswerWithoutATicketEndsTheWaitWithAMessage() throws Exception {
        LoginActivity login = toLogin();
        com.sun.net.httpserver.HttpServer passport = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        passport.createContext("/", exchange -> {
            // The declared length 2 matches the two-byte body.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        passport.start();
        // Constants.httpRegisterPath is static and shared, so the old value is put back in
        // finally, even when an assertion fails.
        String path = Constants.httpRegisterPath;
        Constants.httpRegisterPath = "http://127.0.0.1:" + passport.getAddress().getPort() + "/";
        try {
            type(login, R.id.username, "rider@example.com");
            type(login, R.id.password, "rider123");
            tap(login, R.id.tv_login);
            Host.waitUntil("the login failure", () -> login.getString(R.string.fail).equals(toast()));
            assertFalse(Host.dialog().isShowing());

            ShadowToast.reset();
            RegisterActivity register = Host.start(RegisterActivity.class);
            fillRegister(register, "no.ticket@example.com", "NoTicket", "newpass1", "newpass1");
            tap(register, R.id.tv_register);
            Host.waitUntil("the register failure", () -> register.getString(R.string.fail).equals(toast()));
            assertFalse(Host.dialog().isShowing());
        } finally {
            Constants.httpRegisterPath = path;
            passport.stop(0);
        }
    }

    @Test
    public void forgottenPasswordIsReset() {
        LoginActivity login = toLogin();
        tap(login, R.id.login_forget);
        FindPswActivity find = Host.next(login, FindPswActivity.class);
        tap(find, R.id.btn_reset);
        assertEquals(find.getString(R.string.email_required), toast());
        type(find, R.id.ed_email, "nobody@example.com");
        tap(find, R.id.btn_reset);
        Host.waitUntil("the failure", () -> (find.getString(R.string.fail) + ":账号不存在").equals(toast()));
        type(find, R.id.ed_email, "rider@example.com");
        tap(find, R.id.btn_reset);
        Host.waitUntil("the reset", find::isFinishing);
        assertEquals(find.getString(R.string.reset_password_sent), toast());
        assertEquals(1, server.passwordResets().size());
    }

    @Test
    public void userSettingsEditTheProfileAndTheAvatar() throws Exception {
        String email = newUser("Profile");
        EmptyGarageActivity garage = logIn(email, PASSWORD, EmptyGarageActivity.class);
        tap(garage, R.id.img_setting);
        APPSettingActivity appSetting = Host.next(garage, APPSettingActivity.class);
        tap(appSetting, R.id.rlUserSetting);
        UserSettingActivity settings = Host.next(appSetting, UserSettingActivity.class);
        assertEquals(settings.getString(R.string.not_set), text(settings, R.id.tv_gender));

        tap(settings, R.id.rl_nickname);
        Dialog input = Host.dialog();
        ((EditText) find(root(input), EditText.class)).setText("Speedy");
        Host.click(root(input), settings.getString(android.R.string.ok));
        Host.waitUntil("the new name", () -> "Speedy".equals(text(settings, R.id.tv_nickname)));
        assertEquals("Speedy", server.user(email).get("name"));
        assertEquals("Speedy", DataSupport.findFirst(DbUser.class).getName());

        tap(settings, R.id.rl_gender);
        Host.click(root(Host.dialog()), settings.getString(R.string.female));
        Host.waitUntil("the new gender", () -> settings.getString(R.string.female).equals(text(settings, R.id.tv_gender)));
        // The server stores female as sex 2.
        assertEquals(2, server.user(email).get("sex"));

        tap(settings, R.id.rl_avator);
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked content URI is backed by a registered stream holding the 40 by 40 PNG, so the
        // avatar shown later must be 40 pixels wide.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] png = png();
        shadowOf(settings.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png));
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Host.waitUntil("the avatar saved", () -> UserBiz.getCurrentUser().getAvatar_path() != null);
        String key = UserBiz.getCurrentUser().getAvatar_path();
        assertEquals(key, server.user(email).get("avatar_path"));
        // The upload stored under the saved key must have the PNG's exact length.
        assertEquals(png.length, server.upload(key).length);
        // Only the token's shape is checked: three colon-separated parts, the middle one 27 word
        // or dash characters followed by an equals sign.
        assertTrue(QiniuUtil.generateNormalUploadToken(settings, "miridingimages", key).matches("[\\w-]+:[\\w-]{27}=:[\\w-]+=*"));
        ImageView avatar = settings.findViewById(R.id.iv_avator);
        Host.waitUntil("the avatar shown", () -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 40);

    }

    @Test
    public void appSettingsSwitchTheUnitOpenTheirPagesAndLogOut() {
        String email = newUser("Units");
        server.addBike(email, "LTEST0000000001", "Road");
        Host.bindBleService();
        Intent toHome = shadowOf(logIn(email, PASSWORD)).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, toHome).setup();
        try {
            HomeActivity home = controller.get();
            assertTrue(Host.texts(home.findViewById(R.id.text_distance)).toString().contains("km"));
            tap(home, R.id.iv_more);
            APPSettingActivity setting = Host.next(home, APPSettingActivity.class);
            assertEquals(setting.getString(R.string.metric), text(setting, R.id.txtUintSystem));

            tap(setting, R.id.rl_unit_switch);
            Host.click(root(Host.dialog()), setting.getString(R.string.imperial));
            Host.waitUntil("the unit saved", () -> setting.getString(R.string.imperial).equals(text(setting, R.id.txtUintSystem)));
            // The unit is checked in the server's nested settings map as well as in the local user
            // row.
            assertEquals("mile", ((Map<?, ?>) server.user(email).get("settings")).get("unit_distance"));
            assertEquals("mile", DataSupport.findFirst(DbUser.class).getUint_distance());
            assertTrue(Host.texts(home.findViewById(R.id.text_distance)).toString().contains("mi"));

            tap(setting, R.id.rlHelp);
            assertTrue(Host.next(setting, WebExplorerActivity.class).getIntent().getStringExtra("url").startsWith("http"));
            tap(setting, R.id.rlDataRight);
            Map<?, ?> headers = (Map<?, ?>) Host.next(setting, WebExplorerActivity.class).getIntent().getSerializableExtra("headers");
            // The data-rights page must get the current user's token in its request headers.
            assertEquals(UserBiz.getCurrentUser().getToken(), headers.get("X-IR-USER-TOKEN"));
            tap(setting, R.id.rlServiceStation);
            Host.next(setting, ServiceStationActivity.class);
            tap(setting, R.id.rl_about);
            AboutActivity about = Host.next(setting, AboutActivity.class);
            assertEquals(about.getString(R.string.version_format, "1.0"), text(about, R.id.tv_version));

            tap(setting, R.id.rlUserSetting);
            UserSettingActivity settings = Host.next(setting, UserSettingActivity.class);
            // Logging out must clear the cached user and bike as well as both tables.
            tap(settings, R.id.txtLogout);
            Host.next(settings, LoginActivity.class);
            assertNull(UserBiz.getCurrentUser());
            assertNull(BikeBiz.getCurrentBike());
            assertTrue(DataSupport.findAll(DbUser.class).isEmpty());
            assertTrue(DataSupport.findAll(DbBike.class).isEmpty());
        } finally {
            // a home screen left behind would answer the next tests' events
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void theNextStartGoesToTheGarageOfTheLoggedInUser() {
        EmptyGarageActivity garage = logIn("rider@example.com", "rider123", EmptyGarageActivity.class);
        tap(garage, R.id.btn_add_bike);
        assertEquals(ScanActivity.class.getName(), shadowOf(garage).getNextStartedActivity().getComponent().getClassName());

        FlashActivity flash = Host.start(FlashActivity.class);
        Host.waitUntil("the splash to go on", flash::isFinishing);
        Host.next(flash, EmptyGarageActivity.class);
    }

    @Test
    public void oldSettingScreenSwitchesTheUnit() {
        logIn(newUser("OldSetting"), PASSWORD, EmptyGarageActivity.class);
        SettingActivity setting = Host.start(SettingActivity.class);
        tap(setting, R.id.tv_unitswitch);
        Host.click(root(Host.dialog()), setting.getString(R.string.imperial));
        Host.waitUntil("the unit saved", () -> "mile".equals(UserBiz.getCurrentUser().getUint_distance()));
        tap(setting, R.id.tv_usersetting);
        Host.next(setting, UserSettingActivity.class);
    }

    @Test
    public void testScreenSignsInWithXiaomi() throws Exception {
        TestActivity test = Host.start(TestActivity.class);
        Host.click(root(test), test.getString(R.string.test_oauth));
        java.lang.reflect.Field field = TestActivity.class.getDeclaredField("miUser");
        field.setAccessible(true);
        MiUser miUser = (MiUser) field.get(test);
        Host.waitUntil("the open id", () -> "mi-open-id-1".equals(miUser.openId));
    }

    // ------------------------------------------------------------------ helpers

    /** The app's start as a new user: the splash, and the disclaimer accepted. */
    private static FlashActivity accept(FlashActivity flash) {
        // The result code is whatever the disclaimer set after the accept tap, handed back to the
        // splash by hand.
        Intent asked = shadowOf(flash).getNextStartedActivityForResult().intent;
        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, asked).setup().get();
        tap(disclaimer, R.id.btn_accept);
        shadowOf(flash).receiveResult(asked, shadowOf(disclaimer).getResultCode(), null);
        return flash;
    }

    /** ... and the permissions granted: the login screen. */
    private static LoginActivity toLogin() {
        // Waits for the splash to finish before asking for the login screen it started.
        FlashActivity flash = accept(Host.start(FlashActivity.class));
        Host.waitUntil("the splash to go on", flash::isFinishing);
        return Host.next(flash, LoginActivity.class);
    }

    /**
     * Also follows the screen that login opened and checks that it is of class next.
     */
    private static <T extends Activity> T logIn(String email, String password, Class<T> next) {
        return Host.next(logIn(email, password), next);
    }

    /**
     * Returns the finished login screen so the caller can inspect which activity it started.
     */
    private static LoginActivity logIn(String email, String password) {
        LoginActivity login = toLogin();
        type(login, R.id.username, email);
        type(login, R.id.password, password);
        tap(login, R.id.tv_login);
        Host.waitUntil("login to go on", login::isFinishing);
        return login;
    }

    /** An account of its own for a test that changes it (the server lives as long as the class loader). */
    private String newUser(String name) {
        // users is incremented before use, so the third call overall, newUser("Units"), gives
        // units3 at the example domain and the name Units3.
        String email = name.toLowerCase() + (++users) + "@example.com";
        server.addUser(email, name + users, PASSWORD);
        return email;
    }

    /** The user answers "deny" to the permission the splash asked for last. */
    private static void denyAskedPermission(FlashActivity flash) {
        // Replays the last request's first permission and request code as a denial, then idles the
        // looper so the resulting dialog is showing.
        String asked = shadowOf(flash).getLastRequestedPermission().requestedPermissions[0];
        flash.onRequestPermissionsResult(shadowOf(flash).getLastRequestedPermission().requestCode,
                new String[]{asked}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fillRegister(RegisterActivity register, String email, String name, String psw, String check) {
        type(register, R.id.ed_phone, email);
        type(register, R.id.ed_name, name);
        type(register, R.id.ed_new_psw, psw);
        type(register, R.id.ed_check_psw, check);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick returns false when no click listener ran, so the message names the resource
        // of a tap that did nothing.
        assertTrue("tap " + activity.getResources().getResourceEntryName(id), view.performClick());
        // Runs the work the click posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String string(Activity activity, String name) {
        // Resolves a string by its resource name, which lets the register table hold names instead
        // of ids.
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    private static View root(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null.
     */
    private static View find(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static byte[] png() {
        // The 40-pixel size is what the avatar check compares against once the picture is shown.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFE06010);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}

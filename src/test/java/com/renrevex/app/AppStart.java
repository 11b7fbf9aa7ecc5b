/*
 * Walks the app's first run once, as a user would, and prints each screen. It launches
 * FlashActivity with a launcher intent, acts out the disclaimer that the splash asks for, and logs
 * in with a seed account that has no bike. The run ends at the empty garage. Every screen is saved
 * through Host.screenshot and its texts are printed, so the test records screens and makes only
 * the waits' checks.
 */
package com.renrevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.renrevex.app.activity.DisclaimerActivity;
import com.renrevex.app.activity.EmptyGarageActivity;
import com.renrevex.app.activity.FlashActivity;
import com.renrevex.app.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs APP and FlashActivity in Robolectric as the launcher would, plays the
 * host's part, and leaves each screen as target/screens/*.png with its texts on the console.
 * The user accepts the disclaimer, logs in with a seed account and arrives at the empty garage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.prepare();
        // Prints the base address of the server the app talks to in this run.
        System.out.println("stand-in server: " + Host.server().base());
        // A MAIN/LAUNCHER intent aimed at FlashActivity, matching how a launcher opens the app.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), FlashActivity.class);
        FlashActivity flash = Host.start(FlashActivity.class, launch);
        show(flash, "1-flash");

        // The splash asks for the disclaimer by starting it for a result; that intent is read back
        // here.
        Intent asked = shadowOf(flash).getNextStartedActivityForResult().intent;
        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, asked).setup().get();
        show(disclaimer, "2-disclaimer");
        Host.click(disclaimer.getWindow().getDecorView(), disclaimer.getString(R.string.disclaimer_accept));
        // Returns whatever result code the accept button set, so the splash goes on only if
        // accepting really sets one it takes.
        shadowOf(flash).receiveResult(asked, shadowOf(disclaimer).getResultCode(), null);
        Host.waitUntil("the splash to go on", flash::isFinishing);

        LoginActivity login = Host.next(flash, LoginActivity.class);
        show(login, "3-login");

        // The user logs in with a seed account, which has no bike yet.
        ((EditText) login.findViewById(R.id.username)).setText("rider@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("rider123");
        login.findViewById(R.id.tv_login).performClick();
        Host.waitUntil("the login", login::isFinishing);
        show(Host.next(login, EmptyGarageActivity.class), "4-empty-garage");
        // Closes every screen still open, so nothing keeps running after the test.
        Host.closeAll();
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "): "
                + Host.screenshot(activity.getWindow().getDecorView(), name));
        // One indented line per text, in the order Host.texts returns them.
        for (String text : Host.texts(activity.getWindow().getDecorView())) System.out.println("   " + text);
    }
}

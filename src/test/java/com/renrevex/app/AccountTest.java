package com.renrevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.renrevex.app.activity.DisclaimerActivity;
import com.renrevex.app.activity.FlashActivity;
import com.renrevex.app.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Account jobs, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void setUp() {
        Host.prepare();
    }

    @Test
    public void splashShowsTheDisclaimerAndAcceptingLeadsToLogin() {
        FlashActivity flash = Host.start(FlashActivity.class);
        Intent asked = shadowOf(flash).getNextStartedActivityForResult().intent;
        assertEquals(DisclaimerActivity.class.getName(), asked.getComponent().getClassName());

        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, asked).setup().get();
        disclaimer.findViewById(R.id.btn_accept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(disclaimer).getResultCode());
        shadowOf(flash).receiveResult(asked, Activity.RESULT_OK, null);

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
}

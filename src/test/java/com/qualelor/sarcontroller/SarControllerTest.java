/*
 * Checks what the application itself starts: the service on creation, the main screen for secret
 * code 3332, and nothing at all on a factory build.
 */
package com.qualelor.sarcontroller;

import static com.qualelor.sarcontroller.PhoneHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemProperties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SarControllerTest {
    @After
    public void tearDown() {
        destroy();
    }

    @Test
    public void bootStartsTheServiceWhichSendsDsi4() {
        // The app's onCreate has already asked for the service with the START action before the
        // test body runs.
        assertEquals("com.qualelor.sarcontroller.SarControllerService.START",
                shadowOf(app()).peekNextStartedService().getStringExtra("SAR_ACTION_STRING"));
        handStarts();
        assertEquals(4, Seen.lastDsi());
        run(500);
        // Half a second of real time lets the service send the AT command for DSI 4 and log its
        // success.
        assertTrue(Seen.logged("execute successful = AT+ERFIDX=1,4") > 0);
    }

    @Test
    public void secretCode3332OpensTheMainScreenAndOtherCodesNothing() {
        dial("3332");
        assertEquals(MainActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        app().sendBroadcast(new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://1234")).setClass(app(), SecretCodeReceiver.class));
        idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void factoryBuildStartsNothing() {
        shadowOf(app()).clearStartedServices();
        SystemProperties.set("ro.factory_version", "true");
        // A second application instance is built by hand to run onCreate with the factory property
        // set; attachBaseContext is protected, so the test calls it through reflection.
        SarController factoryApp = new SarController();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, factoryApp, "attachBaseContext",
                ClassParameter.from(Context.class, app().getBaseContext()));
        factoryApp.onCreate();
        assertNull(shadowOf(app()).peekNextStartedService());
    }
}

package com.qualelor.sarcontroller;

import static com.qualelor.sarcontroller.PhoneHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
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
        assertEquals("com.qualelor.sarcontroller.SarControllerService.START",
                shadowOf(app()).peekNextStartedService().getStringExtra("SAR_ACTION_STRING"));
        handStarts();
        assertEquals(4, Seen.lastDsi());
        run(500);
        assertEquals(1, Seen.logged("execute successful = AT+ERFIDX=1,4"));
    }

    @Test
    public void factoryBuildStartsNothing() {
        shadowOf(app()).clearStartedServices();
        SystemProperties.set("ro.factory_version", "true");
        SarController factoryApp = new SarController();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, factoryApp, "attachBaseContext",
                ClassParameter.from(Context.class, app().getBaseContext()));
        factoryApp.onCreate();
        assertNull(shadowOf(app()).peekNextStartedService());
    }
}

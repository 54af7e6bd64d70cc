package com.qualelor.sarcontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host that plays the phone under Robolectric, for the start and for the tests: it adds the
 * SAR sensors, hands each service start the app asks for to SarControllerService, dials secret
 * codes and delivers sensor events. Its start() is the app's start: mvn -q test -Dtest=PhoneHost.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneHost {
    public static final int DIFF_SENSOR = 33171015;
    public static final int SAR_SENSOR1 = 33171028;
    public static final int SAR_SENSOR2 = 33171059;

    private static ServiceController<SarControllerService> service;
    /** The service's statics as a new process has them; destroy() puts them back. */
    private static final Map<Field, Object> FRESH_STATICS = new HashMap<>();

    static {
        for (Field field : SarControllerService.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                FRESH_STATICS.put(field, ReflectionHelpers.getStaticField(field));
            }
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SensorManager sensorManager() {
        return (SensorManager) app().getSystemService(Application.SENSOR_SERVICE);
    }

    /** Adds the three SAR sensors as wake-up sensors with a vendor. */
    public static void addSarSensors() {
        for (int type : new int[] {DIFF_SENSOR, SAR_SENSOR1, SAR_SENSOR2}) {
            Sensor sensor = ShadowSensor.newInstance(type);
            shadowOf(sensor).setWakeUpFlag(true);
            ReflectionHelpers.setField(sensor, "mVendor", "qualelor");
            shadowOf(sensorManager()).addSensor(sensor);
        }
    }

    public static void sendSensorEvent(int type, float... values) {
        Sensor sensor = sensorManager().getDefaultSensor(type, true);
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                        .setTimestamp(System.nanoTime()).build(), sensor);
        idle();
    }

    /** Hands each service start the app asked for to the service, creating it at the first. */
    public static SarControllerService handStarts() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(SarControllerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 0);
        }
        idle();
        return service == null ? null : service.get();
    }

    public static void destroy() {
        if (service != null) {
            service.destroy();
            service = null;
        }
        FRESH_STATICS.forEach(ReflectionHelpers::setStaticField);
    }

    /** Dials *#*#code#*#*: the SECRET_CODE broadcast goes to each receiver whose filter matches. */
    public static void dial(String code) {
        Intent intent = new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://" + code));
        for (ResolveInfo info : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            app().sendBroadcast(new Intent(intent).setClassName(info.activityInfo.packageName,
                    info.activityInfo.name));
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets real time pass for the service's threads, then runs what they posted. */
    public static void run(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        idle();
    }

    @Test
    public void start() throws Exception {
        addSarSensors();
        handStarts();
        dial("3332");
        Intent opened = shadowOf(app()).getNextStartedActivity();
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, opened).setup();
        handStarts();
        for (int i = 0; i < 8; i++) {
            run(250);
        }
        View screen = main.get().getWindow().getDecorView();
        System.out.println("== " + opened.getComponent().getClassName());
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("main_screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to target/main_screen.png");
        main.pause().stop().destroy();
        handStarts();
        destroy();
    }

    private static void print(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

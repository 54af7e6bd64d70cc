/*
 * Application entry point that starts SarControllerService at launch, passing a start action in
 * the SAR_ACTION_STRING extra. It skips this when the system property ro.factory_version equals
 * "true". readProp returns the property's value, or an empty string when the property is unset.
 */
package com.qualelor.sarcontroller;

import android.app.Application;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Log;

public class SarController extends Application {

    private static final String TAG = SarController.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        if (!isFactoryVersion()) {
            Log.d(TAG, "SarController application onCreate,run SarControllerService.ACTION_START");
            Intent i = new Intent();
            i.putExtra("SAR_ACTION_STRING", "com.qualelor.sarcontroller.SarControllerService.START");
            SarControllerService.start(this, i);
        }
    }

    public static boolean isFactoryVersion() {
        return "true".equals(readProp("ro.factory_version"));
    }

    public static String readProp(String key) {
        Log.d(TAG, "readProp:" + key + ":" + SystemProperties.get(key, ""));
        return SystemProperties.get(key, "");
    }

}

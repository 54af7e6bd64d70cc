/*
 * Chooses a transmit power index (dsi) from two vendor SAR sensors, the call and earpiece audio
 * state and an RF-in flag, then sends it to the modem as the AT command "AT+ERFIDX=1,<dsi>".
 * Sensor listeners, broadcast receivers, start commands and a polling audio thread each update
 * shared static flags and then call updateSarDsi. updateSarDsi does nothing while the index is
 * locked, and otherwise passes through updateDsi's priority rules to setDsi. setDsi skips
 * unchanged values unless a resend is forced, broadcasts status for other components and sends the
 * command on a new thread. A second thread, started on request, broadcasts the sensor states every
 * 500 ms.
 */
package com.qualelor.sarcontroller;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.IBinder;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Started through start() with the action in the SAR_ACTION_STRING extra. Most flags are static,
 * so their values outlive a single service instance within the process.
 */
public class SarControllerService extends Service {
    static final String TAG = SarControllerService.class.getSimpleName();
    /**
     * Last decoded state of each sensor: "far", "near", "i2cError", "offsetError" or "other". Both
     * start empty, so calSar yields 4 until events arrive.
     */
    private static String state_algo1 = "";
    private static String state_algo2 = "";
    /**
     * Copies of the sensor states that notifyListenerUpdate broadcasts. They hold the literal text
     * "null" until the first event.
     */
    private static String mSarSensorshowMain1 = "null";
    private static String mSarSensorshowMain2 = "null";
    /**
     * Last earpiece routing that AudioDeviceThread saw during a call. With isFirstState, it lets
     * the thread act only on changes and on the first tick of each call.
     */
    private boolean isCallEarPieceOn = false;
    private boolean isFirstState = true;
    /**
     * Makes AudioDeviceThread apply setWlanSar once, on its first loop. This is an instance field
     * that is never reset, so later threads skip that step.
     */
    private boolean isFirstWlansar = true;
    private boolean isModemCrash = false;
    /**
     * Index derived from the sensors, always 2, 3 or 4. 4 is the fallback for a missing sensor, an
     * error state or no data.
     */
    private int calDsi = 4;
    /**
     * Last index that passed setDsi's change check. It starts at 0, so the first real request
     * always counts as a change.
     */
    private int currentDsi = 0;
    /**
     * Status codes that setDsi recomputes: 1, 0 or -1. Only the first two are put into the
     * dsiupdate broadcast.
     */
    private int mCitStatus1 = 0;
    private int mCitStatus2 = 0;
    private int mCitStatus3 = 0;
    /**
     * Countdown in AudioDeviceThread ticks of about one second. OtherStateChangeReceiver sets it
     * to 5, and when it reaches 0 the current index is resent with force.
     */
    private int airplaneModeDelay = 0;
    /**
     * When set, setDsi resends even an unchanged index. It is cleared only when a modem response
     * contains "OK", so every setDsi call keeps resending until one succeeds.
     */
    private boolean mForceUpdate = false;
    /**
     * When the radio powers back on, the current index is resent with force. The flag stays on
     * until a send succeeds.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener(){
        @Override
        public void onRadioPowerStateChanged(int state) {
            Log.d(TAG,"RadioPowerState:"+state);
            if(state==TelephonyManager.RADIO_POWER_ON ){
                mForceUpdate=true;
                setDsi(currentDsi,true);
            }
        }
    };
    /**
     * Value from the most recent setDsi request, recorded even when the send is skipped or blocked
     * by the secure setting. The broadcasts report this value.
     */
    private static int disValue = -1;
    /**
     * Taken from the gpio status file at init and from the SET_SAR_TABLE broadcasts. It has the
     * highest priority in updateDsi.
     */
    private static boolean isRFIn = false;

    /**
     * Guards init, so a repeated onCreate in the same process does not register again. onDestroy
     * clears it.
     */
    private static boolean isAlive = false;
    /**
     * While true, updateSarDsi returns at once, so sensor and audio changes cannot replace the
     * locked value.
     */
    private static boolean isDsiLocked = false;
    private static boolean isSarBad = false;
    /**
     * Volatile because AudioDeviceThread reads it in its loop condition. Setting it ends that loop
     * on the next check.
     */
    protected static volatile boolean isForbid = false;
    /**
     * Set by the first non-idle phone state. AudioDeviceThread checks the earpiece routing only
     * while this is true.
     */
    private static boolean isCallRunning = false;
    /**
     * isRECON combines these two flags, so either one being true selects index 1 unless isRFIn is
     * set.
     */
    private static boolean isEarPieceOnMedia = false;
    private static boolean isEarPieceOnPhone = false;
    private SarCommondReceiver sarCommondReceiver;
    private FactoryDsiChangeReceiver factoryDsiChangeReceiver;
    private OtherStateChangeReceiver otherStateChangeReceiver;

    /**
     * Has no methods. Clients can bind, but the returned binder offers them nothing to call.
     */
    public class Binder extends android.os.Binder {

    }

    /**
     * Points the caller's intent at this service (the intent is modified in place) and starts it
     * for the current user. The caller supplies SAR_ACTION_STRING.
     */
    public static void start(Context context, Intent intent) {
        intent.setComponent(new ComponentName("com.qualelor.sarcontroller",
                "com.qualelor.sarcontroller.SarControllerService"));
        context.startServiceAsUser(intent, UserHandle.CURRENT_OR_SELF);
    }

    private AudioManager mAudioManager;
    private SensorManager mSensorManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "OnCreate and isAlive: " + isAlive);
        // init registers receivers, listeners and the audio thread, so it runs only when no live
        // instance has done so.
        if (!isAlive) {
            init();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind" + isAlive);
        return new Binder();
    }

    /**
     * Fetches the managers before starting the audio thread and the sensors, because both use
     * them. A missing sensor can already send index 4 here. updateRFIn runs last, so the final
     * send reflects the gpio state.
     */
    private void init() {
        Log.d(TAG, "init SarControllerService");
        isAlive = true;
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        phoneCallReceiver = new PhoneCallReceiver();
        registerReceiver(phoneCallReceiver, filter);
        createAudioDeviceThread();
        registSensorListeners();

        IntentFilter sarCommondFilter = new IntentFilter();
        sarCommondFilter.addAction("com.sar.action.SET_SAR_TABLE0");
        sarCommondFilter.addAction("com.sar.action.SET_SAR_TABLE1");
        sarCommondReceiver = new SarCommondReceiver();
        // Only senders that hold this permission can switch the RF-in flag through the table
        // broadcasts.
        registerReceiver(sarCommondReceiver,sarCommondFilter,
                "com.qualelor.sarcontroller.permission.SET_SAR_TABLE", null);
        
        IntentFilter sarFactoryFilter = new IntentFilter();
        sarFactoryFilter.addAction("com.qualelor.factory.qcrilhook.BROADCAST");
        factoryDsiChangeReceiver = new FactoryDsiChangeReceiver();
        registerReceiver(factoryDsiChangeReceiver, sarFactoryFilter);

        IntentFilter otherStateChange = new IntentFilter();
        otherStateChange.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        otherStateChange.addAction(TelephonyManager.ACTION_SIM_CARD_STATE_CHANGED);
        otherStateChangeReceiver = new OtherStateChangeReceiver();
        registerReceiver(otherStateChangeReceiver, otherStateChange);
        TelephonyManager  mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Radio power callbacks start from here and stop in onDestroy with LISTEN_NONE.
        mTelephonyManager.listen(mPhoneStateListener,PhoneStateListener.LISTEN_RADIO_POWER_STATE_CHANGED);
        updateRFIn();
    }

    private void createAudioDeviceThread() {
        mAudioDeviceThread = new AudioDeviceThread();
        mAudioDeviceThread.start();
    }

    /**
     * Unregisters each listener before registering it, so repeated calls do not double-register.
     * If a sensor is absent or its vendor is null or "NULL", calDsi is forced to 4 and sent at
     * once. The registration results are only logged.
     */
    private void registSensorListeners() {
        if (mSensorManager == null) {
            Log.d(TAG, "mSensorManager = null");
            return;
        }
        boolean registerResult1 = false;
        boolean registerResult2 = false;
        mSensorManager.unregisterListener(sarListenerAlgo1);
        // The sensor type numbers are passed as they are. The true argument asks for the wake-up
        // variant of each sensor.
        Sensor mySAR_Sensor1 = mSensorManager.getDefaultSensor(33171028, true);
        if (mySAR_Sensor1 != null) {
            if (mySAR_Sensor1.getVendor() != null && !mySAR_Sensor1.getVendor().equalsIgnoreCase("NULL")) {
                registerResult1 = mSensorManager.registerListener(sarListenerAlgo1, mySAR_Sensor1, SensorManager.SENSOR_DELAY_NORMAL);
                Log.d(TAG, "registerResult1:"+registerResult1);
            } else {
                calDsi = 4;
                Log.d(TAG, "mySarSensor1.getVendor() is null");
                updateSarDsi();
            }
        } else {
            calDsi = 4;
            Log.d(TAG, "mySarSensor1 is null");
            updateSarDsi();
        }
        mSensorManager.unregisterListener(sarListenerAlgo2);
        Sensor mySAR_Sensor2 = mSensorManager.getDefaultSensor(33171059, true);
        if (mySAR_Sensor2 != null) {
            if (mySAR_Sensor2.getVendor() != null && !mySAR_Sensor2.getVendor().equalsIgnoreCase("NULL")) {
                registerResult2 = mSensorManager.registerListener(sarListenerAlgo2, mySAR_Sensor2, SensorManager.SENSOR_DELAY_NORMAL);
                Log.d(TAG, "registerResult2:"+registerResult2);
            } else {
                calDsi = 4;
                Log.d(TAG, "mySarSensor2.getVendor() is null");
                updateSarDsi();
            }
        } else {
            calDsi = 4;
            Log.d(TAG, "mySarSensor2 is null");
            updateSarDsi();
        }
        Log.d(TAG, "registerResult1 = " + registerResult1);
        Log.d(TAG, "registerResult2 = " + registerResult2);
    }

    /**
     * Runs the shell command through HQShellUtils.execCommand. Only output that trims to exactly
     * "1" sets isRFIn, and any other output clears it. A null successMsg leaves the previous
     * value. The index is recomputed either way.
     */
    private void updateRFIn() {
        HQShellUtils.CommandResult cr = HQShellUtils.execCommand("cat proc/gpio_status");
        Log.d(TAG, "chg " + "cr.result: " + cr.result + " , " +
            "cr.successMsg " + cr.successMsg + " , " + "cr.errorMsg " + cr.errorMsg);
        if (cr.successMsg != null) {
            isRFIn = false;
            if (cr.successMsg.trim().equals("1")) {
                isRFIn = true;
            } else {
                isRFIn = false;
            }
        }
        updateSarDsi();
    }

    /**
     * Copies the receiver state into the vendor.sysctl.tx property: "1" while isRECON is true, "0"
     * otherwise. Callers run it after each receiver change.
     */
    private void setWlanSar() {
        if (isRECON()) {
            Log.d(TAG, "setwlansar1");
            SystemProperties.set("vendor.sysctl.tx", "1");
        } else {
            Log.d(TAG, "setwlansar0");
            SystemProperties.set("vendor.sysctl.tx", "0");
        }
    }

    /**
     * Dispatches on the SAR_ACTION_STRING extra, not on the intent action. A null intent or a
     * missing extra is ignored. Every path returns the superclass's start mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String actionEx = intent.getStringExtra("SAR_ACTION_STRING");
		if(actionEx==null){
			Log.w(TAG, "get no actionEx!");
			return super.onStartCommand(intent, flags, startId);
		}
        Log.w(TAG, "onStartCommand:"+isAlive+intent.getAction()+actionEx);
        switch (actionEx) {
        case "com.qualelor.sarcontroller.SarControllerService.START":
            break;
        case "com.qualelor.sarcontroller.SarControllerService.START_LISTEN":
            // Starts a broadcaster thread that loops until a STOP or FORE_STOP action clears
            // isListening.
            isListening = true;
            myThread = new MyThread();
            myThread.start();
            break;
        case "com.qualelor.sarcontroller.SarControllerService.FORE_STOP_LISTEN":
        case "com.qualelor.sarcontroller.SarControllerService.STOP_LISTEN":
            isListening = false;
            break;
        case "action_receiver_state":
            updateREC(intent, false);
            break;
        case "action_debug_sar_bad":
            // Both branches set calDsi to 4, but only the switch to "bad" sends it, unforced and
            // past any lock. Switching back sends nothing until the next update.
            calDsi = 4;
            isSarBad = !isSarBad;
            if (isSarBad) {
                Toast.makeText(this, "Sar is bad", Toast.LENGTH_LONG).show();
                setDsi(calDsi,false);
            } else {
                Toast.makeText(this, "Sar is normal", Toast.LENGTH_LONG).show();
            }
            break;
        case "action_lock_dsi":
            lockDsi(intent);
            break;
        case "action_unlock_dsi":
            unlockDsi();
            break;
        // The audio thread sees isForbid on its next loop check and ends.
        case "com.qualelor.sarcontroller.SarControllerService.ACTION_FORBID_RECEIVER_LISTENER":
            isForbid = true;
            break;
        case "com.qualelor.sarcontroller.SarControllerService.ACTION_UNFORBID_RECEIVER_LISTENER":
            // Signals the old audio thread to stop and starts a new one, because a thread that
            // already ended on isForbid cannot be restarted.
            isForbid = false;
            if (mAudioDeviceThread != null) {
                mAudioDeviceThread.isRunning = false;
                mAudioDeviceThread = null;
            }
            createAudioDeviceThread();
            break;
        default:
            break;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void unRegistSensorListeners() {
        Log.d(TAG, "unRegistSensorListeners");
        if (mSensorManager == null) {
            Log.d(TAG, "NO SENSOR");
            return;
        }
        mSensorManager.unregisterListener(sarListenerAlgo1);
        mSensorManager.unregisterListener(sarListenerAlgo2);
    }

    /**
     * Broadcasts the current state every 500 ms while isListening is true. An interrupt is only
     * logged, and the loop continues.
     */
    private class MyThread extends Thread {
        @Override
        public void run() {
            Log.d(TAG, "MyThread Run");
            Log.i(TAG, "isAlive = " + isAlive + ";isListening = " + isListening);
            while (isListening) {
                try {
                    notifyListenerUpdate();
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.w(TAG, "MyThread Stop!");
        }
    }

    /**
     * Example: algo1 "near" with algo2 "far" gives 3. Both "far" gives 2. algo2 "near" gives 4
     * whatever algo1 is. Any error or empty state gives 4. It is synchronized because sensor
     * callbacks and unlockDsi both call it.
     */
    private synchronized void calSar() {
        Log.d(TAG, "sensor_1 state = " + state_algo1 + "---" + "sensor_2 state = " + state_algo2);
        if(state_algo2.equals("near")){
            calDsi = 4;
        } else if (state_algo1.equals("near") && state_algo2.equals("far")) {
            calDsi = 3;
        } else if (state_algo1.equals("far") && state_algo2.equals("far")) {
            calDsi = 2;
        } else {
            calDsi = 4;
        }
        Log.d(TAG, "calSar->updateSarDsi DSI = " + calDsi);
        updateSarDsi();
    }

    /**
     * Two paths. With isInt true, AudioDeviceThread passes SAR_STATE_INT: -1 and unknown values
     * are ignored, and 0 is ignored while a call holds the earpiece. With isInt false, the
     * action_receiver_state start command passes a boolean that always sets the media flag.
     */
    private void updateREC(Intent intent, boolean isInt) {
        if (isInt) {
            int state = intent.getIntExtra("SAR_STATE_INT", -1);
            Log.d(TAG, "updateREC,state:" + state+";isEarPieceOnMedia = "+isEarPieceOnMedia + ";isEarPieceOnPhone = " + isEarPieceOnPhone);
            if(-1 == state){
                return;
            }
            // Example: state 0 during an earpiece call leaves isEarPieceOnMedia unchanged, so the
            // index stays 1 until the call ends.
            if((state == 0) && !isEarPieceOnPhone){
                isEarPieceOnMedia = false;
                updateSarDsi();
                setWlanSar();
            }else if((1 == state)){
                isEarPieceOnMedia = true;
                updateSarDsi();
                setWlanSar();
            }
        } else {
            boolean sta = intent.getBooleanExtra("extra_receiver_state", false);
            if (sta) {
                isEarPieceOnMedia = true;
            } else {
                isEarPieceOnMedia = false;
            }
            updateSarDsi();
            setWlanSar();
        }
    }

    /**
     * The value defaults to 1 when the extra is missing. The lock is set before sending, so later
     * updates cannot replace it. The send is unforced, so a value equal to currentDsi is not
     * resent unless a force is pending.
     */
    private void lockDsi(Intent intent) {
        int lockDsiValue = intent.getIntExtra("EXTRA_LOCK_DSI_VALUE", 1);
        Log.d(TAG, "lockDsi:" + lockDsiValue);
        isDsiLocked = true;
        setDsi(lockDsiValue,false);
    }

    /**
     * Recomputes from the last sensor states, not from the RF-in or receiver flags alone, because
     * calSar passes through updateSarDsi.
     */
    private void unlockDsi() {
        Log.d(TAG, "unlockDsi");
        isDsiLocked = false;
        calSar();
    }

    private void updateSarDsi() {
        if (isDsiLocked) {
            return;
        }
        updateDsi();
    }

    /**
     * Priority order. RF-in gives 5 even with the earpiece on. Otherwise the earpiece gives 1.
     * Otherwise calDsi is used, and an unexpected calDsi falls back to 4.
     */
    private void updateDsi() {
        Log.d(TAG, "isRFIn = "+isRFIn + ";isRECON():"+isRECON());
        int dsiValue = 2;
        if (isRFIn){
            dsiValue = 5;
        } else if (isRECON()) {
            dsiValue = 1;
        } else {
            switch (calDsi) {
                case 2:
                    dsiValue = 2;
                    break;
                case 3:
                    dsiValue = 3;
                    break;
                case 4:
                    dsiValue = 4;
                    break;
                default:
                    dsiValue = 4;
                    break;
            }
        }
            setDsi(dsiValue,false);
    }

    /**
     * Synchronized because callers run on receiver, sensor, listener and audio threads. currentDsi
     * is updated before the secure setting is checked. So when sending is disabled, the value
     * still counts as sent, and the same request is skipped later.
     */
    private synchronized void setDsi(final int dsi, boolean isForce) {
        disValue = dsi;
        if (dsi != currentDsi || isForce || mForceUpdate) {
            Log.d(TAG, "last dsi: " + currentDsi + " current dsi: " + dsi);
            currentDsi = dsi;
            final String command_start = "AT+ERFIDX=1," + dsi + "\r\n";
            // The secure setting defaults to 1 when absent. Any other value stops this send,
            // including the status broadcast.
            int sarState = Settings.Secure.getInt(getApplicationContext().getContentResolver(),"secretcode_sar_state", 1);
            Log.d(TAG, "oemReq sarState = "+sarState);
            if (sarState != 1){
                return ;
            }
            // Status mapping. Index 3 sets status1 to 1. Index 4 sets status2 and status3 to 1, or
            // all three to -1 when the debug flag or an algo1 error is present. Any other index
            // leaves all three at 0.
            mCitStatus1 = 0;
            mCitStatus2 = 0;
            mCitStatus3 = 0;
            if (currentDsi == 3) {
                mCitStatus1 = 1;
            } else if (currentDsi == 4) {
                if (isSarBad
                        || state_algo1.equals("i2cError")
                        || state_algo1.equals("offsetError")
                        || state_algo1.equals("other")) {
                    mCitStatus1 = -1;
                    mCitStatus2 = -1;
                    mCitStatus3 = -1;
                } else {
                    mCitStatus2 = 1;
                    mCitStatus3 = 1;
                }
            }
            sendCitUpdateBroadcast();
            Log.d(TAG, "preparation execute send dsi");
            // The modem request runs on its own thread, so receivers and the audio loop do not
            // wait for the response.
            new Thread(new Runnable() {
                public void run() {
                    executeCommandResponseEx(command_start);
                }
            }).start();
        }
    }

    /**
     * Sends the command through getResLen into a 257-byte response buffer. A negative length means
     * the call failed and ends the attempt. Only a positive length and a response containing "OK"
     * count as success, which clears mForceUpdate. Other outcomes are logged, and the next forced
     * or changed request retries.
     */
    private void executeCommandResponseEx(String command) {
        //inject command to get the at response
        Log.d(TAG, "ExecuteCommand : atCmdLine=====" + command);
        int cmdLength = command.getBytes().length;
        byte[] atCmdLineBytes = new byte[cmdLength + 1];
        byte[] atResponseLineBytes = new byte[256 + 1];
        System.arraycopy(command.getBytes(), 0, atCmdLineBytes, 0, command.getBytes().length);
        atCmdLineBytes[cmdLength] = 0;
        int iv = getResLen(command, atResponseLineBytes);
        Log.d(TAG, "ExecuteCommand : iv ===== " + iv);
        if(iv < 0){
            return;
        }
        try {
            byte[] newrseplinebytes = new byte[iv+10];
            newrseplinebytes[iv] = 0;
            System.arraycopy(atResponseLineBytes, 0, newrseplinebytes, 0, iv+10);
            String response = new String(newrseplinebytes);
            if ((iv > 0) && (response.indexOf("OK") != -1)) {
                Log.d(TAG, "ExecuteCommand : execute successful = " + command);
                mForceUpdate=false;
            } else {
                Log.d(TAG, "ExecuteCommand : execute fail = " + command);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a vendor telephony manager class by name, gets its default instance and calls
     * invokeOemRilRequestRaw(request, response). An Integer result is returned as the response
     * length. Any reflection failure, or a result that is not an Integer, leaves -1.
     */
    private static int getResLen(String command, byte[] atResponseLineBytes) {
        int iv = -1;
        try {
            Class<?> mtkTmClz = Class.forName("com.mediatek.telephony.MtkTelephonyManagerEx");
            Method m = mtkTmClz.getDeclaredMethod("getDefault");
            Object mMtkTelephonyManagerEx = m.invoke(null);
            Method method = mtkTmClz.getMethod("invokeOemRilRequestRaw", byte[].class, byte[].class);
            Object ints = method.invoke(mMtkTelephonyManagerEx, command.getBytes(), atResponseLineBytes);
            if (ints instanceof Integer) {
                iv = ((Integer) ints).intValue();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return iv;
    }

    /**
     * Reports the GPIO flag as true when isRFIn is set or the last requested index is 5. For
     * example, a locked index of 5 reports true even with isRFIn false.
     */
    private void sendCitUpdateBroadcast() {
        boolean isRfIn = false;
        if (isRFIn || disValue == 5) {
            isRfIn = true;
        }
        Intent intent = new Intent("com.qualelor.sarcontroller.dsiupdate");
        intent.putExtra("ERAPIECE_STATE", isRECON());
        intent.putExtra("EXTRA_SAR_DSI_BOTTOM", disValue);
        intent.putExtra("EXTRA_SAR_S1_STATUS", mCitStatus1);
        intent.putExtra("EXTRA_SAR_S2_STATUS", mCitStatus2);
        intent.putExtra("EXTRA_SAR_GPIO_STATUS", isRfIn);
        sendBroadcastAsUser(intent, UserHandle.CURRENT_OR_SELF);
        Log.i(TAG, "update cit info: receiver=" + isRECON()
                + "; dsi=" + disValue + "; status1=" + mCitStatus1 + "; status2=" + mCitStatus2
                + "; status3=" + mCitStatus3 + "; isRFIn=" + isRfIn);
    }

    /**
     * Decodes values[0] into state_algo1 and recomputes through calSar. Events that are null, have
     * null values or have fewer than 5 values change nothing.
     */
    private SensorEventListener sarListenerAlgo1 = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event != null) {
                Log.d(TAG, "Enter sensor_1 callback");
                if (event.values != null) {
                    if (event.values.length >= 5) {
                        int stateTag = (int) event.values[0];
                        switch (stateTag) {
                            case 0:
                                state_algo1 = "far";
                                break;
                            case 1:
                                state_algo1 = "near";
                                break;
                            case 3:
                                state_algo1 = "i2cError";
                                break;
                            case 4:
                                state_algo1 = "offsetError";
                                break;
                            default:
                                state_algo1 = "other";
                                break;
                        }
                        mSarSensorshowMain1 = state_algo1;
                        calSar();
                    } else {
                        Log.d(TAG, "sarListenerAlgo1-event.values ALGO is error");
                    }
                } else {
                    Log.d(TAG, "sarListenerAlgo1-event.values ALGO is null");
                }
            } else {
                Log.d(TAG, "sarListenerAlgo1 event is null");
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.d(TAG, "sarListenerAlgo1-onAccuracyChanged:" + sensor + "," + accuracy);
        }
    };

    /**
     * Same decoding as the first listener, into state_algo2. In calSar, a "near" from this sensor
     * decides the result alone.
     */
    private SensorEventListener sarListenerAlgo2 = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event != null) {
                Log.d(TAG, "Enter sensor_2 callback");
                if (event.values != null) {
                    if (event.values.length >= 5) {
                        int stateTag = (int) event.values[0];
                        switch (stateTag) {
                            case 0:
                                state_algo2 = "far";
                                break;
                            case 1:
                                state_algo2 = "near";
                                break;
                            case 3:
                                state_algo2 = "i2cError";
                                break;
                            case 4:
                                state_algo2 = "offsetError";
                                break;
                            default:
                                state_algo2 = "other";
                                break;
                        }
                        mSarSensorshowMain2 = state_algo2;
                        calSar();
                    } else {
                        Log.d(TAG, "sarListenerAlgo2-event.values ALGO is error");
                    }
                } else {
                    Log.d(TAG, "sarListenerAlgo2-event.values ALGO is null");
                }
            } else {
                Log.d(TAG, "sarListenerAlgo2 event is null");
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.d(TAG, "sarListenerAlgo2-onAccuracyChanged:" + sensor + "," + accuracy);
        }
    };

    /**
     * Clears isAlive so a later onCreate runs init again. The audio thread stops at its next
     * check, which can take up to its one-second sleep, and MyThread stops through isListening.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "SarControllerService Destroy");
        isAlive = false;
        if (mAudioDeviceThread != null) {
            mAudioDeviceThread.isRunning = false;
        }
        isListening = false;
        myThread = null;
        mAudioManager = null;
        unRegistSensorListeners();
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                .listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (phoneCallReceiver != null) {
            unregisterReceiver(phoneCallReceiver);
        }
        if (sarCommondReceiver != null) {
            unregisterReceiver(sarCommondReceiver);
            sarCommondReceiver = null;
        }
        if (factoryDsiChangeReceiver != null) {
            unregisterReceiver(factoryDsiChangeReceiver);
            factoryDsiChangeReceiver = null;
        }
		if (otherStateChangeReceiver != null) {
            unregisterReceiver(otherStateChangeReceiver);
            otherStateChangeReceiver = null;
        }
    }

    /**
     * Sent only to this package, with both sensor states, the receiver flag and the last requested
     * index.
     */
    private void notifyListenerUpdate() {
        Intent intent = new Intent("com.qualelor.sarcontroller.update");
        intent.setPackage("com.qualelor.sarcontroller");
        intent.putExtra("ERAPIECE_STATE", isRECON());
        intent.putExtra("SAR_STATE_STRING1", mSarSensorshowMain1);
        intent.putExtra("SAR_STATE_STRING2", mSarSensorshowMain2);
        intent.putExtra("EXTRA_SAR_DSI_VALUE", disValue);
        sendBroadcastAsUser(intent, UserHandle.CURRENT_OR_SELF);
    }

    /**
     * True while either the media path or a call holds the earpiece.
     */
    private boolean isRECON() {
        return (isEarPieceOnMedia || isEarPieceOnPhone);
    }

    /**
     * TABLE1 sets and TABLE0 clears isRFIn, overriding the gpio reading. Other actions leave it
     * unchanged, but the index is still recomputed.
     */
    private class SarCommondReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "SetSarCommand_intent.getAction():" + intent.getAction());
            if (intent.getAction().equals("com.sar.action.SET_SAR_TABLE0")){
                isRFIn = false;
            } else if (intent.getAction().equals("com.sar.action.SET_SAR_TABLE1")) {
                isRFIn = true;
            }
            Log.d(TAG,"isRFIn:"+isRFIn);
            updateSarDsi();
        }
    }
    
    /**
     * Only logs the factory broadcast. The index is unchanged.
     */
    class FactoryDsiChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "factory set dsi 1");
        }
    }

    /**
     * IDLE clears the call flags and re-arms isFirstState, and sends an update only if the media
     * flag is not holding the earpiece. Any other state marks a call with the earpiece assumed on
     * without sending anything. The audio thread sends on its next tick because isFirstState is
     * set. A missing state extra makes equals throw, and the catch swallows it.
     */
    public class PhoneCallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = "null";
            try{
                state = intent.getStringExtra("state");
                if(state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    Log.d(TAG, "Phone is not on a call");
                    isCallRunning = false;
                    isEarPieceOnPhone = false;
                    isFirstState = true;
                    if (!isEarPieceOnMedia) {
                        updateSarDsi();
                        setWlanSar();
                    }
                } else {
                    Log.d(TAG, "phone call");
                    if (!isCallRunning){
                        Log.d(TAG, "phone call，!isCallRunning pass");
                        isCallRunning = true;
                        isEarPieceOnPhone = true;
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Turning airplane mode off, or a SIM becoming present or ready, arms the 5-tick resend.
     * Turning airplane mode on is ignored.
     */
    private class OtherStateChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)){
				boolean state = intent.getBooleanExtra("state", false);
				Log.d(TAG,"===airplaneMode state---"+state+"===");
				if (!state){
					Log.d(TAG,"phone airplaneMode close, wait 5s send dsi again.");
					airplaneModeDelay = 5;
				}
			}else if (TelephonyManager.ACTION_SIM_CARD_STATE_CHANGED.equals(action)){
				int state = intent.getIntExtra(TelephonyManager.EXTRA_SIM_STATE, TelephonyManager.SIM_STATE_UNKNOWN);
				Log.d(TAG,"===sim card state---"+state+"===");
				if (state == TelephonyManager.SIM_STATE_PRESENT || state == TelephonyManager.SIM_STATE_READY){
					Log.d(TAG,"phone sim card in or ready, wait 5s send dsi again.");
					airplaneModeDelay = 5;
				}
			}
		}
	}

    private AudioDeviceThread mAudioDeviceThread;
    private MyThread myThread;
    /**
     * Volatile so MyThread sees a STOP from the main thread.
     */
    private volatile boolean isListening = false;

    private PhoneCallReceiver phoneCallReceiver;

    /**
     * Polls the audio routing about once a second until isRunning is cleared or isForbid is set.
     * Exceptions are logged, and the loop keeps going.
     */
    public class AudioDeviceThread extends Thread {
        protected volatile boolean isRunning = true;
        /**
         * Last receiver state passed to updateREC. It starts false, so only a change to true
         * triggers the first call.
         */
        private boolean isEarPieceOn = false;

        AudioDeviceThread() {
            super("AudioDeviceThread");
        }

        @Override
        public void run() {
            Log.i(TAG, "AudioDeviceThread run");
            while (isRunning && !isForbid) {
                try {
                    // During a call, Bluetooth SCO, the speakerphone or a wired headset means the
                    // earpiece is off. The flags and the index change only on a routing change or
                    // on the first tick of the call.
                    if (isCallRunning) {
                        Log.d(TAG, "mAudioManager.isBluetoothScoOn() ="
                                + mAudioManager.isBluetoothScoOn()
                                + ";mAudioManager.isSpeakerphoneOn() = "
                                + mAudioManager.isSpeakerphoneOn()
                                + ";mAudioManager.isWiredHeadsetOn() = "
                                + mAudioManager.isWiredHeadsetOn());
                        if (mAudioManager.isBluetoothScoOn()
                                || mAudioManager.isSpeakerphoneOn()
                                || mAudioManager.isWiredHeadsetOn()) {
                            if (isCallEarPieceOn || isFirstState) {
                                isCallEarPieceOn = false;
                                isEarPieceOnPhone = false;
                                Log.i(TAG, "AudioThread isEarPieceOnPhone =" + isEarPieceOnPhone);

                                // When the media flag still holds the earpiece, the index stays 1
                                // and is not resent.
                                if (!isEarPieceOnMedia) {
                                    updateSarDsi();
                                    setWlanSar();
                                }
                            }
                        } else {
                            if (!isCallEarPieceOn || isFirstState) {
                                isCallEarPieceOn = true;
                                isEarPieceOnPhone = true;
                                Log.i(TAG, "AudioThread isEarPieceOnPhone =" + isEarPieceOnPhone);

                                updateSarDsi();
                                setWlanSar();
                            }
                        }
                        isFirstState = false;
                    }
                    // The earpiece counts as on only while the voice call stream is active and no
                    // other output is routed. Passing 0 checks activity at this moment only.
                    if (mAudioManager.isBluetoothScoOn()
                            || mAudioManager.isSpeakerphoneOn()
                            || mAudioManager.isWiredHeadsetOn()
                            || !AudioSystem.isStreamActive(AudioManager.STREAM_VOICE_CALL, 0)) {
                        setReceiverState(false);
                    } else {
                        setReceiverState(true);
                    }
                    if (isFirstWlansar) {
                        setWlanSar();
                        isFirstWlansar = false;
                    }
                    // Decrements only while the count is positive. Example: set to 5, it reaches 0
                    // on the fifth tick, about 5 s later, and the current index is resent with
                    // force. Setting it again restarts the count.
                    if (airplaneModeDelay > 0 && --airplaneModeDelay == 0) {
                        setDsi(currentDsi, true);
                    }
                    sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i(TAG, "AudioDeviceThread end");
        }

        /**
         * Calls updateREC only when the state changes. The intent is not sent anywhere: it just
         * carries SAR_STATE_INT to updateREC, which runs on this thread.
         */
        private void setReceiverState(boolean state) {
            if (state != isEarPieceOn) {
                isEarPieceOn = state;
                Log.i(TAG, "setReceiverState isEarPieceOn:" + isEarPieceOn);
                Intent intent = new Intent();
                intent.putExtra("SAR_ACTION_STRING", "com.qualelor.sarcontroller.SarControllerService.UPDATEREC");
                intent.putExtra("SAR_STATE_INT", isEarPieceOn ? 1 : 0);
                intent.setComponent(new ComponentName("com.qualelor.sarcontroller",
                        "com.qualelor.sarcontroller.SarControllerService"));
                updateREC(intent, true);
            }
        }
    }
}

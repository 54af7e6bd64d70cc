/*
 * Runs a test screen for a SAR sensor. It shows the sensor's diff and offset readings as they
 * arrive, and passes user actions to SarControllerService as intents keyed by "SAR_ACTION_STRING":
 * lock or unlock a DSI value, debug, and receiver state. It shows the service's update broadcasts
 * only while the activity is in the foreground. The service is asked to start listening on create
 * and resume, and to stop foreground listening on pause. A looping noise clip played on the
 * voice-call stream drives the receiver test, and a calibration run's result is read back three
 * seconds after it is started.
 */
package com.qualelor.sarcontroller;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileDescriptor;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "SarMain";

    private SensorManager mSensorManager;
    private AudioManager mAudioManager;
    private TextView eventTextView;
    private TextView resultTextView;
    private TextView adjustResultTextView;
    private TextView diffOffsetView;
    private EditText sensorIDEditText;
    private Button testAdjustButton;
    private Button mDiffCollectButton;
    private Button mDebugSarBadButton;
    private Button mLockDSIButton;
    private Button mUnLockDSIButton;
    private Button getSensorButton;
    private Button tvPlay;
    private TextView receiverStateTextView;
    /**
     * Set true in onResume and false in onPause; updateReceiver ignores broadcasts while it is
     * false, so the labels only change while the screen is shown.
     */
    private boolean isForeground;
    private TextView mSarDSITextView;

    private int COLLECT_DATA_DURATION = 5;
    private String Diff_ZERO = "";
    private String Diff_ONE = "";
    private String Diff_TWO = "";
    private String OFFSET_ZERO = "";
    private String OFFSET_ONE = "";
    private String OFFSET_TWO = "";
    /**
     * Rebuilt by sarListener on each event carrying at least 12 values, and shown in
     * diffOffsetView.
     */
    private String DIFF_OFFSET = "";

    /**
     * Null until the play button is first used; setAudio releases any earlier player before
     * building a new one, so at most one player is held.
     */
    private MediaPlayer mMediaPlayer;
    private EditText et_dsi_value;
    /**
     * Audio mode read just before playback switches to in-call mode; it is written to the log when
     * the mode is reset.
     */
    private int mDefaultMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, or the window framework
        // throws; the flags then hide the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        // init only touches views, the receiver and the service, so it can run before the two
        // system managers are fetched.
        init();
        mAudioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Needs mSensorManager, which is assigned on the line above.
        registSensorListeners();
    }

    private void init() {
        initView();
        tvPlay = findViewById(R.id.tvPlay);
        tvPlay.setOnClickListener(this);
        et_dsi_value = findViewById(R.id.dsi_value);
        // Registered for the activity's whole life and removed in onDestroy; filtering by
        // isForeground happens inside the receiver.
        registerReceiver();
        Intent intent = new Intent();
        intent.putExtra("SAR_ACTION_STRING", "com.qualelor.sarcontroller.SarControllerService.START_LISTEN");
        // onResume sends the same START_LISTEN request, so a fresh launch delivers it twice, once
        // from here and once from onResume.
        SarControllerService.start(this, intent);
    }

    private void initView() {
        sensorIDEditText = findViewById(R.id.edit_sensor_id);

        getSensorButton = findViewById(R.id.get_sensor);
        getSensorButton.setOnClickListener(this);

        resultTextView = findViewById(R.id.sensor_result);

        diffOffsetView = findViewById(R.id.diff_offset_content);
        eventTextView = findViewById(R.id.sensor_event_result);
        receiverStateTextView = findViewById(R.id.receiver_state_tv);
        mSarDSITextView = findViewById(R.id.dsi_tv);

        adjustResultTextView = findViewById(R.id.adjust_result);
        testAdjustButton = findViewById(R.id.test_adjust_self);
        testAdjustButton.setOnClickListener(this);

        mDiffCollectButton = findViewById(R.id.diff_collect);
        mDiffCollectButton.setOnClickListener(this);
        mDebugSarBadButton = findViewById(R.id.debug_sar_bad);
        mDebugSarBadButton.setOnClickListener(this);
        mLockDSIButton = findViewById(R.id.lock_dsi);
        mLockDSIButton.setOnClickListener(this);
        mUnLockDSIButton = findViewById(R.id.unlock_dsi);
        mUnLockDSIButton.setOnClickListener(this);
    }

    /**
     * Unregisters first, so calling this again does not stack a second registration. A missing
     * manager or wake-up sensor of this type is logged and leaves no listener registered.
     */
    private void registSensorListeners() {
        if (mSensorManager == null) {
            Log.d(TAG, "NO SENSOR");
            return;
        }
        mSensorManager.unregisterListener(sarListener);
        // Vendor-specific SAR sensor type
        Sensor mySarSensor = mSensorManager.getDefaultSensor(33171015, true);
        if (mySarSensor == null) {
            Log.d(TAG, "mySarSensor is null ");
            return;
        }
        mSensorManager.registerListener(sarListener, mySarSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void unregistSensorListeners() {
        if (mSensorManager == null) {
            Log.d(TAG, "unregistSensorListeners NO SENSOR");
            return;
        }
        mSensorManager.unregisterListener(sarListener);
    }

    /**
     * Accepts only whole numbers from 1 to 5. Empty text, non-numbers and out-of-range values each
     * show a toast and send nothing. For "3" it sends action_lock_dsi with EXTRA_LOCK_DSI_VALUE 3
     * and clears the field; "0" or "6" fail the range check.
     */
    private void lockDSI() {
        int value = 0;
        if (TextUtils.isEmpty(et_dsi_value.getText())) {
            Toast.makeText(this, "value null", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // Text like "abc", or a number beyond int range, throws NumberFormatException and is
            // caught below.
            value = Integer.valueOf(et_dsi_value.getText().toString());
            if (value <= 0 || value >= 6) {
                Toast.makeText(this, "value error(1,5)", Toast.LENGTH_LONG).show();
                return;
            }
        } catch (NumberFormatException exception) {
            exception.printStackTrace();
            Toast.makeText(this, "value error", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("EXTRA_LOCK_DSI_VALUE", value);
        intent.putExtra("SAR_ACTION_STRING", "action_lock_dsi");
        SarControllerService.start(this, intent);
        et_dsi_value.setText("");
    }

    private void unlockDSI() {
        Intent intent = new Intent();
        intent.putExtra("SAR_ACTION_STRING", "action_unlock_dsi");
        SarControllerService.start(this, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the service request so broadcasts that arrive in reply are not dropped.
        isForeground = true;
        Intent intent = new Intent();
        intent.putExtra("SAR_ACTION_STRING", "com.qualelor.sarcontroller.SarControllerService.START_LISTEN");
        SarControllerService.start(this, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Counterpart of onResume's START_LISTEN; the full STOP_LISTEN is sent only from
        // onDestroy.
        isForeground = false;
        Intent intent = new Intent();
        intent.putExtra("SAR_ACTION_STRING", "com.qualelor.sarcontroller.SarControllerService.FORE_STOP_LISTEN");
        SarControllerService.start(this, intent);
    }

    @Override
    protected void onDestroy() {
        // Shutdown order: stop and release playback, restore normal audio mode, drop the broadcast
        // receiver and any pending calibration result, tell the service to stop both foreground
        // and background listening, then release the sensor.
        super.onDestroy();
        try {
            // playMusic(false) returns without doing anything when there is no player or it is
            // idle, so this also works when nothing was ever played.
            playMusic(false);
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: Cannot call MediaPlayer prepare.", e);
        }
        setDefaultAudioMode();
        unregisterReceiver();
        // A null argument removes every pending callback and message, including the delayed
        // Runnable posted by testAdjust.
        sarHandler.removeCallbacksAndMessages(null);
        Intent intent = new Intent();
        intent.putExtra("SAR_ACTION_STRING", "com.qualelor.sarcontroller.SarControllerService.FORE_STOP_LISTEN");
        SarControllerService.start(this, intent);

        intent = new Intent();
        intent.putExtra("SAR_ACTION_STRING", "com.qualelor.sarcontroller.SarControllerService.STOP_LISTEN");
        SarControllerService.start(this, intent);

        unregistSensorListeners();
    }

    /**
     * Sets MODE_NORMAL whatever the saved mode was; mDefaultMode is only used in the log line.
     */
    private void setDefaultAudioMode() {
        log("reset audio mode is " + mDefaultMode);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }

    private void getDefaultAudioMode() {
        mDefaultMode = mAudioManager.getMode();
        log("get default audio mode is " + mDefaultMode);
    }

    /**
     * The current mode is read before setAudio switches to in-call mode. Speakerphone is turned
     * off so the voice-call stream plays through the earpiece, and only after that is the new
     * player prepared and started.
     */
    private void start() {
        getDefaultAudioMode();
        boolean voiceCall = true;
        setAudio(voiceCall);
        mAudioManager.setSpeakerphoneOn(false);
        playMusic(true);
    }

    /**
     * With enable false it stops a playing player and otherwise returns. With enable true it stops
     * a player that is already playing, or else prepares, loops and starts an idle one. With no
     * player it only logs. Synchronized because every call shares mMediaPlayer.
     */
    private synchronized void playMusic(boolean enable) {
        log(">>> play enable: " + enable);
        if (mMediaPlayer != null) {
            if (!enable) {
                if (!mMediaPlayer.isPlaying()) {
                    log("warning: audio is already disabled.");
                    return;
                }
                log("stop audio.");
                try {
                    mMediaPlayer.stop();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "enable is false, mPlayer.stop()", e);
                }
                return;
            }

            // A second start request while playing stops playback instead of restarting it, which
            // makes repeated true calls act as a toggle.
            if (mMediaPlayer == null || mMediaPlayer.isPlaying()) {
                log("stop");
                playMusic(false);
                return;
            } else {
                try {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                    }
                    // MediaPlayer must be prepared after setDataSource or after stop before start
                    // is allowed; otherwise it throws IllegalStateException.
                    mMediaPlayer.prepare();
                    mMediaPlayer.setLooping(true);
                    Log.v(TAG, "start");
                    mMediaPlayer.start();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Exception: Cannot call MediaPlayer prepare.", e);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        log("Start audio.");
    }

    /**
     * Builds a new player each time it is called. The old one is detached from its listeners,
     * stopped and released. The new player reads the noise resource through its file descriptor,
     * and the stream and audio mode are then set to match voiceCall.
     */
    private void setAudio(boolean voiceCall) {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.setOnErrorListener(null);
                mMediaPlayer.setOnPreparedListener(null);
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (IllegalStateException e) {
                Log.e(TAG, "setAudio 1:" + "IllegalStateException ", e);
            }
        }

        // The player from create() is released and replaced on the next lines; the player
        // actually used is the one built from the raw resource descriptor.
        mMediaPlayer = MediaPlayer.create(this, R.raw.noise);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }

        try {
            mMediaPlayer = new MediaPlayer();
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.noise);
            FileDescriptor fd = afd.getFileDescriptor();
            // The descriptor covers the whole packaged file, so the start offset and length pick
            // out just the clip. MediaPlayer allows the descriptor to be closed once setDataSource
            // returns.
            mMediaPlayer.setDataSource(fd, afd.getStartOffset(), afd.getLength());
            afd.close();
            log("setDataSource");
        } catch (Exception e) {
            Log.e(TAG, "setAudio 1:" + "IllegalStateException ", e);
        }

        mMediaPlayer.setAudioStreamType(voiceCall ? AudioManager.STREAM_VOICE_CALL
                : AudioManager.STREAM_MUSIC);

        if (voiceCall
                && mAudioManager.getMode() != AudioManager.MODE_IN_CALL) {
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        } else {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    private void log(String msg) {
        Log.d(TAG, msg);
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        Log.d(TAG, "resId=" + resId);
        switch (resId) {
            case R.id.get_sensor:
                testGetSensor();
                break;
            case R.id.diff_collect:
                // Opens CollectDiffActivity; this activity stays underneath, and onPause will tell
                // the service to stop foreground listening.
                Intent intent = new Intent(MainActivity.this, CollectDiffActivity.class);
                startActivity(intent);
                break;
            case R.id.debug_sar_bad:
                intent = new Intent();
                intent.putExtra("SAR_ACTION_STRING", "action_debug_sar_bad");
                SarControllerService.start(this, intent);
                break;
            case R.id.lock_dsi:
                lockDSI();
                break;
            case R.id.unlock_dsi:
                unlockDSI();
                break;
            case R.id.test_adjust_self:
                testAdjust();
                break;
            case R.id.tvPlay:
                // Records which way playback just went: true after start, false after stop. The
                // same value goes to the service as the receiver state, so the service tracks the
                // button.
                boolean enable = false;
                if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
                    start();
                    enable = true;
                    tvPlay.setText("停止播放");
                } else {
                    playMusic(false);
                    enable = false;
                    tvPlay.setText("播放");
                }
                changeReceiverAdjustSar(enable);
                break;
            default:
                break;
        }
    }

    private void changeReceiverAdjustSar(boolean enable) {
        Intent intent = new Intent();
        intent.putExtra("SAR_ACTION_STRING", "action_receiver_state");
        intent.putExtra("extra_receiver_state", enable);
        SarControllerService.start(this, intent);
    }

    /**
     * Logs every sensor of a fixed type, then looks up the typed number as a wake-up sensor type.
     * The result shows the sensor's description or an error. Empty input shows "sensor id is
     * null", and text like "12a" is reported before any query. The other counts and lists are only
     * written to the log.
     */
    private void testGetSensor() {
        List<Sensor> dynamicSensorList = mSensorManager.getSensorList(65608);

        if (dynamicSensorList != null && dynamicSensorList.size() > 0) {
            for (Sensor sensor : dynamicSensorList) {
                Log.i(TAG, "sensor.getId()=" + sensor.getId() + ";sensor:" + sensor + "\n");
            }
        }

        String sensorID = sensorIDEditText.getText().toString().trim();

        if (sensorID != null && sensorID.length() > 0) {
            int sensorIDInt;
            try {
                sensorIDInt = Integer.parseInt(sensorID);
            } catch (NumberFormatException exception) {
                resultTextView.setText(sensorID + " is not a correct sensor id");
                return;
            }
            Sensor sensor = mSensorManager.getDefaultSensor(sensorIDInt, true);
            int sensorCount = mSensorManager.getSensors();
            List dynamicSensorList2 = mSensorManager.getDynamicSensorList(sensorIDInt);
            List sensorList = mSensorManager.getSensorList(sensorIDInt);
            Log.i(TAG, "sensorCount = " + sensorCount);
            Log.i(TAG, "dynamicSensorList = " + dynamicSensorList2.toString());
            Log.i(TAG, "sensorList = " + sensorList.toString());

            if (sensor == null) {
                String result = sensorIDInt + " is not a correct sensor id";
                Log.i(TAG, result);
                resultTextView.setText(result);
            } else {
                Log.i(TAG, sensorIDInt + " is  a correct sensor id");
                resultTextView.setText(sensor.toString());
            }
        } else {
            resultTextView.setText("sensor id is null");
        }

    }

    /**
     * Starts the calibration service through the init control property. After 3000 ms it reads the
     * result property once: "1" posts message 1 (pass). Anything else posts 2 (fail), including
     * the default "0" used when the property is unset.
     */
    private void testAdjust() {
        Log.d(TAG, "enter testAdjust......");
        SystemProperties.set("ctl.start", "sarcalibration");
        sarHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String sarResult = SystemProperties.get("persist.vendor.sensors_sar_calibrate", "0");
                if ("1".equalsIgnoreCase(sarResult)) {
                    Log.d(TAG, "sarResult：" + sarResult);
                    // Results go through sarHandler so that every change to the pass/fail label is
                    // made in handleMessage.
                    sarHandler.sendEmptyMessage(1);
                } else {
                    Log.d(TAG, "sarResult：default");
                    sarHandler.sendEmptyMessage(2);
                }
            }
        }, 3000);
    }


    /**
     * Needs at least 12 floats. Slots 0 to 8 are three channels of diff, use and average, and
     * slots 9 to 11 are their three offsets. For example, values[3] = 120 is shown as "CS1
     * DIFF:120.0". Shorter arrays are logged and leave the previous text on screen.
     */
    private SensorEventListener sarListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            Log.d(TAG, "enter sarListener......");
            if (event.values == null) {
                return;
            }

            if (event.values.length >= 12) {
                DIFF_OFFSET = "CS0 DIFF:" + event.values[0] + ",USE:" + event.values[1] + ",AVR:" + event.values[2]
                        + "\nCS1 DIFF:" + event.values[3] + ",USE:" + event.values[4] + ",AVR:" + event.values[5]
                        + "\nCS2 DIFF:" + event.values[6] + ",USE:" + event.values[7] + ",AVR:" + event.values[8]
                        + "\nCS0 OFFSET:" + event.values[9] + "\nCS1 OFFSET:" + event.values[10]
                        + "\nCS2 OFFSET:" + event.values[11];
                diffOffsetView.setText(DIFF_OFFSET);
            } else {
                Log.d(TAG, "event.values is error");
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.d(TAG, "onAccuracyChanged:" + sensor + "," + accuracy);
        }
    };

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the
     * activity, which is the main thread, so handleMessage can update views. Message 1 shows pass,
     * 2 shows fail, and any other value is ignored.
     */
    private Handler sarHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    adjustResultTextView.setText("pass");
                    break;
                case 2:
                    adjustResultTextView.setText("fail");
                    break;
                default:
                    break;
            }
        }
    };

    private void registerReceiver() {
        // The filter action must match the case label in updateReceiver, or matching broadcasts
        // would be delivered and then ignored.
        IntentFilter intentFilter = new IntentFilter("com.qualelor.sarcontroller.update");
        registerReceiver(updateReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        unregisterReceiver(updateReceiver);
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.qualelor.sarcontroller.update":
                    if (isForeground) {
                        updateData(intent);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each label is refreshed only while it is visible. Missing extras fall back to null, false or
     * 0; an intent without EXTRA_SAR_DSI_VALUE, for example, shows the dsi label followed by 0.
     */
    private void updateData(Intent intent) {
        if (eventTextView != null && eventTextView.getVisibility() == View.VISIBLE) {
            eventTextView.setText("sensor_1 state = " + intent.getStringExtra("SAR_STATE_STRING1")
                    + "\nsensor_2 state = " + intent.getStringExtra("SAR_STATE_STRING2"));
        }

        if (receiverStateTextView != null && receiverStateTextView.getVisibility() == View.VISIBLE) {
            receiverStateTextView.setText(getString(R.string.earpiece) + intent.getBooleanExtra("ERAPIECE_STATE", false));
        }

        if (null != mSarDSITextView && mSarDSITextView.getVisibility() == View.VISIBLE) {
            mSarDSITextView.setText(getString(R.string.dsi) + intent.getIntExtra("EXTRA_SAR_DSI_VALUE", 0));
        }
    }
}

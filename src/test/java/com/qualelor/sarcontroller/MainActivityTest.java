/*
 * Exercises MainActivity together with SarControllerService, which setUp and each click bring up
 * through PhoneHost.handStarts; DSI values are read from the service's last dsiupdate broadcast
 * via Seen. Sensor events go through the shadow sensor manager. run() sleeps real time so the
 * screen's and the service's own threads can post updates before the main looper is idled.
 * tearDown pauses, stops and destroys the activity, delivers any service start that causes, then
 * destroys the service and resets its statics, so the next test begins as a new process would.
 */
package com.qualelor.sarcontroller;

import static com.qualelor.sarcontroller.PhoneHost.*;
import static com.qualelor.sarcontroller.Seen.*;
import static org.junit.Assert.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemProperties;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String UPDATE = "com.qualelor.sarcontroller.update";
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        addSarSensors();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Delivers the service starts made while the app and activity came up, so the service
        // exists and has sent its first DSI.
        handStarts();
    }

    @After
    public void tearDown() {
        // Tearing down can ask for more service starts; handStarts delivers them before destroy()
        // resets the service.
        controller.pause().stop().destroy();
        handStarts();
        destroy();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Types the input into the given field, clicks, delivers any service start the click caused,
     * and returns the newest toast.
     */
    private String click(int id, String input, int editText) {
        ((TextView) main.findViewById(editText)).setText(input);
        main.findViewById(id).performClick();
        handStarts();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void farSensors() {
        // A first value of 0 reads as far for each SAR sensor. Five values are sent because the
        // service ignores shorter events.
        sendSensorEvent(SAR_SENSOR1, 0, 0, 0, 0, 0);
        sendSensorEvent(SAR_SENSOR2, 0, 0, 0, 0, 0);
    }

    @Test
    public void lockDsiChecksTheValueThenHoldsItUntilUnlock() {
        assertEquals("value null", click(R.id.lock_dsi, "", R.id.dsi_value));
        // Accepted DSI values run from 1 to 5, so 0 and 6 give the range message.
        assertEquals("value error(1,5)", click(R.id.lock_dsi, "0", R.id.dsi_value));
        assertEquals("value error(1,5)", click(R.id.lock_dsi, "6", R.id.dsi_value));
        assertEquals("value error", click(R.id.lock_dsi, "abc", R.id.dsi_value));
        // A rejected value stays in the field; an accepted one clears it.
        assertEquals("abc", text(R.id.dsi_value));
        click(R.id.lock_dsi, "5", R.id.dsi_value);
        assertEquals("", text(R.id.dsi_value));
        assertEquals(5, lastDsi());
        // The locked 5 holds even though far sensors alone give 2, which unlocking then shows.
        farSensors();
        assertEquals(5, lastDsi());
        main.findViewById(R.id.unlock_dsi).performClick();
        handStarts();
        assertEquals(2, lastDsi());
    }

    @Test
    public void debugSarBadTogglesDsi4WithBadStatuses() {
        farSensors();
        assertEquals("Sar is bad", click(R.id.debug_sar_bad, "", R.id.dsi_value));
        // With far sensors the DSI would be 2; the bad flag forces 4 and sets both statuses to -1.
        // The second click clears the flag.
        assertEquals(4, lastDsi());
        assertEquals(-1, lastDsiUpdate().getIntExtra("EXTRA_SAR_S1_STATUS", 0));
        assertEquals(-1, lastDsiUpdate().getIntExtra("EXTRA_SAR_S2_STATUS", 0));
        assertEquals("Sar is normal", click(R.id.debug_sar_bad, "", R.id.dsi_value));
    }

    @Test
    public void liveStatusIsShownAndNotAppliedWhilePaused() {
        farSensors();
        // 700 ms of real time lets the screen's polling show the sensor, earpiece and DSI states.
        run(700);
        assertEquals("sensor_1 state = far\nsensor_2 state = far", text(R.id.sensor_event_result));
        assertEquals("Earpiece: false", text(R.id.receiver_state_tv));
        assertEquals("DSI: 2", text(R.id.dsi_tv));

        controller.pause();
        handStarts();
        run(700);
        int sent = broadcasts(UPDATE).size();
        // While paused, the screen neither shows this DSI 5 nor adds UPDATE broadcasts of its own.
        app().sendBroadcast(new Intent(UPDATE).putExtra("EXTRA_SAR_DSI_VALUE", 5));
        run(700);
        assertEquals("DSI: 2", text(R.id.dsi_tv));
        assertEquals(sent, broadcasts(UPDATE).size());

        controller.resume();
        handStarts();
        run(1200);
        int more = broadcasts(UPDATE).size() - sent;
        // After resume, 1.2 s must bring at least one and at most three UPDATE broadcasts; the
        // message names this as a check for a single broadcaster.
        assertTrue("one broadcaster, got " + more, more > 0 && more <= 3);
    }

    @Test
    public void diffAndOffsetShowOnlyFromFullEvents() {
        sendSensorEvent(DIFF_SENSOR, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
        // Each full event is shown in order: indices 0-2 are CS0 DIFF, USE and AVR, 3-5 are CS1,
        // 6-8 are CS2, and 9-11 are the three offsets.
        String shown = "CS0 DIFF:0.0,USE:1.0,AVR:2.0\nCS1 DIFF:3.0,USE:4.0,AVR:5.0"
                + "\nCS2 DIFF:6.0,USE:7.0,AVR:8.0\nCS0 OFFSET:9.0\nCS1 OFFSET:10.0\nCS2 OFFSET:11.0";
        assertEquals(shown, text(R.id.diff_offset_content));
        // An 11-value event is not full, so the text stays as it was.
        sendSensorEvent(DIFF_SENSOR, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
        assertEquals(shown, text(R.id.diff_offset_content));
    }

    @Test
    public void getSensorShowsTheSensorOrSaysWhatIsWrong() {
        click(R.id.get_sensor, String.valueOf(SAR_SENSOR1), R.id.edit_sensor_id);
        // A known id shows the sensor's own toString. Unknown and non-numeric ids share one
        // message, and a blank id counts as none.
        assertEquals(sensorManager().getDefaultSensor(SAR_SENSOR1, true).toString(),
                text(R.id.sensor_result));
        click(R.id.get_sensor, "12345", R.id.edit_sensor_id);
        assertEquals("12345 is not a correct sensor id", text(R.id.sensor_result));
        click(R.id.get_sensor, "abc", R.id.edit_sensor_id);
        assertEquals("abc is not a correct sensor id", text(R.id.sensor_result));
        click(R.id.get_sensor, " ", R.id.edit_sensor_id);
        assertEquals("sensor id is null", text(R.id.sensor_result));
    }

    @Test
    public void calibrationPassesOnlyWhenTheDaemonSetsOne() {
        // The click starts the sarcalibration service at once. The result appears 3 s later: it is
        // still empty at 2.9 s, then reads pass when the property is 1 and fail when it is 0.
        SystemProperties.set("persist.vendor.sensors_sar_calibrate", "1");
        main.findViewById(R.id.test_adjust_self).performClick();
        assertEquals("sarcalibration", SystemProperties.get("ctl.start"));
        ShadowLooper.idleMainLooper(2900, MILLISECONDS);
        assertEquals("", text(R.id.adjust_result));
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertEquals("pass", text(R.id.adjust_result));
        SystemProperties.set("persist.vendor.sensors_sar_calibrate", "0");
        main.findViewById(R.id.test_adjust_self).performClick();
        ShadowLooper.idleMainLooper(3000, MILLISECONDS);
        assertEquals("fail", text(R.id.adjust_result));
    }

    @Test
    public void playSendsNoiseToTheEarpieceUntilStopped() {
        // Every media source reports a 1000 ms duration so prepare succeeds. Every created player
        // is collected so spare ones can be checked for release.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((created, shadow) -> players.add(shadow));
        AudioManager audio = main.getSystemService(AudioManager.class);
        main.findViewById(R.id.tvPlay).performClick();
        handStarts();
        MediaPlayer player = ReflectionHelpers.getField(main, "mMediaPlayer");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(player).getTheAudioStreamType());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals("停止播放", text(R.id.tvPlay));
        // Playing to the earpiece gives DSI 1.
        assertEquals(1, lastDsi());
        // Any other player made during the click must have been released to END.
        players.remove(shadowOf(player));
        for (ShadowMediaPlayer unused : players) {
            assertEquals(ShadowMediaPlayer.State.END, unused.getState());
        }

        main.findViewById(R.id.tvPlay).performClick();
        handStarts();
        assertFalse(player.isPlaying());
        assertEquals("播放", text(R.id.tvPlay));
        // No sensor events were sent in this test, so stopping falls back to DSI 4 and the label
        // turns back.
        assertEquals(4, lastDsi());
    }
}

/*
 * Checks how SarControllerService picks the DSI it broadcasts from the two SAR sensors, the
 * earpiece, calls, the RF cable and a locked value, and when it sends the DSI again. Each test
 * brings the service up through PhoneHost.handStarts, feeds it sensor events, start intents and
 * system broadcasts, and reads the last dsiupdate broadcast. tearDown destroys the service, resets
 * its statics and deletes the gpio file, so each test starts afresh.
 */
package com.qualelor.sarcontroller;

import static com.qualelor.sarcontroller.PhoneHost.*;
import static com.qualelor.sarcontroller.Seen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SarControllerServiceTest {
    private static final String SERVICE = "com.qualelor.sarcontroller.SarControllerService.";
    /**
     * The path is relative, so the file lives under the test's working directory; only the
     * cable-at-start test writes it.
     */
    private final File gpio = new File("proc/gpio_status");

    @Before
    public void setUp() {
        addSarSensors();
    }

    @After
    public void tearDown() {
        destroy();
        gpio.delete();
    }

    private static void command(String action, boolean earpiece) {
        SarControllerService.start(app(), new Intent().putExtra("SAR_ACTION_STRING", action)
                .putExtra("extra_receiver_state", earpiece));
        // Starting only queues the intent; handStarts delivers it to the service.
        handStarts();
    }

    private static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        idle();
    }

    private static void sensors(int sensor1, int sensor2) {
        sendSensorEvent(SAR_SENSOR1, sensor1, 0, 0, 0, 0);
        sendSensorEvent(SAR_SENSOR2, sensor2, 0, 0, 0, 0);
    }

    private static void assertDsi(int dsi, int s1Status, int s2Status) {
        // Statuses default to 9, so a missing extra fails instead of passing as 0.
        Intent update = lastDsiUpdate();
        assertEquals(dsi, update.getIntExtra("EXTRA_SAR_DSI_BOTTOM", 0));
        assertEquals(s1Status, update.getIntExtra("EXTRA_SAR_S1_STATUS", 9));
        assertEquals(s2Status, update.getIntExtra("EXTRA_SAR_S2_STATUS", 9));
    }

    @Test
    public void sarSensorsGiveDsiAndCitStatuses() {
        handStarts();
        // By first value, (0,0) gives 2 with statuses 0,0; (1,0) gives 3 with 1,0; and (1,1) gives
        // 4 with 0,1.
        sensors(0, 0);
        assertDsi(2, 0, 0);
        sensors(1, 0);
        assertDsi(3, 1, 0);
        sensors(1, 1);
        assertDsi(4, 0, 1);
        sensors(0, 0);
        // A first value of 3 is neither 0 nor 1, and gives DSI 4 with both statuses -1.
        sendSensorEvent(SAR_SENSOR1, 3, 0, 0, 0, 0);
        assertDsi(4, -1, -1);
    }

    @Test
    public void sensorEventShorterThanFiveValuesIsIgnored() {
        handStarts();
        // Four-value events are ignored, so the DSI stays at the 4 sent at start.
        sendSensorEvent(SAR_SENSOR1, 0, 0, 0, 0);
        sendSensorEvent(SAR_SENSOR2, 0, 0, 0, 0);
        assertEquals(4, lastDsi());
    }

    @Test
    public void mediaToTheEarpieceGivesDsi1AndWlanSar() {
        handStarts();
        sensors(0, 0);
        command("action_receiver_state", true);
        assertEquals(1, lastDsi());
        // The earpiece also sets vendor.sysctl.tx: 1 while on and 0 after.
        assertEquals("1", SystemProperties.get("vendor.sysctl.tx"));
        command("action_receiver_state", false);
        assertEquals(2, lastDsi());
        assertEquals("0", SystemProperties.get("vendor.sysctl.tx"));
    }

    @Test
    public void callPutsTheEarpieceOnUntilIdle() {
        handStarts();
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra("state", TelephonyManager.EXTRA_STATE_OFFHOOK));
        // Going off-hook turns the earpiece on only after real time passes, so the test sleeps 1.2
        // s. Going idle turns it off, and with no sensor data the DSI is 4.
        run(1200);
        assertEquals(1, lastDsi());
        assertEquals("1", SystemProperties.get("vendor.sysctl.tx"));
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra("state", TelephonyManager.EXTRA_STATE_IDLE));
        assertEquals(4, lastDsi());
        assertEquals("0", SystemProperties.get("vendor.sysctl.tx"));
    }

    @Test
    public void rfCableGivesDsi5OverEarpieceOverSensors() {
        handStarts();
        sensors(0, 0);
        command("action_receiver_state", true);
        broadcast(new Intent("com.sar.action.SET_SAR_TABLE1"));
        // Without the SET_SAR_TABLE permission, the cable broadcast is ignored and the earpiece's
        // 1 stays.
        assertEquals(1, lastDsi());
        shadowOf(app()).grantPermissions("com.qualelor.sarcontroller.permission.SET_SAR_TABLE");
        broadcast(new Intent("com.sar.action.SET_SAR_TABLE1"));
        // With the permission, the cable wins over the earpiece and the update marks the GPIO
        // status on. TABLE0 hands control back to the earpiece, and turning the earpiece off hands
        // it to the sensors' 2.
        assertEquals(5, lastDsi());
        assertTrue(lastDsiUpdate().getBooleanExtra("EXTRA_SAR_GPIO_STATUS", false));
        broadcast(new Intent("com.sar.action.SET_SAR_TABLE0"));
        assertEquals(1, lastDsi());
        command("action_receiver_state", false);
        assertEquals(2, lastDsi());
    }

    @Test
    public void gpioReadingOneAtStartMeansCableIn() throws Exception {
        gpio.getParentFile().mkdirs();
        // A gpio file reading 1 when the service starts means the cable is in, so the first DSI is
        // already 5.
        Files.write(gpio.toPath(), "1\n".getBytes());
        handStarts();
        assertEquals(5, lastDsi());
    }

    @Test(timeout = 20000)
    public void shellOutputLargerThanAPipeIsReadWhole() {
        // 100000 lines each to stderr and stdout exceed a pipe buffer; the 20 s timeout fails the
        // test if reading blocks on one stream while the other fills.
        HQShellUtils.CommandResult cr = HQShellUtils.execCommand("seq 100000 >&2; seq 100000");
        assertEquals(0, cr.result);
        assertEquals(100000, cr.successMsg.split("\n").length);
        assertEquals(100000, cr.errorMsg.split("\n").length);
    }

    @Test
    public void lockedDsiStaysUntilUnlocked() {
        handStarts();
        SarControllerService.start(app(), new Intent().putExtra("SAR_ACTION_STRING", "action_lock_dsi")
                .putExtra("EXTRA_LOCK_DSI_VALUE", 3));
        handStarts();
        sensors(0, 0);
        command("action_receiver_state", true);
        // A locked 3 overrides the earpiece's 1 until unlock.
        assertEquals(3, lastDsi());
        command("action_unlock_dsi", false);
        assertEquals(1, lastDsi());
    }

    @Test
    public void radioPowerOnResendsAndAirplaneOffOrSimReadyResendsAfterFiveSeconds() {
        handStarts();
        int sent = broadcasts(DSI_UPDATE).size();
        shadowOf(app().getSystemService(TelephonyManager.class)).getListener()
                .onRadioPowerStateChanged(TelephonyManager.RADIO_POWER_ON);
        assertEquals(++sent, broadcasts(DSI_UPDATE).size());
        broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        // Leaving airplane mode resends after five seconds: nothing has arrived at 3 s and one
        // more has arrived by 6 s. SIM ready does the same, and the DSI is still 4.
        run(3000);
        assertEquals(sent, broadcasts(DSI_UPDATE).size());
        run(3000);
        assertEquals(++sent, broadcasts(DSI_UPDATE).size());
        broadcast(new Intent(TelephonyManager.ACTION_SIM_CARD_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_SIM_STATE, TelephonyManager.SIM_STATE_READY));
        run(6000);
        assertEquals(++sent, broadcasts(DSI_UPDATE).size());
        assertEquals(4, lastDsi());
    }

    @Test
    public void forbidEndsTheAudioDeviceThreadAndUnforbidStartsOne() {
        handStarts();
        command(SERVICE + "ACTION_FORBID_RECEIVER_LISTENER", false);
        run(1200);
        // The thread named AudioDeviceThread is gone within 1.2 s of forbid, and one is back
        // within 100 ms of unforbid.
        assertEquals(0, audioDeviceThreads());
        command(SERVICE + "ACTION_UNFORBID_RECEIVER_LISTENER", false);
        run(100);
        assertEquals(1, audioDeviceThreads());
    }

    private static long audioDeviceThreads() {
        // Counts threads by name across every live thread in the JVM.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("AudioDeviceThread")).count();
    }
}

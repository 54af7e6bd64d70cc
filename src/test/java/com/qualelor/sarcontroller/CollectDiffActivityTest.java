/*
 * Drives the diff-collection screen, reached from MainActivity's diff_collect button, by feeding
 * 12-value events to the diff sensor and reading both the result text and the values.txt file the
 * screen writes. ShadowLooper.idleMainLooper moves main-looper time, so the 20-second warm-up and
 * the chosen minutes pass without real waiting.
 */
package com.qualelor.sarcontroller;

import static com.qualelor.sarcontroller.PhoneHost.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CollectDiffActivityTest {
    private Activity collect;
    private File values;

    @Before
    public void setUp() {
        addSarSensors();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.diff_collect).performClick();
        collect = Robolectric.buildActivity(CollectDiffActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Makes the window count as visible to the app, as it would be on a device.
        collect.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        values = new File(collect.getExternalFilesDir(null), "values.txt");
    }

    private String click(int button) {
        collect.findViewById(button).performClick();
        return result();
    }

    private String result() {
        return ((TextView) collect.findViewById(R.id.diff_result)).getText().toString();
    }

    private void chooseOneMinute() {
        ListView minutes = collect.findViewById(R.id.collect_time_listview);
        collect.findViewById(R.id.set_collect_time_button).performClick();
        assertTrue(minutes.isShown());
        minutes.performItemClick(null, 0, 0);
        assertEquals("1 minutes",
                ((TextView) collect.findViewById(R.id.set_collect_time_button)).getText());
    }

    private static void diffEvent(float first) {
        // Values run first, first+1, … first+11, so diffEvent(1) sends 1..12; the screen takes its
        // three sensors from indices 0, 3 and 6.
        float[] event = new float[12];
        for (int i = 0; i < event.length; i++) {
            event[i] = first + i;
        }
        sendSensorEvent(DIFF_SENSOR, event);
    }

    @Test
    public void longRunShowsTheSummaryAndWritesEverySample() throws Exception {
        // This event is sent before start, so the sample 100..111 must not appear in the summary
        // or the file.
        diffEvent(100);
        chooseOneMinute();
        assertEquals("Collect diff data after 20 seconds", click(R.id.start_test));
        diffEvent(1);
        diffEvent(3);
        ShadowLooper.idleMainLooper(21, SECONDS);
        // From the samples 1..12 and 3..14, S1 reads index 0 (1 and 3), S2 reads index 3 (4 and 6)
        // and S3 reads index 6 (7 and 9), giving averages 2, 5 and 8.
        String result = "avgS1: 2.0; maxS1: 3.0; minS1: 1.0 ;\n"
                + "avgS2: 5.0; maxS2: 6.0; minS2: 4.0;\n"
                + "avgS3: 8.0; maxS3: 9.0; minS3: 7.0;\n"
                + "Detail save path: " + values.getPath();
        assertEquals(result, click(R.id.stop_test));
        // The file holds one line per counted sample, followed by the same summary shown on
        // screen.
        assertEquals("sensor1_diff = 1.0; sensor2_diff = 4.0; sensor3_diff = 7.0\n"
                + "sensor1_diff = 3.0; sensor2_diff = 6.0; sensor3_diff = 9.0\n" + result,
                new String(Files.readAllBytes(values.toPath())));
    }

    @Test
    public void stopBeforeTwentySecondsGivesNoData() {
        click(R.id.start_test);
        diffEvent(1);
        // 19 seconds is under the 20-second warm-up, so stopping gives the no-data message and
        // writes no file.
        ShadowLooper.idleMainLooper(19, SECONDS);
        assertEquals("Minutes less than 20 seconds, no test data generated", click(R.id.stop_test));
        assertFalse(values.exists());
    }

    @Test
    public void runEndsByItselfAfterTheChosenMinutesAndTwentySeconds() {
        chooseOneMinute();
        click(R.id.start_test);
        // One minute plus 20 seconds is 80 s, so the run is still waiting at 79 s and has ended by
        // itself by 82 s.
        ShadowLooper.idleMainLooper(79, SECONDS);
        assertEquals("Collect diff data started,wait the result please", result());
        ShadowLooper.idleMainLooper(3, SECONDS);
        // No diff event was sent, so the summary keeps its starting values: average 0 and maximum
        // -65536. This summary also lacks the spaces that the stop button's summary has.
        assertTrue(result().startsWith("avgS1:0.0; maxS1:-65536.0;"));
        assertTrue(values.exists());
        assertTrue(collect.findViewById(R.id.start_test).isEnabled());
    }
}

/*
 * Records three readings from one sensor's events during a timed session, keeping a running sum,
 * count, minimum and maximum for each, and saves every raw reading plus a summary to values.txt in
 * the app's external files directory. onCreate registers the sensor listener and builds the views.
 * The user picks a duration from a list and presses start, which resets the statistics and turns
 * on the save flag. While the flag is set, each event goes through addData into the shared
 * statistic fields and the content text. The session ends either at the stop button or when a
 * chronometer tick passes the chosen minutes plus 20 seconds, and both paths compute averages,
 * show the summary and rewrite the file.
 */
package com.qualelor.sarcontroller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class CollectDiffActivity extends Activity implements View.OnClickListener{

    private SensorManager mSensorManager;
    private List<String> mTimeList;
    /**
     * Stays 0 until a list item is picked, so the tick limit is then (0*60 + 20)*1000 = 20000 ms.
     */
    private int mTimeMinutes;

    private Button mSetCollectTimeButton;
    private Button mStartTestButton;
    private Button mStopTestButton;
    private Button mAddDataButton;

    private TextView mDiffCollectResultTV;
    private ListView mCollectTimeListView;

    private Chronometer mChronometer;

    /**
     * Set true only by start and false by stop or timeout; checked both in onSensorChanged and in
     * addData.
     */
    private boolean mAllowSaveDiffValues = false;
    private final String TAG = "CollectDiffActivity";
    /**
     * Grows by one line per accepted sample and then the summary; the whole string replaces the
     * file on each save.
     */
    private String content = "";
    private float sumS1 = 0;
    private int numS1 = 0;
    private float sumS2 = 0;
    private int numS2 = 0;
    private float sumS3 = 0;
    private int numS3 = 0;
    /**
     * Sentinels so the first sample replaces them; if no sample arrives, the summary reports 65536
     * and -65536 as the extremes.
     */
    private float minS1 = 65536;
    private float maxS1 = -65536;
    private float minS2 = 65536;
    private float maxS2 = -65536;
    private float minS3 = 65536;
    private float maxS3 = -65536;
    private float avgS1 = 0;
    private float avgS2 = 0;
    private float avgS3 = 0;

    private Context context = null;
    private String dirName = "";
    /**
     * Starts as values.txt under dirName and is reassigned to the path createFile returns; both
     * clearData and writeFileData use it.
     */
    String filePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collect_diff);
        context = this;
        dirName = getExternalFilesDir(null).getAbsolutePath();
        filePath = dirName + File.separator + "values.txt";
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        registSensorListeners();
        initView();
        initListener();
    }

    private void initView(){
        mSetCollectTimeButton = findViewById(R.id.set_collect_time_button);
        initCollectTimeListView();
        mSetCollectTimeButton.setOnClickListener(this);
        mStartTestButton = findViewById(R.id.start_test);
        mStartTestButton.setOnClickListener(this);
        mStopTestButton = findViewById(R.id.stop_test);
        mStopTestButton.setOnClickListener(this);
        mAddDataButton = findViewById(R.id.add_data);
        mAddDataButton.setOnClickListener(this);

        mChronometer = findViewById(R.id.test);

        mDiffCollectResultTV = findViewById(R.id.diff_result);
    }

    private void initCollectTimeListView(){
        mCollectTimeListView = findViewById(R.id.collect_time_listview);
        // Each entry is later parsed with Integer.parseInt, so every string in this array must be
        // integer text such as "5".
        mTimeList = Arrays.asList(getResources().getStringArray(R.array.collect_data_duration));
        mCollectTimeListView.setAdapter(new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row view is inflated on every call; convertView is not reused.
                View view = LayoutInflater.from(CollectDiffActivity.this).inflate(R.layout.register_list_item, null);
                if(view != null){
                    TextView textView = view.findViewById(R.id.regist_list_item_tv);
                    textView.setText(mTimeList.get(position) + " minutes");
                }
                return view;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return mTimeList.get(position);
            }

            @Override
            public int getCount() {
                return mTimeList.size();
            }
        });
        // Hidden until the set-time button toggles it; picking an item hides it again.
        mCollectTimeListView.setVisibility(View.INVISIBLE);
        mCollectTimeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                mCollectTimeListView.setVisibility(View.INVISIBLE);
                mSetCollectTimeButton.setText(mTimeList.get(position) + " minutes");
                // For the item "5", the session limit in the tick listener becomes (5*60 +
                // 20)*1000 = 320000 ms.
                mTimeMinutes = Integer.parseInt(mTimeList.get(position));
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.set_collect_time_button:
                if(mCollectTimeListView.isShown()){
                    mCollectTimeListView.setVisibility(View.INVISIBLE);
                }else{
                    mCollectTimeListView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.start_test:
                // Deletes the previous session's file before new samples accumulate in the freshly
                // emptied content.
                clearData();
                content = "";
                // 重置mChronometer底座的时间
                mChronometer.setBase(SystemClock.elapsedRealtime());
                mChronometer.start();
                mStartTestButton.setEnabled(false);
                mStopTestButton.setEnabled(true);
                mAddDataButton.setEnabled(true);
                mDiffCollectResultTV.setText("Collect diff data after 20 seconds");
                // Statistics are reset here so an earlier session's samples are not mixed into the
                // new averages.
                sumS1 = 0;
                numS1 = 0;
                sumS2 = 0;
                numS2 = 0;
                sumS3 = 0;
                numS3 = 0;
                minS1 = 65536;
                maxS1 = -65536;
                minS2 = 65536;
                maxS2 = -65536;
                minS3 = 65536;
                maxS3 = -65536;
                avgS1 = 0;
                avgS2 = 0;
                avgS3 = 0;
                // Enabled after the reset, so from this moment every sensor event adds to the
                // statistics.
                mAllowSaveDiffValues = true;
                break;
            case R.id.stop_test:
                mChronometer.stop();
                mStartTestButton.setEnabled(true);
                mStopTestButton.setEnabled(false);
                mAddDataButton.setEnabled(false);
                mAllowSaveDiffValues = false;
                // Elapsed milliseconds since start; stopping at 15000 ms takes the else branch,
                // and no summary or file is written.
                long time = SystemClock.elapsedRealtime() - mChronometer.getBase();
                if (time > 20*1000) {
                    // A zero count would make a float 0/0 produce NaN, so the average is set to 0
                    // instead.
                    if (numS1 == 0) {
                        avgS1 = 0;
                    } else {
                        avgS1 = sumS1 / numS1;
                    }
                    if (numS2 == 0) {
                        avgS2 = 0;
                    } else {
                        avgS2 = sumS2 / numS2;
                    }
                    if (numS3 == 0) {
                        avgS3 = 0;
                    } else {
                        avgS3 = sumS3 / numS3;
                    }

                    final String result = "avgS1: " + avgS1 + "; " + "maxS1: " + maxS1 + "; " + "minS1: " + minS1 + " " + ";" + "\n" +
                            "avgS2: " + avgS2 + "; " + "maxS2: " + maxS2 + "; " + "minS2: " + minS2 + ";" + "\n" +
                            "avgS3: " + avgS3 + "; " + "maxS3: " + maxS3 + "; " + "minS3: " + minS3 + ";" + "\n" +
                            "Detail save path: " + filePath;
                    content += result;
                    Log.d(TAG, "result = " + result);
                    mDiffCollectResultTV.setText(result);
                    // Returns the existing or newly created file, or null, in which case filePath
                    // keeps its earlier value.
                    File file = createFile("values.txt");
                    if (file != null) {
                        filePath = file.getPath();
                    }
                    // Opened without append, so the file ends up holding exactly the current
                    // content.
                    writeFileData(content);
                } else {
                    mDiffCollectResultTV.setText("Minutes less than 20 seconds, no test data generated");
                }
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private void initListener(){
        // Runs roughly once per second while the chronometer counts; it ends the session without
        // the stop button.
        mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener(){
            public void onChronometerTick(Chronometer chronometer) {
                long time = SystemClock.elapsedRealtime() - mChronometer.getBase();
                Log.d(TAG,"time = " + String.valueOf(time));
                // With mTimeMinutes = 2 the limit is (120 + 20)*1000 = 140000 ms; stopping the
                // chronometer here prevents later ticks from repeating the save.
                if(time>(mTimeMinutes*60 + 20)*1000){
                    mChronometer.stop();
                    mStartTestButton.setEnabled(true);
                    mStopTestButton.setEnabled(false);
                    mAddDataButton.setEnabled(false);
                    mAllowSaveDiffValues = false;
                    if (numS1 == 0) {
                        avgS1 = 0;
                    } else {
                        avgS1 = sumS1 / numS1;
                    }
                    if (numS2 == 0) {
                        avgS2 = 0;
                    } else {
                        avgS2 = sumS2 / numS2;
                    }
                    if (numS3 == 0) {
                        avgS3 = 0;
                    } else {
                        avgS3 = sumS3 / numS3;
                    }
                    final String result = "avgS1:" + avgS1 + "; " + "maxS1:" + maxS1 + "; " + "minS1:" + minS1 + ";" + "\n" +
                            "avgS2:" + avgS2 + "; " + "maxS2:" + maxS2 + "; " + "minS2:" + minS2 + ";" + "\n" +
                            "avgS3:" + avgS3 + "; " + "maxS3:" + maxS3 + "; " + "minS3:" + minS3 + ";" + "\n" +
                            "Detail save path:  " + filePath;
                    content += result;
                    Log.d(TAG, "result = " + result);
                    mDiffCollectResultTV.setText(result);
                    File file = createFile("values.txt");
                    if (file != null) {
                        filePath = file.getPath();
                    }
                    writeFileData(content);
                }else if(time>20*1000){
                    mDiffCollectResultTV.setText("Collect diff data started,wait the result please");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping and unregistering here means no tick or sensor callback runs on the destroyed
        // activity.
        mChronometer.stop();
        unregistSensorListeners();
        mSensorManager = null;
    }

    /**
     * Creates fileName under dirName if needed; returns null when creation reports false or throws
     * IOException, and returns the existing file when one is already present.
     */
    private File createFile(String fileName) {
        File file = new File(dirName, fileName);
        if (file.exists() && file.isFile()) {
            return file;
        } else {
            try {
                if (file.createNewFile()) {
                    return file;
                } else {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Updates each channel's sum, count, minimum and maximum independently and appends one raw
     * line; the flag is checked again so a direct call outside a session changes nothing.
     */
    private void addData(float sensor1_diff, float sensor2_diff, float sensor3_diff) {
        if(mAllowSaveDiffValues){
            Log.d(TAG, "Func addData: sensor1_diff = "+sensor1_diff+"; main_sensor2_diff = "+sensor2_diff+ "; sensor3_diff = "+sensor3_diff+
                    "--- mAllowSaveDiffValues="+mAllowSaveDiffValues);
            sumS1 += sensor1_diff;
            numS1++;
            minS1 = Math.min(minS1, sensor1_diff);
            maxS1 = Math.max(maxS1, sensor1_diff);

            sumS2 += sensor2_diff;
            numS2++;
            minS2 = Math.min(minS2, sensor2_diff);
            maxS2 = Math.max(maxS2, sensor2_diff);

            sumS3 += sensor3_diff;
            numS3++;
            minS3 = Math.min(minS3, sensor3_diff);
            maxS3 = Math.max(maxS3, sensor3_diff);

            content = content + "sensor1_diff = " + sensor1_diff + "; sensor2_diff = " + sensor2_diff + "; sensor3_diff = " + sensor3_diff + "\n";
        }
    }

    /**
     * Removes the file at the current filePath; the return value of delete is not checked, so the
     * log line is printed whenever the file existed.
     */
    private void clearData(){
        final File file = new File(filePath);
        if (file.exists()) {
            file.delete();
            Log.d(TAG, "deleted file sucuess");
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void registSensorListeners() {
        Sensor mySarSensor;
        if (mSensorManager == null) {
            Log.d(TAG, "NO SENSOR");
            return ;
        }

        // Removing any earlier registration first keeps repeated calls from registering the same
        // listener twice.
        mSensorManager.unregisterListener(sarListener);

        // The true argument asks for the wake-up variant of this sensor type; on a device without
        // it the method returns null and no samples ever arrive.
        mySarSensor = mSensorManager.getDefaultSensor(33171015, true);
        Log.d(TAG, "sensor type = 33171015");
        if (mySarSensor == null)
            {
            Log.d(TAG, "mySarSensor is null ");
            return;
            }
        // Events arrive at the normal delay rate; the boolean is false if registration failed.
        boolean resultRegister = mSensorManager.registerListener(sarListener, mySarSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
        Log.d(TAG,"SensorEventListener register = " + resultRegister);
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private void unregistSensorListeners() {

        if (mSensorManager == null) {
            Log.d(TAG, "NO SENSOR");
            return ;
        }
        mSensorManager.unregisterListener(sarListener);
    }

    private SensorEventListener sarListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            if (event.values != null) {
                // At least 12 values are required; only indices 0, 3 and 6 are used, as the three
                // channels.
                if (event.values.length >= 12) {
                    logEvent(event.values[0], event.values[3], event.values[6]);
                    if(mAllowSaveDiffValues) {
                        addData(event.values[0], event.values[3], event.values[6]);
                    }
                } else {
                    Log.d(TAG, "event.values is error");
                }
            } else {
                Log.d(TAG, "SensorEvent is null");
            }
        }

        private void logEvent(float sensor1_diff, float sensor2_diff, float sensor3_diff) {
            Log.i(TAG, "sensor1_diff = " + sensor1_diff + "; sensor2_diff = " + sensor2_diff +
                    "; sensor3_diff = " + sensor3_diff );
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.d(TAG, "onAccuracyChanged:" + sensor + "," + accuracy);
        }
    };

    /**
     * Writes the given text with the platform default charset via getBytes; the stream is closed
     * by try-with-resources, and any exception is logged rather than rethrown.
     */
    public void writeFileData(String content){
        Log.d(TAG, "filePath =" + filePath);
        try (FileOutputStream fout = new FileOutputStream(filePath)) {
            byte [] bytes = content.getBytes();
            fout.write(bytes);
            Log.d(TAG,"write file ok");
        }
        catch(Exception e) {
            e.printStackTrace();
            Log.d(TAG,"write file failed" + ">>error:" + e.toString());
        }

    }
}

/*
 * Turns the device into a tambourine. Accelerometer readings tilt the image, and when the tilt
 * reaches its limit a jingle sample plays at a volume scaled by shake strength; touching the image
 * plays a drum sample. onCreate binds views and listeners, then calls avvia, which starts ads,
 * gets the vibrator, restores settings through Carica, loads both samples once into a static
 * SoundPool and registers the sensor listener. The seek bar, vibration switch and six pitch
 * buttons update shared fields and persist them through Save. onPause clears playStop and
 * unregisters the sensor, which mutes SoundBell until onResume sets it back.
 */
package com.quasaro.tambourine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity implements SensorEventListener, View.OnClickListener, View.OnTouchListener {
    /**
     * Static, so the pool and both sample ids outlive one activity instance; avvia builds and
     * loads them only while the pool is still null.
     */
    private static SoundPool soundPool;
    private static int sonaglio;
    private static int tamburo;
    static final int READ_BLOCK_SIZE = 150;
    private Button privacy;
    private SeekBar seekBar;
    private TextView sensibily, title, counter;
    private ImageView tamtam, Onde;
    private Switch vibonoff;
    private LinearLayout LayF1, LayF2, LayF3, LayF4, LayF5, LayF6;
    private Button button1, button2, button3, button4, button5, button6;
    private int prog;
    private SensorManager mSensorMgr;
    private float volume = 1.0f;
    /**
     * Divisor that maps prog onto sensiblit together with SHAKE_THRESHOLD; for example, prog 50
     * gives 50/10*3.25 = 16.25.
     */
    private float adeguamento = 10.0f;
    /**
     * Acceleration above gravity that counts as a full shake; onSensorChanged also uses it as the
     * divisor for volume.
     */
    private float sensiblit;
    private float rate=1.0f;
    /**
     * Time of the last full-strength shake; readings within 200 ms of it are skipped.
     */
    private long mLastShakeTime;
    /**
     * While playStop is false, as it is between onPause and onResume, SoundBell plays nothing.
     */
    private boolean vNv, playStop=true;
    private AdView mAdView;
    /**
     * Selected pitch button, normally 1 to 6, persisted under the key "nFocus".
     */
    private int nFocus;
    private Vibrator vibrator;
    private static final int MIN_TIME_BETWEEN_SHAKES_MILLISECS = 200;
    private static final float SHAKE_THRESHOLD = 3.25F; // m/S**2

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        sensibily = findViewById(R.id.sensibily);
        title = findViewById(R.id.title);
        counter = findViewById(R.id.counter);
        tamtam = findViewById(R.id.tamtam);
        privacy = findViewById(R.id.privacy);
        seekBar = findViewById(R.id.seekBar);
        Onde = findViewById(R.id.LayOnde);
        vibonoff = findViewById(R.id.vibonoff);
        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);
        button4 = findViewById(R.id.button4);
        button5 = findViewById(R.id.button5);
        button6 = findViewById(R.id.button6);
        LayF1 = findViewById(R.id.LayF1);
        LayF2 = findViewById(R.id.LayF2);
        LayF3 = findViewById(R.id.LayF3);
        LayF4 = findViewById(R.id.LayF4);
        LayF5 = findViewById(R.id.LayF5);
        LayF6 = findViewById(R.id.LayF6);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        tamtam.setOnTouchListener(this);
        sensibily.setText(getString(R.string.progr));
        title.setText(getString(R.string.title));
        avvia();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Inverts the bar, so a higher bar value lowers sensiblit and makes shaking more
                // sensitive. Progress 100 gives prog 0, which is clamped to 1; sensiblit then
                // stays at 0.325, never zero, as a divisor.
                prog = 100 - progress;
                if(prog < 1){ prog = 1; }
                sensiblit=prog/adeguamento*SHAKE_THRESHOLD;
                // After the clamp, the counter reads 99 at bar value 100.
                counter.setText(String.valueOf(100-prog));
                Save();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        vibonoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // vNv decides whether SoundBell vibrates.
                if (isChecked) {
                    vNv = true;
                    Onde.setBackground(getResources().getDrawable(R.drawable.onded));
                } else {
                    vNv = false;
                    Onde.setBackgroundColor(0x00000000);
                }
                Save();
            }
        });
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://tambourine-privacy.example/privacy%20tambourine.htm"));
                startActivity(browserIntent);
            }
        });
    }

    private void Save() {
        // Writes all three settings under the keys Carica reads; apply saves in the background.
        SharedPreferences preferenze = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = preferenze.edit();
        editor.putBoolean("VibroS", vNv);
        editor.putInt("ProgressS", prog);
        editor.putInt("nFocus", nFocus);
        editor.apply();
    }

    private void Carica(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        vNv = prefs.getBoolean("VibroS", false);
        // Defaults are no vibration, prog 50 and pitch button 3.
        prog = prefs.getInt("ProgressS", 50);
        int nFo= prefs.getInt("nFocus", 3);
        sensiblit=prog/adeguamento*SHAKE_THRESHOLD;
        counter.setText(String.valueOf(100-prog));
        // Carica runs from avvia before onCreate attaches the seek bar listener, so this call does
        // not trigger onProgressChanged.
        seekBar.setProgress(100-prog);
        ImaKey();
        // Focusbell applies the stored pitch and highlight, then saves again.
        nFocus=nFo; Focusbell(nFocus);
    }

    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long curTime = System.currentTimeMillis();
            // Throttles playback for 200 ms after a full-strength shake.
            if ((curTime - mLastShakeTime) > MIN_TIME_BETWEEN_SHAKES_MILLISECS) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                double accelerationSquared = (Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2));
                // Magnitude of the reading minus gravity, so a device at rest gives about 0.
                double acceleration = (Math.sqrt(accelerationSquared) - SensorManager.GRAVITY_EARTH);
                if(acceleration > sensiblit){ acceleration = sensiblit; }
                // The clamp above caps volume at 1.0, and anything under 0.3 is silent. For
                // example, with sensiblit 16.25 an acceleration of 8.125 gives volume 0.5.
                if(acceleration < 0.3){ volume = 0; } else{ volume=(float)(acceleration/sensiblit);}
                // Only a reading clamped to sensiblit starts the quiet period.
                if (acceleration == sensiblit) { mLastShakeTime = curTime; }
                // Tilt is 15 degrees per m/s² on the x axis, so x beyond about 2.67 reaches the
                // 40-degree limit. The exact equality test below works because of the clamp.
                float angolo = x*15;
                if(angolo > 40.0f){ angolo = 40.0f; }
                if(angolo < -40.0f){ angolo = -40.0f; }
                tamtam.setRotation(angolo);
                if (angolo == 40.0f || angolo == -40.0f) { SoundBell(rate,volume,true); }
            }
        }
    }

    public void ImaKey() {
        // Makes the switch match vNv. Carica calls this before the switch listener exists, so the
        // call does not save.
        if(vNv){ Onde.setBackground(getResources().getDrawable(R.drawable.onded));  vibonoff.setChecked(true); } else{ Onde.setBackgroundColor(0x00000000); vibonoff.setChecked(false); }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button1:
                Focusbell(1);
                break;
            case R.id.button2:
                Focusbell(2);
                break;
            case R.id.button3:
                Focusbell(3);
                break;
            case R.id.button4:
                Focusbell(4);
                break;
            case R.id.button5:
                Focusbell(5);
                break;
            case R.id.button6:
                Focusbell(6);
                break;
        }
    }

    /**
     * freq is the SoundPool playback rate. With movim true, the jingle plays above volume 0.2;
     * above 0.5 it also vibrates for 200 ms when enabled and runs the move animation. With movim
     * false, the drum plays at vol.
     */
    private void  SoundBell(float freq, float vol, boolean movim){
        if(playStop) {
            if (movim) {
                // Volumes between 0.2 and 0.5 therefore sound without vibration or animation.
                if (vol > 0.2) { soundPool.play(sonaglio, vol, vol, 0, 0, freq); }
                if (vol > 0.5) {
                    if (vNv) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else {
                            vibrator.vibrate(200);
                        }
                    }
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move);
                    tamtam.startAnimation(animation);
                }
            } else {
                soundPool.play(tamburo, vol, vol, 0, 0, freq);
            }
        }
    }

    private void cleanColor() {
        LayF1.setBackgroundColor(0);
        LayF2.setBackgroundColor(0);
        LayF3.setBackgroundColor(0);
        LayF4.setBackgroundColor(0);
        LayF5.setBackgroundColor(0);
        LayF6.setBackgroundColor(0);
    }

    /**
     * Clears every highlight, then highlights one row and sets its rate. For a value outside 1 to
     * 6, no row is highlighted and the previous rate stays, but n is still stored.
     */
    private void Focusbell(int n) {
        cleanColor();
        switch (n) {
            case 1: LayF1.setBackgroundColor(0xff5021b6); rate=0.6f; break;
            case 2: LayF2.setBackgroundColor(0xff5021b6); rate=0.75f; break;
            case 3: LayF3.setBackgroundColor(0xff5021b6); rate=0.9f; break;
            case 4: LayF4.setBackgroundColor(0xff5021b6); rate=1.5f; break;
            case 5: LayF5.setBackgroundColor(0xff5021b6); rate=1.3f; break;
            case 6: LayF6.setBackgroundColor(0xff5021b6); rate=1.4f; break;
        }
        nFocus=n;
        Save();
    }

    public void avvia() {
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        Carica();
        // load returns a sample id at once while the sample is decoded in the background.
        if (soundPool == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Two streams let a jingle and a drum hit overlap.
                soundPool = new SoundPool.Builder().setMaxStreams(2).build();
            } else {
                soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 5);
            }
            sonaglio = soundPool.load(this, R.raw.tamb, 1);
            tamburo = soundPool.load(this, R.raw.tambu, 1);
        }
        mSensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor mAccelerometer = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer, shaking does nothing, but touching the image still plays the
        // drum.
        if (mAccelerometer != null) {
            mSensorMgr.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Only the initial press plays, always at full volume and the current rate. Returning
        // false leaves the touch unconsumed.
        if(v.getId() == R.id.tamtam && event.getAction() == MotionEvent.ACTION_DOWN) { SoundBell(rate,1.0f,false); }
        return false;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mutes sound and stops sensor updates while the activity is in the background.
        playStop = false;
        mSensorMgr.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Allows sound again and re-registers the accelerometer listener.
        playStop = true;
        mSensorMgr.registerListener(this, mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }
}

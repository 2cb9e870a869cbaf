/*
 * Robolectric tests that drive MainActivity as a user would and check sound, colours, rotation,
 * vibration and saved settings. A fake accelerometer is registered before each activity is built,
 * so the activity's sensor listener has a sensor to attach to. Tilt comes from shake, and touches
 * go to the tambourine view. Playbacks are read from the static SoundPool through reflection.
 * start clears that pool after setup, so each test counts only its own playbacks.
 */
package com.quasaro.tambourine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Background colour of the frame around the selected pitch button; frames that are not
     * selected read 0.
     */
    private static final int HIGHLIGHT = 0xff5021b6;
    private ShadowSensorManager sensors;
    /**
     * The same Sensor object is registered with the manager and named in every event, so events
     * reach listeners on it.
     */
    private Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    /**
     * Runs before each test, so the accelerometer exists before the activity registers its
     * listener; without it, shake would reach no listener.
     */
    @Before
    public void addAccelerometer() {
        Context app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
    }

    private MainActivity start() throws Exception {
        // setup runs create, start and resume, so the view is drawn and the sensor listener is
        // registered.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The pool is shared across activities and tests, so earlier playbacks are cleared and
        // each test's playback indices start at 0.
        pool().clearPlayed();
        return activity;
    }

    private static ShadowSoundPool pool() throws Exception {
        Field field = MainActivity.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        // Passing null works only because soundPool is a static field.
        return shadowOf((SoundPool) field.get(null));
    }

    private void shake(float x) {
        // Only the x axis carries a value, so the force of the shake is the absolute value of x.
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {x, 0, 0}).build());
    }

    private static void touch(MainActivity activity) {
        // Only ACTION_DOWN is sent, at (10, 10); the test expects it alone to play the drum.
        activity.findViewById(R.id.tamtam).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private static int color(MainActivity activity, int id) {
        // Throws ClassCastException if the background is not a ColorDrawable, such as the bitmap
        // waves.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private static ShadowSoundPool.Playback played(int sample, int index) throws Exception {
        // index counts plays of that one resource since the last clear; it throws if there were
        // fewer plays.
        return pool().getResourcePlaybacks(sample).get(index);
    }

    @Test
    public void launchShowsTheScreenWithFirstLaunchSettings() throws Exception {
        MainActivity activity = start();
        assertEquals("Tambourine", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Sensitivity", ((TextView) activity.findViewById(R.id.sensibily)).getText().toString());
        assertEquals("50", ((TextView) activity.findViewById(R.id.counter)).getText().toString());
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
        assertFalse(((Switch) activity.findViewById(R.id.vibonoff)).isChecked());
        // On first launch the third pitch frame is the one highlighted.
        assertEquals(HIGHLIGHT, color(activity, R.id.LayF3));
        assertEquals(0, color(activity, R.id.LayF1));
        // The ad view only needs to have gained some background, which shows an ad request was
        // made.
        assertNotNull(activity.findViewById(R.id.adView).getBackground());
    }

    @Test
    public void touchPlaysTheDrumAtFullVolume() throws Exception {
        MainActivity activity = start();
        touch(activity);
        assertEquals(1.0f, played(R.raw.tambu, 0).leftVolume, 0);
        // 0.9 is the rate of the default third pitch.
        assertEquals(0.9f, played(R.raw.tambu, 0).rate, 0);
        assertFalse(pool().wasResourcePlayed(R.raw.tamb));
    }

    @Test
    public void pitchButtonsMoveTheHighlightAndSetTheRate() throws Exception {
        MainActivity activity = start();
        // button1 moves the highlight to frame 1 and gives rate 0.6. button4 gives 1.5, so
        // playback 0 comes from the first touch and playback 1 from the second.
        activity.findViewById(R.id.button1).performClick();
        assertEquals(HIGHLIGHT, color(activity, R.id.LayF1));
        assertEquals(0, color(activity, R.id.LayF3));
        touch(activity);
        activity.findViewById(R.id.button4).performClick();
        touch(activity);
        assertEquals(0.6f, played(R.raw.tambu, 0).rate, 0);
        assertEquals(1.5f, played(R.raw.tambu, 1).rate, 0);
    }

    @Test
    public void tiltPastTheClampPlaysTheJingleAndStrongShakesAnimateAndVibrate() throws Exception {
        MainActivity activity = start();
        View tamtam = activity.findViewById(R.id.tamtam);
        // 9.9 is just above GRAVITY_EARTH (about 9.81) and stays below what plays the jingle.
        shake(9.9f);
        assertFalse(pool().wasResourcePlayed(R.raw.tamb));
        // At the first-launch sensitivity of 50, a tilt 6.5 above gravity is expected to rotate 40
        // degrees and play at 0.4, without any animation.
        shake(SensorManager.GRAVITY_EARTH + 6.5f);
        assertEquals(40f, tamtam.getRotation(), 0);
        assertEquals(0.4f, played(R.raw.tamb, 0).leftVolume, 1e-4);
        assertNull(tamtam.getAnimation());
        // A force of 30 rotates no further than -40, mirroring +40. It plays at full volume and
        // starts the animation.
        shake(-30f);
        assertEquals(-40f, tamtam.getRotation(), 0);
        assertEquals(1.0f, played(R.raw.tamb, 1).leftVolume, 0);
        assertNotNull(tamtam.getAnimation());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Even a strong shake does not vibrate while the switch is off.
        assertFalse(shadowOf(vibrator).isVibrating());
        ((Switch) activity.findViewById(R.id.vibonoff)).setChecked(true);
        Thread.sleep(250); // the shake timer runs on the wall clock
        shake(30f);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void seekBarSetsCounterAndSensitivityFlooredAtOne() throws Exception {
        MainActivity activity = start();
        SeekBar bar = activity.findViewById(R.id.seekBar);
        TextView counter = activity.findViewById(R.id.counter);
        // At 80, a tilt only 3.25 above gravity already plays at 0.5, louder than 6.5 gave at 50.
        bar.setProgress(80);
        assertEquals("80", counter.getText().toString());
        shake(SensorManager.GRAVITY_EARTH + 3.25f);
        assertEquals(0.5f, played(R.raw.tamb, 0).leftVolume, 1e-4);
        bar.setProgress(100);
        // Progress 100 shows 99 on the counter, and then a tilt just 0.5 above gravity plays at
        // full volume.
        assertEquals("99", counter.getText().toString());
        shake(SensorManager.GRAVITY_EARTH + 0.5f);
        assertEquals(1.0f, played(R.raw.tamb, 1).leftVolume, 0);
    }

    @Test
    public void vibrationSwitchShowsAndClearsTheWaves() throws Exception {
        MainActivity activity = start();
        Switch vibonoff = activity.findViewById(R.id.vibonoff);
        vibonoff.setChecked(true);
        // Switching on shows the wave bitmap; switching off puts back a colour of 0.
        assertTrue(activity.findViewById(R.id.LayOnde).getBackground() instanceof BitmapDrawable);
        vibonoff.setChecked(false);
        assertEquals(0, color(activity, R.id.LayOnde));
    }

    @Test
    public void privacyOpensThePageInABrowser() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.privacy).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The click opens the privacy page with ACTION_VIEW, and the space in the page name is
        // percent-encoded.
        assertEquals("http://tambourine-privacy.example/privacy%20tambourine.htm", intent.getDataString());
    }

    @Test
    public void nothingPlaysWhilePausedAndSoundComesBackOnResume() throws Exception {
        // The controller is built directly instead of through start, so the test can pause and
        // resume the same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        pool().clearPlayed();
        controller.pause();
        // Pausing removes the sensor listener, so the shake that follows is never delivered.
        assertFalse(sensors.hasListener(controller.get()));
        touch(controller.get());
        shake(30f);
        assertFalse(pool().wasResourcePlayed(R.raw.tambu));
        assertFalse(pool().wasResourcePlayed(R.raw.tamb));
        assertNull(controller.get().findViewById(R.id.tamtam).getAnimation());
        // Resuming registers the listener again, and a touch plays the drum once more.
        controller.resume();
        assertTrue(sensors.hasListener(controller.get()));
        touch(controller.get());
        assertTrue(pool().wasResourcePlayed(R.raw.tambu));
    }

    @Test
    public void settingsComeBackInANewActivity() throws Exception {
        MainActivity first = start();
        ((SeekBar) first.findViewById(R.id.seekBar)).setProgress(80);
        ((Switch) first.findViewById(R.id.vibonoff)).setChecked(true);
        // button5 selects the fifth pitch. The second activity is a fresh instance, so it can show
        // these values only if the first one stored them.
        first.findViewById(R.id.button5).performClick();
        MainActivity second = start();
        assertEquals("80", ((TextView) second.findViewById(R.id.counter)).getText().toString());
        assertEquals(80, ((SeekBar) second.findViewById(R.id.seekBar)).getProgress());
        assertTrue(((Switch) second.findViewById(R.id.vibonoff)).isChecked());
        assertEquals(HIGHLIGHT, color(second, R.id.LayF5));
        assertEquals(0, color(second, R.id.LayF3));
    }
}

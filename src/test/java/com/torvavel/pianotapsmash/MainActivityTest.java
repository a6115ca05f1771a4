/*
 * Runs MainActivity under Robolectric and drives MeinRenderer by hand. start builds the activity
 * on a device configured for a chosen GL ES version, takes the renderer out of the view and calls
 * its surface and frame callbacks directly. tap projects a world point to pixels, sends a touch,
 * and waits on a latch queued behind it, so the touch has been handled before any state is read;
 * play and smashFirstNote are built on both. The tests check stored stars, vote counts, sent
 * intents and sound states, and the plain maths of intersects, Pnote, Anim and Star.
 */
package com.torvavel.pianotapsmash;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLU;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The text that each share message must end with.
     */
    private static final String LINK = " Check it out at: https://play.google.com/store/apps/details?id=com.torvavel.pianotapsmash";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file that the activity reads and writes its stars and votes in.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("highscore", Context.MODE_PRIVATE);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MeinGLSurfaceView view;
    private MeinRenderer renderer;

    @Before
    public void setUp() {
        // adsongs is static and is reset so the ad counting starts from zero.
        MeinRenderer.adsongs = 0;
        // Gives every media source a length of 500 and no preparation delay, so created players
        // can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    // Starts the app on a device with GL ES 2.0 or without, and plays the GL thread's start.
    private void start(boolean es2) {
        controller = Robolectric.buildActivity(MainActivity.class);
        ConfigurationInfo info = new ConfigurationInfo();
        // 0x20000 is the version code for GL ES 2.0 and 0x10000 for 1.0.
        info.reqGlEsVersion = es2 ? 0x20000 : 0x10000;
        shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        activity = controller.setup().get();
        // Without ES 2 the activity adds no view, so there is no renderer to set up.
        if (!es2) return;
        view = (MeinGLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        // 480×800 pixels; tap flips y with the same height of 800.
        renderer.onSurfaceChanged(null, 480, 800);
        // A first frame draws the menu, just as the GL thread would.
        renderer.onDrawFrame(null);
    }

    // Touches the screen spot of the world point x, y and waits until the GL thread handled it.
    private void tap(float x, float y) throws InterruptedException {
        float[] win = new float[4];
        // The 0 z puts the point on the plane where every quad lies; the y from gluProject counts
        // from the bottom.
        GLU.gluProject(x, y, 0, renderer.viewMatrix, 0, renderer.projectionMatrix, 0, renderer.viewport, 0, win, 0);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, win[0], 800 - win[1], 0));
        // Queued behind the touch, so once the latch opens the touch has been handled.
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    // From the menu (or a result), plays song i to its end, smashing its first taps notes.
    private void play(int i, int taps) throws InterruptedException {
        // (0, 0) lies above both buttons, so this tap only leaves the result screen.
        if (renderer.result) tap(0, 0);
        tap(MeinRenderer.tileX(i), MeinRenderer.tileY(i));
        assertTrue(MeinRenderer.statplaying);
        while (MeinRenderer.statplaying) {
            renderer.onDrawFrame(null);
            // Copies the list, since tap removes smashed notes; only notes below y 1.5 are tapped,
            // and taps drops only when a tap is made.
            for (Pnote p : new ArrayList<>(renderer.notes)) if (p.y < 1.5f && taps-- > 0) tap(p.x, p.y);
        }
    }

    // Starts the app and song i, and smashes its first note once it shows.
    private void smashFirstNote(int i) throws InterruptedException {
        start(true);
        tap(MeinRenderer.tileX(i), MeinRenderer.tileY(i));
        while (renderer.notes.isEmpty() || renderer.notes.get(0).y > 1.5f) renderer.onDrawFrame(null);
        tap(renderer.notes.get(0).x, renderer.notes.get(0).y);
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startReadsStoredStarsAndShowsTheGame() {
        prefs.edit().putInt("stars5", 2).putInt("votesongs", 4).commit();
        start(true);
        assertEquals(2, MainActivity.stars5);
        assertEquals(0, MainActivity.stars6);
        assertEquals(4, MainActivity.votesongs);
        assertNotNull(renderer);
    }

    @Test
    public void deviceWithoutEs2GetsNoContent() {
        start(false);
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void tapOnATileStartsItsSong() throws InterruptedException {
        start(true);
        // The tile's half width is 0.18 and tiles are 0.44 apart, so 0.22 from the centre lies in
        // the gap and hits nothing.
        tap(MeinRenderer.tileX(1) + 0.22f, MeinRenderer.tileY(1));
        assertFalse(MeinRenderer.statplaying);
        tap(MeinRenderer.tileX(7), MeinRenderer.tileY(7));
        assertTrue(MeinRenderer.statplaying);
        renderer.onDrawFrame(null);
        // Song 7's first note must be e4.
        assertEquals("e4", renderer.notes.get(0).getNote());
    }

    @Test
    public void rayMeetsTriangleOnlyInside() {
        Triangle t = new Triangle(new float[]{0, 0, 0}, new float[]{1, 0, 0}, new float[]{0, 1, 0});
        assertTrue(MeinRenderer.intersects(new Ray(new float[]{0.2f, 0.2f, 1}, new float[]{0.2f, 0.2f, -1}), t));
        assertFalse(MeinRenderer.intersects(new Ray(new float[]{0.8f, 0.8f, 1}, new float[]{0.8f, 0.8f, -1}), t));
        assertFalse(MeinRenderer.intersects(new Ray(new float[]{0.2f, 0.2f, 1}, new float[]{0.3f, 0.2f, 1}), t));
        assertFalse(MeinRenderer.intersects(new Ray(new float[]{0.2f, 0.2f, -1}, new float[]{0.2f, 0.2f, -2}), t));
    }

    @Test
    public void songWithEveryNoteSmashedEarnsThreeStars() throws InterruptedException {
        start(true);
        play(1, 99);
        assertEquals(3, MainActivity.stars1);
        assertEquals(3, prefs.getInt("stars1", 0));
        assertEquals(1, prefs.getInt("votesongs", 0));
        assertEquals(1, MeinRenderer.adsongs);
        // The last sound played is that of song 1's final note.
        assertEquals(R.raw.c4, shadowOf(MeinRenderer.mp).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(MeinRenderer.mp).getState());
    }

    @Test
    public void missedNotesEarnFewerStarsAndNeverLowerTheStored() throws InterruptedException {
        start(true);
        play(1, 11);
        assertEquals(2, prefs.getInt("stars1", 0));
        // A song with no taps earns 0 stars, which must not replace the stored 2.
        play(1, 0);
        assertEquals(2, MainActivity.stars1);
        assertEquals(2, prefs.getInt("stars1", 0));
        assertEquals(2, MainActivity.votesongs);
    }

    @Test
    public void backWhilePlayingStopsTheSongAndOnTheMenuCloses() throws InterruptedException {
        smashFirstNote(3);
        // The back key only sets a flag; the stop comes with the next frame, which the test draws
        // itself.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        renderer.onDrawFrame(null);
        assertFalse(MeinRenderer.statplaying);
        assertTrue(MeinRenderer.mpstopped);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(MeinRenderer.mp).getState());
        assertTrue(renderer.notes.isEmpty());
        assertFalse(renderer.result);
        // A stopped song is not counted towards the rate button.
        assertFalse(prefs.contains("votesongs"));
        // Back on the menu, a full key down and up finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pausePausesTheSoundAndStopReleasesIt() throws InterruptedException {
        smashFirstNote(2);
        MediaPlayer sound = MeinRenderer.mp;
        // After a pause the sound is only paused; after a stop it is released and mp becomes null.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(sound).getState());
        controller.stop();
        assertNull(MeinRenderer.mp);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    }

    @Test
    public void shareSendsTheStarsAndTheMenuShowsThem() throws InterruptedException {
        start(true);
        play(1, 99);
        tap(MeinRenderer.SHARE_X, MeinRenderer.BUTTON_Y);
        Intent send = started();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("I have three stars in Piano Tap Smash!!!" + LINK, send.getStringExtra(Intent.EXTRA_TEXT));
        tap(0, 0);
        assertFalse(renderer.result);
        assertEquals(3, MainActivity.stars1);
        // With 0 stars only a space comes before the link.
        MainActivity.share(0, activity);
        assertEquals(" " + LINK, started().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateShowsFromTheThirdSongOnceAndFallsBackToTheWeb() throws InterruptedException {
        // With 1 already stored, the first song makes 2 (no rate button) and the second makes 3.
        prefs.edit().putInt("votesongs", 1).commit();
        start(true);
        play(1, 0);
        tap(MeinRenderer.RATE_X, MeinRenderer.BUTTON_Y);
        assertFalse(renderer.result);
        assertNull(started());
        play(1, 0);
        tap(MeinRenderer.RATE_X, MeinRenderer.BUTTON_Y);
        assertEquals(Uri.parse("market://details?id=com.torvavel.pianotapsmash"), started().getData());
        assertTrue(prefs.getBoolean("vote", false));
        // Once a vote is stored the rate spot is an empty tap, which leaves the result screen
        // without an intent.
        tap(MeinRenderer.RATE_X, MeinRenderer.BUTTON_Y);
        assertFalse(renderer.result);
        assertNull(started());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.torvavel.pianotapsmash"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        // A browser answers only the web address, and checkActivities makes a start with no
        // answering activity fail, so rateApp must fall back to the web address.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app).checkActivities(true);
        MainActivity.rateApp();
        assertEquals(web.getData(), started().getData());
    }

    @Test
    public void interstitialShowsOnTheTapAfterEveryThirdSong() throws InterruptedException {
        start(true);
        play(1, 0);
        play(1, 0);
        // After two songs adsongs is 2, so no ad is shown.
        tap(0, 0);
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        play(1, 0);
        assertEquals(3, MeinRenderer.adsongs);
        // This tap finds adsongs at adlimit: the ad logs once and touch resets the count.
        tap(0, 0);
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertEquals(0, MeinRenderer.adsongs);
    }

    @Test
    public void noteSwingTurnsWithinItsBounds() {
        Pnote note = new Pnote(0.5f, 0, 0, 0.3f, 0.3f, "c4", 0, 0);
        float min = 1, max = 0;
        for (int i = 0; i < 500; i++) {
            // 500 steps of 0.02 from 0.5 must turn back within about 0.29 to 0.68.
            float x = note.updateX(0.02f);
            min = Math.min(min, x);
            max = Math.max(max, x);
        }
        assertTrue(max > 0.6f && max < 0.68f);
        assertTrue(min < 0.34f && min > 0.29f);
    }

    @Test
    public void animAndStarStayEndedOnceEnded() {
        Anim anim = new Anim(0, 0, 0, 1, 1, 0);
        assertTrue(anim.isAlive(100000));
        // Once isAlive returns false, a larger limit does not bring the anim back.
        assertFalse(anim.isAlive(-1));
        assertFalse(anim.isAlive(100000));
        Star star = new Star(0, 0, 0, 1, 1);
        star.setTime(System.nanoTime() - 1000000000L);
        assertFalse(star.isAlive(500));
        // A star whose time has already run out stays ended, even after setTime.
        star.setTime(System.nanoTime());
        assertFalse(star.isAlive(500));
    }
}

/*
 * Sends real MotionEvents to a pet's PetView, so its gesture handling and the PetService listener
 * run as on a device. setUp starts the service with the pet at (200, 300) and keeps the view and
 * its window LayoutParams in fields, which the tests then read as the window moves. Tap and swipe
 * points are taken from the pet's height, so head and body hits stay right at any size. Pinches go
 * straight to the listener.
 */
package com.ixvatra.deskpet;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Touch on a pet's overlay window, through the real PetView and PetService. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetTouchTest {
    private Prefs prefs;
    private PetView v;
    private WindowManager.LayoutParams lp;

    @Before
    public void setUp() {
        prefs = Host.reset(12, 0, 0);
        prefs.setPosX(200);
        prefs.setPosY(300);
        Host.send("START");
        v = Host.pet();
        lp = Host.window(v);
    }

    /**
     * A point 20% of the pet's height up from dp(16) above the view's bottom edge.
     */
    private float bodyY() { return v.getHeight() - v.dp(16) - v.petHeightPx() * 0.2f; }
    /**
     * 90% up the same span, which the head-pat test treats as her head.
     */
    private float headY() { return v.getHeight() - v.dp(16) - v.petHeightPx() * 0.9f; }

    private void tap(float y) {
        long t = SystemClock.uptimeMillis();
        Host.touch(v, ACTION_DOWN, v.getWidth() / 2f, y, t, 0);
        // Lifted 50 ms after down.
        Host.touch(v, ACTION_UP, v.getWidth() / 2f, y, t, 50);
        // Lets any delayed tap handling run before the checks.
        Host.idle(400);
    }

    /** A finger moving by (dx, dy) over `ms`, resting `rest` ms before it lifts. */
    private void swipe(float dx, float dy, long ms, long rest) {
        float x = v.getWidth() / 2f, y = bodyY();
        long t = SystemClock.uptimeMillis();
        Host.touch(v, ACTION_DOWN, x, y, t, 0);
        // Splits the distance and time into four even steps. With dx = -120 over 30 ms, the moves
        // go to x-30 at 7 ms, x-60 at 15 ms, x-90 at 22 ms and x-120 at 30 ms.
        for (int i = 1; i <= 4; i++) Host.touch(v, ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, t, ms * i / 4);
        // A last move to the same point after rest ms holds the finger still before lift. A long
        // rest therefore ends a fast stroke as a slow drag.
        Host.touch(v, ACTION_MOVE, x + dx, y + dy, t, ms + rest);
        Host.touch(v, ACTION_UP, x + dx, y + dy, t, ms + rest);
        Host.idle(0);
    }

    private void longPress() {
        long t = SystemClock.uptimeMillis();
        Host.touch(v, ACTION_DOWN, v.getWidth() / 2f, bodyY(), t, 0);
        // Held still for 700 ms before lifting.
        Host.idle(700);
        Host.touch(v, ACTION_UP, v.getWidth() / 2f, bodyY(), t, 700);
    }

    private static View menu() {
        // The menu is whichever window holds a view reading the feed item's text.
        for (View w : Host.windows()) if (Host.find(w, "喂食") != null) return w;
        return null;
    }

    @Test
    public void tapPlaysATapReactionCountsItAndGivesFeedback() {
        tap(bodyY());
        assertTrue(Arrays.asList("害羞捂脸", "开心蹦起", "转圈跳舞", "乖乖坐下", "趴下睡觉").contains(Host.clip(0)));
        assertEquals(1, prefs.interactions());
        assertEquals(1, prefs.affection());
        // A tap plays two sounds in order at volume 0.7 and vibrates for 30 ms.
        assertEquals(Arrays.asList("tap.wav", "interact.wav"), Host.played());
        assertEquals(0.7f, Host.players.get(0).getLeftVolume(), 0.001f);
        assertEquals(30, shadowOf(Host.app().getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void dndSilencesSoundVoiceSpeechAndVibration() {
        prefs.setDnd(true);
        prefs.setTtsOn(true);
        tap(headY());
        // Under DND the bubble still shows, but nothing is played, spoken or vibrated.
        assertEquals("嘿嘿……好害羞呀", Host.bubble(v));
        assertTrue(Host.played().isEmpty());
        assertTrue(Host.said().isEmpty());
        assertFalse(shadowOf(Host.app().getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void tapOnTheHeadIsAHeadPat() {
        tap(headY());
        assertEquals("害羞捂脸", Host.clip(0));
        // A head pat gives 3 affection, where a body tap gives 1.
        assertEquals(3, prefs.affection());
    }

    @Test
    public void doubleTapBringsHerToTheMiddle() {
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each held 40 ms, make a double tap.
        for (int i = 0; i < 2; i++) {
            Host.touch(v, ACTION_DOWN, v.getWidth() / 2f, bodyY(), t + i * 100, 0);
            Host.touch(v, ACTION_UP, v.getWidth() / 2f, bodyY(), t + i * 100, 40);
        }
        Host.idle(0);
        // Centred on a 720 × 1280 screen: a window 200 wide would land at x = 260.
        assertEquals(Math.round((720 - lp.width) / 2f), lp.x);
        assertEquals(Math.round((1280 - lp.height) / 2f), lp.y);
    }

    @Test
    public void longPressMenuActsOnThatPetAndCloses() {
        longPress();
        // The chosen item acts on this pet, and its window is removed.
        Host.click(menu(), "喂食");
        assertNull(menu());
        assertEquals(1, prefs.feeds());
        longPress();
        Host.click(menu(), "设置");
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dragMovesTheWindowSnapsToTheEdgeAndTheNextStartUsesIt() {
        float x = v.getWidth() / 2f, y = bodyY();
        long t = SystemClock.uptimeMillis();
        Host.touch(v, ACTION_DOWN, x, y, t, 0);
        // Moving by (-170, +50) drags the window from (200, 300) to (30, 350).
        Host.touch(v, ACTION_MOVE, x - 170, y + 50, t, 300);
        assertEquals("被拎起来", Host.clip(0));
        assertEquals(30, lp.x);
        assertEquals(350, lp.y);
        Host.touch(v, ACTION_UP, x - 170, y + 50, t, 600);
        // On lift, x = 30 snaps to the left edge at 0; y is kept and both are saved.
        assertEquals(0, lp.x);
        assertEquals(0, prefs.posX());
        assertEquals(350, prefs.posY());

        Host.send("STOP");
        // The next start places the pet at the saved position.
        Host.send("START");
        assertEquals(0, Host.window(Host.pet()).x);
        assertEquals(350, Host.window(Host.pet()).y);
    }

    @Test
    public void pinchResizesHerAndHerWindowAndSavesTheSize() {
        int w = lp.width;
        PetView.Listener l = Host.listener(v);
        // Pinch factors multiply: 1.25 × 1.2 = 1.5, saved as size 150.
        l.onPinch(v, 1.25f);
        l.onPinch(v, 1.2f);
        assertEquals(1.5f, v.petScale(), 0.001f);
        assertTrue(lp.width > w);
        assertEquals(150, prefs.size());
    }

    @Test
    public void flingsJumpSitAndWalkHerWay() {
        // Quick 30 ms strokes: up makes her jump, down makes her sit, sideways makes her walk that
        // way.
        swipe(0, -120, 30, 0);
        assertEquals("开心蹦起", Host.clip(0));
        swipe(0, 120, 30, 0);
        assertEquals("乖乖坐下", Host.clip(0));
        swipe(-120, 0, 30, 0);
        assertTrue(Arrays.asList("慢慢走", "小碎步", "轻快走").contains(Host.clip(0)));
        assertTrue((Boolean) ReflectionHelpers.getField(v, "faceLeft"));
        int x = lp.x;
        // 200 ms later she has walked left.
        Host.idle(200);
        assertTrue(lp.x < x);
    }

    @Test
    public void eachGestureDoesNothingWithItsSettingOff() {
        // With every gesture setting off, the double tap leaves x at 200, the pinch leaves the
        // scale at 1 and the flick leaves her idle.
        prefs.setDoubleTapCenter(false);
        prefs.setPinchResize(false);
        prefs.setGestures(false);
        prefs.setEdgeSnap(false);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            Host.touch(v, ACTION_DOWN, v.getWidth() / 2f, bodyY(), t + i * 100, 0);
            Host.touch(v, ACTION_UP, v.getWidth() / 2f, bodyY(), t + i * 100, 40);
        }
        assertEquals(200, lp.x);
        Host.listener(v).onPinch(v, 1.5f);
        assertEquals(1f, v.petScale(), 0.001f);
        swipe(0, -120, 30, 0);
        assertEquals("待机呼吸", Host.clip(0));
        // A slow 300 ms drag with a 300 ms rest moves her to 30, and with snapping off she stays
        // there.
        swipe(-170, 0, 300, 300);
        assertEquals(30, lp.x);
    }
}

/*
 * Tests what a running pet does by herself as virtual time passes. Each test builds a fresh app at
 * a chosen time, changes a few Prefs, and starts the pet, usually through start(). start() saves x
 * = 300 and turns speech on before sending START. The test then advances the main looper with
 * Host.idle and checks her clip, window position, bubble and spoken text. Where an animation ends
 * on the frame thread, Host.until also waits in real time.
 */
package com.ixvatra.deskpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** What a running pet does by herself while the host moves the clock on. */
@RunWith(RobolectricTestRunner.class)
public class PetLifeTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own reset. Tests that need
     * another time call reset again, which replaces this Prefs.
     */
    private Prefs prefs = Host.reset(12, 0, 0);

    private WindowManager.LayoutParams start() {
        prefs.setPosX(300);
        prefs.setTtsOn(true);
        Host.send("START");
        // Tests read x from this object after idling, so it must be the object the service moves
        // in place.
        return Host.window(Host.pet());
    }

    private static boolean walking() { return Arrays.asList("慢慢走", "小碎步", "轻快走").contains(Host.clip(0)); }

    @Test
    public void withRoamOffSheLooksAroundAndStaysPut() {
        prefs.setRoam(false);
        WindowManager.LayoutParams lp = start();
        boolean looked = false;
        // Steps up to 40 times by 10 s and stops once she is seen looking around; x must stay at
        // 300 at every step.
        for (int i = 0; i < 40 && !looked; i++) {
            Host.idle(10_000);
            looked = "东张西望".equals(Host.clip(0));
            assertEquals(300, lp.x);
        }
        assertTrue(looked);
    }

    @Test
    public void withRoamOnSheWalksFacingHerWayAndStaysOnTheScreen() throws Exception {
        WindowManager.LayoutParams lp = start();
        // A look-around ends in real time, on the frame thread.
        assertTrue(Host.until(() -> {
            // Each poll also moves virtual time 1 s so the roaming timer can fire.
            Host.idle(1000);
            return walking();
        }, 20_000));
        boolean left = ReflectionHelpers.getField(Host.pet(), "faceLeft");
        int x = lp.x;
        Host.idle(200);
        // After 200 ms she must have moved the way she faces.
        assertTrue(left ? lp.x < x : lp.x > x);
        Host.idle(10_000);
        assertTrue(lp.x >= 0 && lp.x <= 720 - lp.width);
    }

    @Test
    public void bubblesComeEveryIntervalOnlyWhileOn() {
        prefs.setIntervalMin(5);
        prefs.setIntervalMax(6);
        start();
        // 6.1 s passes the 5–6 s interval, so one built-in bubble has appeared.
        Host.idle(6_100);
        assertTrue(ClipLibrary.get(Host.app()).builtinPhrases().contains(Host.bubble(Host.pet())));
        prefs.setBubbleOn(false);
        // 12 s in all covers more than one interval after bubbles are turned off.
        Host.idle(4_000);
        Host.idle(8_000);
        assertNull(Host.bubble(Host.pet()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void companionsBounceApartOnlyWithCollisionOn() {
        prefs.setRoam(false);
        prefs.setCollision(false);
        start();
        Host.send("SPAWN");
        List<PetView> pets = Host.pets();
        // gap is how far the companion stands left of the first pet.
        int gap = Host.window(pets.get(0)).x - Host.window(pets.get(1)).x;
        Host.idle(1000);
        assertEquals(gap, Host.window(pets.get(0)).x - Host.window(pets.get(1)).x);
        prefs.setCollision(true);
        Host.idle(1000);
        // With collision on, one second pushes them at least 40 px further apart.
        assertTrue(Host.window(pets.get(0)).x - Host.window(pets.get(1)).x > gap + 40);
    }

    @Test
    public void theReminderSaysItsTextEveryReminderMin() {
        prefs.setBubbleOn(false);
        prefs.setReminderOn(true);
        prefs.setReminderMin(5);
        prefs.setReminderText("站起来走走");
        start();
        // Nothing is said in the first 4 minutes; the reminder comes in the fifth.
        Host.idle(4 * 60_000);
        assertTrue(Host.said().isEmpty());
        Host.idle(60_000);
        assertEquals(Collections.singletonList("站起来走走"), Host.said());
    }

    @Test
    public void theHourIsSaidAtTheFullHour() {
        // Starts 30 s before the hour: nothing is said at 29 s, and the hour is said by 31 s.
        prefs = Host.reset(12, 59, 30);
        prefs.setAnnounceHour(true);
        prefs.setBubbleOn(false);
        start();
        Host.idle(29_000);
        assertTrue(Host.said().isEmpty());
        Host.idle(2_000);
        assertEquals(Collections.singletonList("现在 13 点啦~"), Host.said());
    }

    @Test
    public void lowBatteryIsSaidOnceUntilItCharges() {
        prefs.setBubbleOn(false);
        start();
        // The 9% reading is not said because 10% already warned. Charging at 50% re-arms the
        // warning, so 8% is said again.
        battery(10, 0);
        battery(9, 0);
        battery(50, BatteryManager.BATTERY_PLUGGED_USB);
        battery(8, 0);
        assertEquals(Arrays.asList("电量只剩 10% 啦，快给手机充充电~", "电量只剩 8% 啦，快给手机充充电~"), Host.said());
    }

    private static void battery(int level, int plugged) {
        // Scale 100 makes the level a percentage.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        Host.idle(0);
    }

    @Test
    public void atNightSheSleepsPastMidnightAndATapWakesHer() {
        // Starts 30 s before 23:00; she is awake at 29 s and lying down by 31 s.
        prefs = Host.reset(22, 59, 30);
        start();
        Host.idle(29_000);
        assertFalse("趴下睡觉".equals(Host.clip(0)));
        Host.idle(2_000);
        assertEquals("趴下睡觉", Host.clip(0));
        PetView v = Host.pet();
        // A tap through the pet's own listener wakes her, and she stays awake for the next minute.
        Host.listener(v).onTap(v, false);
        Host.idle(60_000);
        assertFalse("趴下睡觉".equals(Host.clip(0)));
    }

    @Test
    public void theFirstStartEverGivesAHintOnce() {
        // resetAll clears the first-start flag that Host.reset had set.
        prefs.resetAll();
        Host.send("START");
        assertEquals("长按我打开菜单，拖着我满屏走，双指捏合改大小~", Host.bubble(Host.pet()));
        assertTrue(prefs.firstLaunchDone());
        // After STOP, a second START shows no hint.
        Host.send("STOP");
        Host.send("START");
        assertNull(Host.bubble(Host.pet()));
    }
}

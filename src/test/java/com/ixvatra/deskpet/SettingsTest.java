/*
 * Tests the look settings screen under Robolectric: each test opens SettingsActivity, works its
 * controls through Host helpers, then checks the stored Prefs and, with a pet started by
 * Host.send("START"), the pet's scale and alpha. Host.idle lets posted updates land before the
 * checks.
 */
package com.ixvatra.deskpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 外观设置: each control stores its setting, and a running pet follows it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets the Prefs freshly returned by
     * Host.reset.
     */
    private final Prefs prefs = Host.reset(12, 0, 0);

    /**
     * setup() runs a new activity up to resumed, so each call is a fresh screen that reads the
     * stored settings.
     */
    private static Activity open() { return Robolectric.buildActivity(SettingsActivity.class).setup().get(); }

    private static View content(Activity a) { return a.findViewById(android.R.id.content); }

    @Test
    public void everySettingIsStoredAtTheEndOfItsRangeAndShownOnReopen() {
        List<Integer> set = Host.controls(content(open()), true);
        // The second list comes from a newly opened screen, so it equals the first only if every
        // value the first pass left on screen was stored and loaded again.
        assertEquals(set, Host.controls(content(open()), false));
        assertEquals(170, prefs.size());
        assertTrue(prefs.showName());
        assertFalse(prefs.showShadow());
        assertFalse(prefs.roam() || prefs.edgeSnap() || prefs.doubleTapCenter() || prefs.gestures() || prefs.pinchResize());
        assertFalse(prefs.collision());
        assertEquals(100, prefs.bounce());
        assertEquals(8, prefs.maxPets());
        assertFalse(prefs.autoSleep());
        assertEquals(23, prefs.sleepFrom());
        assertEquals(23, prefs.sleepTo());
        assertFalse(prefs.bubbleOn());
        assertEquals(12000, prefs.bubbleMs());
        assertEquals(600, prefs.intervalMin());
        assertEquals(900, prefs.intervalMax());
    }

    @Test
    public void sizeAndAlphaReachTheRunningPetAtOnce() {
        Host.send("START");
        PetView v = Host.pet();
        Activity a = open();
        // Seek bars are found by the label they show before the change; progress maps to a
        // fraction of 100, so 150 gives scale 1.5 and 60 gives alpha 0.6.
        Host.seek(a, "大小：100%").setProgress(150);
        Host.seek(a, "不透明度：100%").setProgress(60);
        Host.idle(100);
        assertEquals(1.5f, v.petScale(), 0.001f);
        assertEquals(0.6f, v.getAlpha(), 0.001f);
    }

    @Test
    public void resetLookBringsBackTheDefaultLookOnScreenAndPet() {
        prefs.setSize(150);
        prefs.setAlpha(60);
        prefs.setShowName(true);
        prefs.setShowShadow(false);
        prefs.setRoam(false);
        Host.send("START");
        Activity a = open();
        Host.click(a, "恢复默认外观");
        Host.idle(100);
        assertNotNull(Host.find(a, "大小：100%"));
        assertEquals(1f, Host.pet().petScale(), 0.001f);
        assertEquals(1f, Host.pet().getAlpha(), 0.001f);
        assertFalse(prefs.showName());
        assertTrue(prefs.showShadow());
        // Roam stays off: resetting the look leaves it as it was, unlike the full reset in the
        // next test.
        assertFalse(prefs.roam());
    }

    @Test
    public void resetAllClearsEverySettingAndStatAndTheMainScreenShowsLv1() {
        prefs.addAffection(200);
        prefs.addFeed();
        prefs.setRoam(false);
        Host.click(open(), "全部重置（设置与好感都清空）");
        assertEquals(0, prefs.affection());
        assertEquals(0, prefs.feeds());
        assertTrue(prefs.roam());
        // Built after the reset so the new main screen reads the cleared affection and shows level
        // 1.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(Host.find(m, "Lv.1  初识"));
    }
}

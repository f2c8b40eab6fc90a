/*
 * Drives the six feature cards of MainActivity as a user would. card() clicks a card, which queues
 * a start intent, then delivers that intent so PetService acts at once, bringing a pet out first
 * if none is shown. Each test then checks the pet's clip, bubble, hearts or window, and the
 * counters saved in Prefs.
 */
package com.ixvatra.deskpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The six feature cards, sent to PetService as MainActivity sends them. */
@RunWith(RobolectricTestRunner.class)
public class PetActionsTest {
    private Prefs prefs;
    /**
     * Opened once in setUp and reused, so the level card checked after an action is on the screen
     * that sent it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        prefs = Host.reset(12, 0, 0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void card(String title) {
        Host.click(main, title);
        // Without this the intent stays queued and no pet reacts.
        Host.deliver();
    }

    /**
     * True while the pet view holds any heart particles in its private list.
     */
    private static boolean hearts(PetView v) { return !((List<?>) ReflectionHelpers.getField(v, "hearts")).isEmpty(); }

    @Test
    public void feedBringsThePetOutAndTheLevelCardCountsIt() {
        card("喂零食");
        assertEquals(1, Host.pets().size());
        // One feed gives 8 affection and counts as both a feed and an interaction.
        assertEquals(8, prefs.affection());
        assertEquals(1, prefs.feeds());
        assertEquals(1, prefs.interactions());
        assertEquals("开心蹦起", Host.clip(0));
        assertTrue(hearts(Host.pet()));
        assertEquals("好好吃！最喜欢你啦~", Host.bubble(Host.pet()));
        Host.idle(300);
        assertNotNull(Host.find(main, "● 正在陪你 · Lv.1"));
        // 8 of the 60 needed for Lv.2 leaves 52.
        assertNotNull(Host.find(main, "好感 8 / 60　·　再互动 52 点升级"));
        assertNotNull(Host.find(main, "陪伴 1 天　·　互动 1 次　·　喂食 1 次"));
    }

    @Test
    public void headPatMakesHerShy() {
        card("摸摸头");
        assertEquals("害羞捂脸", Host.clip(0));
        assertTrue(hearts(Host.pet()));
        assertEquals(3, prefs.affection());
        assertEquals(1, prefs.interactions());
    }

    @Test
    public void spawnAddsCompanionsUpToMaxPets() {
        // Three spawns with a cap of 3 leave exactly three pets, and the last one carries the full
        // message.
        prefs.setMaxPets(3);
        card("召小伙伴");
        card("召小伙伴");
        card("召小伙伴");
        List<PetView> pets = Host.pets();
        assertEquals(3, pets.size());
        // The companion stands to the left of the first pet.
        assertTrue(Host.window(pets.get(1)).x < Host.window(pets.get(0)).x);
        assertEquals("挤不下啦，最多 3 只哦~", Host.bubble(pets.get(2)));
        for (int i = 0; i < 3; i++) assertEquals("待机呼吸", Host.clip(i));
    }

    @Test
    public void sleepTogglesAndASleepingPetNeitherRoamsNorTalks() {
        // A 5–6 s bubble interval would fire many times in the 60 s below, so no bubble shows that
        // sleep stops the chatter.
        prefs.setIntervalMin(5);
        prefs.setIntervalMax(6);
        card("睡 / 叫醒");
        assertEquals("趴下睡觉", Host.clip(0));
        int x = Host.window(Host.pet()).x;
        Host.idle(60_000);
        assertEquals(x, Host.window(Host.pet()).x);
        assertFalse(Host.pet().hasBubble());
        card("睡 / 叫醒");
        assertEquals("待机呼吸", Host.clip(0));
    }

    @Test
    public void talkSaysAnOwnPhraseElseABuiltInOneForBubbleMs() {
        card("说句话");
        List<String> builtIn = ClipLibrary.get(main).builtinPhrases();
        assertTrue(builtIn.contains(Host.bubble(Host.pet())));

        // The blank lines around the one phrase are dropped, so it is the only candidate.
        prefs.setPhrases("\n  \n只说这一句\n");
        prefs.setTtsOn(true);
        prefs.setBubbleMs(2000);
        card("说句话");
        assertEquals("只说这一句", Host.bubble(Host.pet()));
        assertEquals(Arrays.asList("只说这一句"), Host.said());
        // The bubble lasts bubbleMs: it is still up at 1900 ms and gone by 2100 ms.
        Host.idle(1900);
        assertTrue(Host.pet().hasBubble());
        Host.idle(200);
        assertFalse(Host.pet().hasBubble());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "+xxhdpi")
    public void theBubbleTextSitsInTheBubbleOverHerMiddle() {
        // A long phrase, so at least one line fills the bubble's width.
        prefs.setPhrases("今天也要开开心心的，记得多喝水，累了就站起来走一走呀");
        card("说句话");
        PetView v = Host.pet();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        RectF bubble = ReflectionHelpers.getField(v, "bubbleRect");
        int left = b.getWidth(), right = 0;
        // Scans only the rows above the bubble's bottom edge.
        for (int y = 0; y < bubble.bottom; y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // the dark text, on the white bubble above her
                if (Color.red(b.getPixel(x, y)) < 0x90 && Color.alpha(b.getPixel(x, y)) > 0xC0) { left = Math.min(left, x); right = Math.max(right, x); }
            }
        }
        assertTrue(right > left);
        // The text's horizontal centre must lie within 4 px of the window's centre.
        assertEquals(b.getWidth() / 2f, (left + right) / 2f, 4);
        assertTrue("a full line stays inside the bubble", bubble.left < left && right < bubble.right);
        assertTrue("and the bubble inside her window", bubble.left >= 0 && bubble.right <= b.getWidth());
    }

    @Test
    public void danceOnceThenBackToIdle() throws Exception {
        card("跳个舞");
        assertEquals("转圈跳舞", Host.clip(0));
        // The dance ends on the frame thread, so the test waits up to 5 s in real time.
        assertTrue(Host.until(() -> "待机呼吸".equals(Host.clip(0)), 5000));
    }

    @Test
    public void passingALevelIsAnnounced() {
        // 55 plus the feed's 8 makes 63, which passes the 60 needed for Lv.2.
        prefs.addAffection(55);
        card("喂零食");
        assertEquals("升级啦！Lv.2 初识", Host.bubble(Host.pet()));
    }
}

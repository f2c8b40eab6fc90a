/*
 * Robolectric tests of the launcher screen and the screens it opens, each starting from Host.reset
 * at noon with a fresh Prefs. Tests build activities with setup() and find views by their exact
 * displayed text. They then read those views or click them through Host. Effects on the pet appear
 * only after Host.deliver() hands the queued start intents to PetService, so tests that check the
 * pet deliver after clicking.
 */
package com.ixvatra.deskpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Tests write into this before opening a screen, so the screen reads those values.
     */
    private Prefs prefs;

    @Before
    public void setUp() { prefs = Host.reset(12, 0, 0); }

    /**
     * setup() runs create, start, resume and visible, so views are laid out when this returns.
     */
    private static MainActivity open() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mainScreenShowsIdlePreviewRestingStatusLevelAndStats() throws Exception {
        // Affection 130 puts her at Lv.3, whose band ends at 180, leaving 50 to go. Two
        // interactions and one feed give the stats line, and a fresh install counts as day 1.
        prefs.addAffection(130);
        prefs.addInteraction();
        prefs.addInteraction();
        prefs.addFeed();
        MainActivity a = open();
        assertNotNull(Host.find(a, "● 正在休息，点下面叫醒她"));
        assertNotNull(Host.find(a, "Lv.3  初识"));
        assertNotNull(Host.find(a, "好感 130 / 180　·　再互动 50 点升级"));
        assertNotNull(Host.find(a, "陪伴 1 天　·　互动 2 次　·　喂食 1 次"));
        // The progress bar is the second child of the row holding the level label.
        ProgressBar bar = (ProgressBar) ((ViewGroup) Host.find(a, "Lv.3  初识").getParent()).getChildAt(1);
        assertEquals(16, bar.getProgress());

        // The preview is the third child of the name label's parent.
        PreviewView preview = (PreviewView) ((ViewGroup) Host.find(a, "小忧").getParent()).getChildAt(2);
        Bitmap b = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        // another preview, drawn once before its first frame comes, as on a first layout
        PreviewView early = new PreviewView(a);
        // layout gives the unattached preview a size so it can draw before any frame exists.
        early.layout(0, 0, b.getWidth(), b.getHeight());
        early.draw(new Canvas(b));
        // Frames come from another thread, so this polls in real time until both previews show the
        // expected centre colour, for up to 3 s.
        assertTrue("the idle clip's colour is drawn", Host.until(() -> shows(preview, b) && shows(early, b), 3000));
    }

    private static boolean shows(PreviewView preview, Bitmap b) {
        // Clears the shared bitmap so a colour left by the other preview cannot pass the check.
        b.eraseColor(0);
        preview.draw(new Canvas(b));
        // Only the centre pixel is compared, against one exact ARGB value.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == 0xFFF48FB1;
    }

    @Test
    public void welcomeVoicePlaysOnFirstResumeOnly() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The second resume plays nothing, so the list holds one sound, and the recorded volume is
        // 0.7.
        c.pause().resume();
        assertEquals(Arrays.asList("welcome.wav"), Host.played());
        assertEquals(0.7f, Host.players.get(0).getLeftVolume(), 0.001f);
    }

    @Test
    public void welcomeVoiceIsSilentWhenOffOrInDnd() {
        // Two separate launches: the first with DND on, the second with DND off but the startup
        // voice off. Neither may play a sound.
        prefs.setDnd(true);
        open();
        prefs.setDnd(false);
        prefs.setStartupVoice(false);
        open();
        assertTrue(Host.played().isEmpty());
    }

    @Test
    public void startWithoutOverlayPermissionOpensTheSystemPage() {
        // Without overlay permission, the start button opens the system permission page and a
        // toast instead of starting a service.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity a = open();
        Host.click(a, "启动桌宠");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals("先允许「显示在其他应用上层」，小忧才能站到桌面", ShadowToast.getTextOfLatestToast());
        // Null means no start intent was queued.
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void startPutsOnePetOutAndStopTakesEveryPetAway() {
        // Percent values show up divided by 100: size 120 gives a scale of 1.2 and alpha 80 gives
        // 0.8, while the window sits at x = 40, y = 60.
        prefs.setPosX(40);
        prefs.setPosY(60);
        prefs.setSize(120);
        prefs.setAlpha(80);
        MainActivity a = open();
        Host.click(a, "启动桌宠");
        // The click only queues the intent; deliver creates the service and runs the command.
        Host.deliver();
        // Lets delayed work posted by the service and the screen run before the checks.
        Host.idle(600);

        Notification n = shadowOf(Host.service()).getLastForegroundNotification();
        assertEquals("小忧正在陪你", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("点这里回到小忧桌宠", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_pet, n.getSmallIcon().getResId());
        assertEquals(1, Host.pets().size());
        WindowManager.LayoutParams lp = Host.window(Host.pet());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type);
        assertEquals(40, lp.x);
        assertEquals(60, lp.y);
        assertEquals(1.2f, Host.pet().petScale(), 0.001f);
        assertEquals(0.8f, Host.pet().getAlpha(), 0.001f);
        assertEquals("待机呼吸", Host.clip(0));
        assertNotNull(Host.find(a, "● 正在陪你 · Lv.1"));

        // A second pet is spawned first, so the stop button must remove every pet and not just
        // one.
        Host.send("SPAWN");
        Host.click(a, "让小忧休息");
        Host.deliver();
        Host.idle(400);
        assertTrue(Host.pets().isEmpty());
        assertFalse(PetService.running);
        assertNotNull(Host.find(a, "● 正在休息，点下面叫醒她"));
        assertNotNull(Host.find(a, "启动桌宠"));
    }

    @Test
    public void eachSettingsCardOpensItsScreen() {
        MainActivity a = open();
        String[][] cards = {{"外观设置", "SettingsActivity"}, {"台词池", "PhrasesActivity"},
                {"语音与播报", "VoiceActivity"}, {"关于", "AboutActivity"}};
        for (String[] c : cards) {
            Host.click(a, c[0]);
            // getNextStartedActivity pops the intent, so each pass reads only the activity its own
            // click started.
            assertEquals("com.ixvatra.deskpet." + c[1], shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void phrasesAreSavedCountedAndClearedForTheBuiltIns() {
        PhrasesActivity a = Robolectric.buildActivity(PhrasesActivity.class).setup().get();
        // The input box is the second child of the count label's parent.
        EditText input = (EditText) ((ViewGroup) Host.find(a, "当前 0 条（使用内置台词）").getParent()).getChildAt(1);
        // The blank and whitespace-only lines are saved as typed but not counted, so these four
        // lines count as 2.
        input.setText("早上好\n\n  \n晚安");
        Host.click(a, "保存台词");
        assertEquals("早上好\n\n  \n晚安", prefs.phrases());
        assertNotNull(Host.find(a, "当前 2 条"));

        // A second activity reads the count back from Prefs.
        PhrasesActivity again = Robolectric.buildActivity(PhrasesActivity.class).setup().get();
        assertNotNull(Host.find(again, "当前 2 条"));
        // All built-in phrases are shown as bullet lines in one view.
        assertTrue(Host.find(again, "· 今天也要开开心心的~\n· 记得喝水哦！\n· 你在忙什么呀？\n· 累了就休息一下吧\n"
                + "· 我一直在这里陪着你\n· 摸摸头会变聪明哦\n· 肚子有点饿了……\n· 要不要一起伸个懒腰？") != null);
        Host.click(again, "用内置台词");
        // Choosing the built-ins stores the empty string as the phrases.
        assertEquals("", prefs.phrases());
        assertNotNull(Host.find(again, "当前 0 条（使用内置台词）"));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void aboutScreenScrolls() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The ScrollView is three levels above the title label.
        ScrollView sv = (ScrollView) Host.find(a, "关于小忧").getParent().getParent().getParent();
        sv.scrollTo(0, 400);
        // ScrollView clamps scrollTo to its range, so reading back 400 shows the content is at
        // least 400 px taller than the view.
        assertEquals(400, sv.getScrollY());
    }
}

/*
 * Tests the voice and reminder screen: each test opens VoiceActivity, changes its controls through
 * Host helpers, then checks Prefs and what a pet started with Host.send("START") does when tapped,
 * namely the sounds Host.played() recorded, player volume, vibration and the reminder bubble.
 */
package com.ixvatra.deskpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 语音与播报: each control stores its setting, and what it drives follows it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private final Prefs prefs = Host.reset(12, 0, 0);

    private static Activity open() { return Robolectric.buildActivity(VoiceActivity.class).setup().get(); }

    private static View content(Activity a) { return a.findViewById(android.R.id.content); }

    /**
     * Calls the pet's tap listener directly instead of dispatching a touch event.
     */
    private static void tap() {
        Host.listener(Host.pet()).onTap(Host.pet(), false);
    }

    @Test
    public void everySettingIsStoredAtTheEndOfItsRangeAndShownOnReopen() {
        List<Integer> set = Host.controls(content(open()), true);
        assertEquals(set, Host.controls(content(open()), false));
        assertFalse(prefs.soundOn() || prefs.startupVoice() || prefs.interactVoice() || prefs.vibrate());
        assertEquals(100, prefs.volume());
        assertTrue(prefs.ttsOn());
        assertTrue(prefs.reminderOn());
        assertEquals(600, prefs.reminderMin());
        assertTrue(prefs.announceHour());
        assertFalse(prefs.announceBattery());
        assertTrue(prefs.dnd());
    }

    @Test
    public void soundVoiceVibrationAndReminderFollowTheScreen() {
        Activity a = open();
        // Volume progress becomes a fraction of 100, so 40 shows up as player volume 0.4 below.
        Host.seek(a, "音量：70%").setProgress(40);
        Host.click(a, "互动时的语音");
        Host.click(a, "触感震动");
        Host.click(a, "打开 APP 时的欢迎语音");
        Host.click(a, "喝水 / 久坐提醒");
        Host.seek(a, "每隔：60 分钟").setProgress(5);
        ((EditText) Host.find(a, "该起来动一动啦，喝口水吧~")).setText("站起来走走");

        // The main screen is set up before the pet starts; the played list then holds only the tap
        // sound.
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.send("START");
        tap();
        assertEquals(Arrays.asList("tap.wav"), Host.played());
        assertEquals(0.4f, Host.players.get(0).getLeftVolume(), 0.001f);
        assertFalse(shadowOf(Host.app().getSystemService(Vibrator.class)).isVibrating());
        // Idles 5 × 60 000 + 500 = 300 500 ms, half a second past the 5-minute interval set by
        // progress 5, so one reminder bubble with the edited text is due.
        Host.idle(5 * 60_000 + 500);
        assertEquals("站起来走走", Host.bubble(Host.pet()));
    }

    @Test
    public void aPickedSoundBecomesTheTapSoundUntilTheDefaultIsChosen() {
        prefs.setInteractVoice(false);
        Activity a = open();
        Host.click(a, "换点击音效");
        // The click starts the system ringtone picker for a result; the shadow hands back that
        // intent.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        Uri u = Uri.parse("content://media/internal/audio/media/42");
        // Feeds back an OK result carrying the picked URI, as the picker would; the screen stores
        // its string and shows 42 as the current sound.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, u));
        assertEquals(u.toString(), prefs.soundUri());
        assertNotNull(Host.find(a, "当前音效：42"));
        Host.send("START");
        tap();
        Host.click(a, "用默认音效");
        assertNotNull(Host.find(a, "当前音效：默认音效"));
        // The first tap ran with the picked sound and this one after the default was restored, so
        // the list holds both in that order.
        tap();
        assertEquals(Arrays.asList("42", "tap.wav"), Host.played());
    }
}

/*
 * Builds the sound and announcement settings page from Ui helpers, with each toggle, slider and
 * the reminder text writing straight to Prefs. The tap sound is chosen through the system ringtone
 * picker. The pick button starts the picker with PICK_SOUND, onActivityResult stores the returned
 * URI, and showSoundName refreshes the label from the stored value.
 */
package com.ixvatra.deskpet;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 语音与播报：点击音效、音量、语音开关、朗读、震动，提醒、报时、电量与免打扰。 */
public final class VoiceActivity extends Activity {
    /**
     * Request code that lets onActivityResult recognise the ringtone picker's reply.
     */
    private static final int PICK_SOUND = 21;
    private Prefs p;
    /**
     * Kept as a field so showSoundName can update the label after a pick or a reset.
     */
    private TextView soundName;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        p = Prefs.get(this);
        setContentView(build());
    }

    private View build() {
        ScrollView sv = new ScrollView(this);
        LinearLayout page = Ui.page(this);
        sv.addView(page);
        page.addView(Ui.topBar(this, "语音与播报"));

        LinearLayout sound = Ui.card(this);
        sound.addView(Ui.text(this, "🔔 声音", 0xFF4A3B44, 14));
        Ui.toggle(sound, "点击音效", p.soundOn(), (b, on) -> p.setSoundOn(on));
        soundName = Ui.hint(this, "");
        showSoundName();
        sound.addView(soundName);
        LinearLayout btns = Ui.row(this);
        TextView pick = Ui.button(this, "换点击音效", true);
        // Only notification sounds are offered, with the silent and default entries hidden from
        // the list.
        pick.setOnClickListener(v -> startActivityForResult(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false), PICK_SOUND));
        TextView def = Ui.button(this, "用默认音效", false);
        // An empty URI is how Sound recognises the built-in tap sound.
        def.setOnClickListener(v -> { p.setSoundUri(""); showSoundName(); });
        btns.addView(pick, Ui.halfParams(this, true));
        btns.addView(def, Ui.halfParams(this, false));
        sound.addView(btns);
        Ui.slider(sound, "音量", 0, 100, p.volume(), "%", p::setVolume);
        page.addView(sound);

        LinearLayout voice = Ui.card(this);
        voice.addView(Ui.text(this, "🎤 语音", 0xFF4A3B44, 14));
        Ui.toggle(voice, "打开 APP 时的欢迎语音", p.startupVoice(), (b, on) -> p.setStartupVoice(on));
        Ui.toggle(voice, "互动时的语音", p.interactVoice(), (b, on) -> p.setInteractVoice(on));
        Ui.toggle(voice, "朗读她说的话（TTS）", p.ttsOn(), (b, on) -> p.setTtsOn(on));
        Ui.toggle(voice, "触感震动", p.vibrate(), (b, on) -> p.setVibrate(on));
        page.addView(voice);

        LinearLayout remind = Ui.card(this);
        remind.addView(Ui.text(this, "⏰ 提醒与播报", 0xFF4A3B44, 14));
        Ui.toggle(remind, "喝水 / 久坐提醒", p.reminderOn(), (b, on) -> p.setReminderOn(on));
        // The unit is minutes; PetService's clock adds one per minute to its reminder counter.
        Ui.slider(remind, "每隔", 5, 600, p.reminderMin(), " 分钟", p::setReminderMin);
        EditText text = new EditText(this);
        text.setTextSize(13);
        text.setBackgroundResource(R.drawable.input_bg);
        int pad = Ui.dp(this, 10);
        text.setPadding(pad, pad, pad, pad);
        text.setText(p.reminderText());
        text.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // The text is saved on every edit, including when it is left empty.
            @Override public void afterTextChanged(Editable e) { p.setReminderText(e.toString()); }
        });
        remind.addView(text);
        Ui.toggle(remind, "整点报时", p.announceHour(), (b, on) -> p.setAnnounceHour(on));
        Ui.toggle(remind, "低电量提醒", p.announceBattery(), (b, on) -> p.setAnnounceBattery(on));
        page.addView(remind);

        LinearLayout quiet = Ui.card(this);
        Ui.toggle(quiet, "🌙 免打扰（不出声、不朗读、不震动）", p.dnd(), (b, on) -> p.setDnd(on));
        page.addView(quiet);
        return sv;
    }

    private void showSoundName() {
        String uri = p.soundUri();
        String name = "默认音效";
        if (uri.length() > 0) {
            Uri u = Uri.parse(uri);
            // The label starts as the URI's last path segment and is replaced by the media title
            // when the query returns a row.
            name = u.getLastPathSegment();
            try (Cursor c = getContentResolver().query(u, new String[]{MediaStore.MediaColumns.TITLE}, null, null, null)) {
                if (c != null && c.moveToFirst()) name = c.getString(0);
            } catch (RuntimeException ignored) {
                // 音效已删掉或不再可读时，就显示它的地址末段
            }
        }
        soundName.setText("当前音效：" + name);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled picks and other request codes leave the stored sound unchanged.
        if (req != PICK_SOUND || res != RESULT_OK || data == null) return;
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // A null picked URI is stored as empty, which falls back to the default sound.
        p.setSoundUri(uri == null ? "" : uri.toString());
        showSoundName();
    }
}

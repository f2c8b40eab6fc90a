/*
 * Builds the home screen in code and drives the overlay pet through PetService. Layout is
 * assembled once in onCreate by buildUi, which keeps references to the status, button, level and
 * stats views so refresh can rewrite their text later. Each interaction card and the start button
 * send an action string to PetService with startService, after checking the overlay permission,
 * then post a delayed refresh so the screen picks up the new PetService.running flag and the Prefs
 * counters. Settings cards only open other activities, and refresh runs again on resume and on any
 * activity result.
 */
package com.ixvatra.deskpet;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 首页：卡片布局 + 预览 + 等级 + 互动功能 + 设置入口。
 */
public final class MainActivity extends Activity {
    private Prefs prefs;
    private Sound sound;
    /**
     * These views are created in buildUi and rewritten by refresh, so refresh must not run before
     * setContentView(buildUi()).
     */
    private TextView statusText, startBtn, levelText, levelSub, statsText;
    private ProgressBar levelBar;
    private PreviewView preview;
    /**
     * Per-instance flag, so the welcome voice plays on the first onResume of this activity object
     * only, not on every return from another screen; a recreated activity starts with it false
     * again.
     */
    private boolean welcomed;

    /**
     * Prefs and Sound are created before buildUi because later handlers and refresh use them; the
     * notification request comes last, after the content view is set.
     */
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        prefs = Prefs.get(this);
        sound = new Sound(this);
        prefs.firstDay();
        setContentView(buildUi());
        askNotificationPermission();
    }

    /**
     * Runs after onCreate and again after every return from a sub-screen, so refresh here keeps
     * level and status text current without extra hooks.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refresh();
        if (preview != null) preview.start();
        // 打开 APP 播放一次欢迎语（需开启启动语音且未开免打扰）
        if (!welcomed) {
            // The flag is set before the preference check, so turning on startup voice later in
            // this same session will not trigger a welcome on a later resume.
            welcomed = true;
            if (prefs.startupVoice() && !prefs.dnd()) {
                sound.playVoice("welcome");
            }
        }
    }

    /**
     * Sound is released whenever the screen leaves the foreground, so any voice still playing,
     * such as the welcome, stops when another activity opens.
     */
    @Override
    protected void onPause() { super.onPause(); sound.releaseAll(); }

    @Override
    protected void onDestroy() { super.onDestroy(); sound.releaseAll(); }

    /**
     * Returns the ScrollView as the content root; every card is added to the single vertical page
     * layout inside it, in the order shown.
     */
    private View buildUi() {
        ScrollView scroll = new ScrollView(this);
        // Fill-viewport stretches the page to the screen height when the content is shorter than
        // the screen.
        scroll.setFillViewport(true);
        final LinearLayout root = Ui.page(this);
        scroll.addView(root);

        // 顶部标题行
        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = Ui.text(this, "🐾 小忧桌宠", 0xFF4A3B44, 20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // A width of 0 with weight 1 makes the title take all space left beside the version pill.
        topRow.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView ver = Ui.text(this, "v3.0", 0xFFF06292, 12);
        ver.setBackground(Ui.pill(this, 0xFFFFE7F0));
        ver.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4));
        topRow.addView(ver);
        root.addView(topRow);

        // Hero 卡（预览 + 状态）
        LinearLayout hero = Ui.heroCard(this);
        TextView heroName = Ui.text(this, "小忧", 0xFFFFFFFF, 24);
        heroName.setTypeface(Typeface.DEFAULT_BOLD);
        hero.addView(heroName);
        hero.addView(Ui.text(this, "会跳会说话的口袋小伙伴", 0xF2FFFFFF, 12.5f));

        preview = new PreviewView(this);
        // The preview gets a fixed 168 dp height, converted to pixels by Ui.dp, rather than
        // wrapping its content.
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 168));
        pl.topMargin = Ui.dp(this, 6);
        preview.setLayoutParams(pl);
        hero.addView(preview);

        statusText = Ui.text(this, "", 0xFFFFFFFF, 12.5f);
        statusText.setGravity(Gravity.CENTER);
        statusText.setBackgroundResource(R.drawable.badge);
        statusText.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        sl.gravity = Gravity.CENTER_HORIZONTAL;
        sl.topMargin = Ui.dp(this, 8);
        statusText.setLayoutParams(sl);
        hero.addView(statusText);
        root.addView(hero);

        startBtn = Ui.button(this, "启动桌宠", true);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        bl.topMargin = Ui.dp(this, 14);
        startBtn.setLayoutParams(bl);
        startBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { togglePet(); }
        });
        root.addView(startBtn);

        // 等级 / 好感卡
        LinearLayout levelCard = Ui.card(this);
        levelText = Ui.text(this, "Lv.1 初识", 0xFF4A3B44, 15);
        levelText.setTypeface(Typeface.DEFAULT_BOLD);
        levelCard.addView(levelText);
        // The horizontal progress style is passed as the default style attribute; without it a
        // ProgressBar draws as a spinning circle and setProgress has no visible effect.
        levelBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        levelBar.setMax(100);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 10));
        blp.topMargin = Ui.dp(this, 8);
        levelBar.setLayoutParams(blp);
        levelCard.addView(levelBar);
        levelSub = Ui.hint(this, "");
        levelCard.addView(levelSub);
        statsText = Ui.text(this, "", 0xFF6B5560, 12.5f);
        LinearLayout.LayoutParams stl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        stl.topMargin = Ui.dp(this, 10);
        statsText.setLayoutParams(stl);
        levelCard.addView(statsText);
        root.addView(levelCard);

        // 陪伴功能
        root.addView(Ui.sectionTitle(this, "陪小忧玩"));
        LinearLayout g1 = Ui.row(this);
        // Each feature card maps to one intent action handled by PetService; the second argument
        // is only the toast text shown after the action is sent.
        g1.addView(Ui.featureCard(this, "🍬", "喂零食", "好感 +8", new View.OnClickListener() {
            public void onClick(View v) { send("com.ixvatra.deskpet.FEED", "喂饱啦"); }
        }), Ui.halfParams(this, true));
        g1.addView(Ui.featureCard(this, "🖐", "摸摸头", "她会害羞", new View.OnClickListener() {
            public void onClick(View v) { send("com.ixvatra.deskpet.HEAD", "摸头啦"); }
        }), Ui.halfParams(this, false));
        root.addView(g1);

        LinearLayout g2 = Ui.row(this);
        g2.addView(Ui.featureCard(this, "🐳", "召小伙伴", "多只挤一挤", new View.OnClickListener() {
            public void onClick(View v) { send("com.ixvatra.deskpet.SPAWN", "小伙伴来啦"); }
        }), Ui.halfParams(this, true));
        g2.addView(Ui.featureCard(this, "💤", "睡 / 叫醒", "晚安或早安", new View.OnClickListener() {
            public void onClick(View v) { send("com.ixvatra.deskpet.SLEEP", "切换成功"); }
        }), Ui.halfParams(this, false));
        root.addView(g2);

        LinearLayout g3 = Ui.row(this);
        g3.addView(Ui.featureCard(this, "💬", "说句话", "随机台词", new View.OnClickListener() {
            public void onClick(View v) { send("com.ixvatra.deskpet.TALK", "她说话了"); }
        }), Ui.halfParams(this, true));
        g3.addView(Ui.featureCard(this, "💃", "跳个舞", "元气满点", new View.OnClickListener() {
            public void onClick(View v) { send("com.ixvatra.deskpet.DANCE", "跳起来"); }
        }), Ui.halfParams(this, false));
        root.addView(g3);

        // 调教 / 设置
        root.addView(Ui.sectionTitle(this, "调教与设置"));
        LinearLayout g4 = Ui.row(this);
        g4.addView(Ui.featureCard(this, "⚙️", "外观设置", "大小 / 游走 / 气泡", new View.OnClickListener() {
            public void onClick(View v) { open(SettingsActivity.class); }
        }), Ui.halfParams(this, true));
        g4.addView(Ui.featureCard(this, "💬", "台词池", "写她要说的话", new View.OnClickListener() {
            public void onClick(View v) { open(PhrasesActivity.class); }
        }), Ui.halfParams(this, false));
        root.addView(g4);

        LinearLayout g5 = Ui.row(this);
        g5.addView(Ui.featureCard(this, "🎤", "语音与播报", "真人声 / 提醒", new View.OnClickListener() {
            public void onClick(View v) { open(VoiceActivity.class); }
        }), Ui.halfParams(this, true));
        g5.addView(Ui.featureCard(this, "ℹ️", "关于", "版本与说明", new View.OnClickListener() {
            public void onClick(View v) { open(AboutActivity.class); }
        }), Ui.halfParams(this, false));
        root.addView(g5);

        // 小技巧
        LinearLayout tip = Ui.card(this);
        TextView tipT = Ui.text(this, "🎀 小技巧", 0xFF4A3B44, 14);
        tipT.setTypeface(Typeface.DEFAULT_BOLD);
        tip.addView(tipT);
        tip.addView(Ui.hint(this,
                "· 长按桌宠身体：打开快捷菜单\n" +
                "· 摸摸头（点她脑袋）：她会害羞\n" +
                "· 双击：把她叫回屏幕中间\n" +
                "· 上下左右滑：跳 / 坐 / 走\n" +
                "· 双指捏合：直接改大小"));
        root.addView(tip);
        return scroll;
    }

    private void open(Class<?> cls) { startActivity(new Intent(this, cls)); }

    /**
     * Sends an action to PetService only when the overlay permission is already granted; otherwise
     * the user is routed to settings and nothing is sent.
     */
    private void send(String action, String okMsg) {
        if (!showIfNoPermission()) return;
        Intent i = new Intent(this, PetService.class);
        i.setAction(action);
        startService(i);
        Toast.makeText(this, okMsg, Toast.LENGTH_SHORT).show();
        // startService returns before the service handles the intent, so reading
        // PetService.running at once could show the old state; the refresh is posted 300 ms later
        // on the status view's handler.
        statusText.postDelayed(new Runnable() {
            public void run() { refresh(); }
        }, 300);
    }

    /**
     * Chooses stop or start from the static PetService.running flag, which refresh also reads for
     * the button label.
     */
    private void togglePet() {
        if (PetService.running) {
            // Stopping skips the permission check, so the pet can be sent away even if overlay
            // access was revoked meanwhile.
            Intent i = new Intent(this, PetService.class);
            i.setAction("com.ixvatra.deskpet.STOP");
            startService(i);
            Toast.makeText(this, "小忧先休息啦，随时叫醒她", Toast.LENGTH_SHORT).show();
            statusText.postDelayed(new Runnable() {
                public void run() { refresh(); }
            }, 400);
        } else {
            if (!showIfNoPermission()) return;
            Intent i = new Intent(this, PetService.class);
            i.setAction("com.ixvatra.deskpet.START");
            startService(i);
            Toast.makeText(this, "小忧到桌面上陪你啦~", Toast.LENGTH_SHORT).show();
            // Starting waits the longest of the three delays before refreshing, giving the service
            // more time to set its running flag.
            statusText.postDelayed(new Runnable() {
                public void run() { refresh(); }
            }, 600);
        }
    }

    /**
     * Returns true when the app may draw over other apps; when it may not, it shows a long toast,
     * opens the overlay settings screen and returns false.
     */
    private boolean showIfNoPermission() {
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "先允许「显示在其他应用上层」，小忧才能站到桌面",
                    Toast.LENGTH_LONG).show();
            try {
                // First tries the settings page scoped to this package through a "package:" URI,
                // which opens directly on this app's switch.
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                try {
                    // If the scoped page cannot be started, the unscoped overlay settings list is
                    // opened instead; a failure there is swallowed and the method still returns
                    // false.
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
                } catch (Exception ignored) {}
            }
            return false;
        }
        return true;
    }

    private void askNotificationPermission() {
        // The notification permission exists only from Android 13 (TIRAMISU); older versions grant
        // notifications without a runtime request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The request is only fired here; whatever the user chooses, this class does
                    // not read the result.
                    requestPermissions(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS}, 11);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Rebuilds all dynamic text from PetService.running and the Prefs getters; it reads the level
     * several times, so the values must not change between reads.
     */
    private void refresh() {
        boolean on = PetService.running;
        statusText.setText(on ? "● 正在陪你 · Lv." + prefs.level() : "● 正在休息，点下面叫醒她");
        startBtn.setText(on ? "让小忧休息" : "启动桌宠");

        levelText.setText("Lv." + prefs.level() + "  " + prefs.levelTitle());
        // The bar's maximum is 100, so levelProgress is drawn against a scale of 100.
        levelBar.setProgress(prefs.levelProgress());
        // 每级所需好感 = 等级 × 60
        int nf = prefs.level() * 60;
        // For example at Lv.2 with 90 affection, nf is 120 and the line shows 90 / 120 with 30
        // points left; Math.max keeps the remainder at 0 if affection already exceeds nf.
        levelSub.setText("好感 " + prefs.affection() + " / " + nf
                + "　·　再互动 " + Math.max(0, nf - prefs.affection()) + " 点升级");
        statsText.setText("陪伴 " + prefs.companionDays() + " 天　·　互动 "
                + prefs.interactions() + " 次　·　喂食 " + prefs.feeds() + " 次");
    }

    /**
     * Refreshes after any returning activity result, whatever the request or result code.
     */
    @Override
    protected void onActivityResult(int r, int c, Intent d) {
        super.onActivityResult(r, c, d);
        refresh();
    }
}

/*
 * Keeps one or more animated pets in floating overlay windows while running as a foreground
 * service. Commands arrive as intent actions in onStartCommand, and touches arrive through each
 * Pet's PetView listener. Both paths end in shared helpers (feed, headPat, interact, say) that
 * update Prefs, play sounds and show bubbles. Four self-rescheduling jobs on the main-thread
 * Handler drive her own behaviour: a 40 ms movement and collision tick, an idle-life loop, a chat
 * loop and a per-minute clock, plus a battery receiver. All of them run only between startPets and
 * removePets, which is when pets holds at least one entry.
 */
package com.ixvatra.deskpet;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * 前台常驻服务：在悬浮窗里放一只或多只小忧，执行首页发来的动作，回应触摸，
 * 并让她自己过日子（张望、游走、说话、碰撞、提醒、报时、电量、夜间睡觉）。
 */
public final class PetService extends Service {

    /** 有宠物在桌面上时为 true，首页据此显示状态。 */
    public static boolean running;

    /**
     * Prefix shared by every action this service accepts; onStartCommand strips it, so
     * "com.ixvatra.deskpet.FEED" is handled as case "FEED".
     */
    private static final String ACTION = "com.ixvatra.deskpet.";
    private static final String CHANNEL = "pet";
    /**
     * Frame period of the movement tick: 40 ms gives 25 frames a second.
     */
    private static final long TICK_MS = 40;

    /**
     * All four timed jobs post to this main-looper handler, so removeCallbacksAndMessages(null) on
     * it stops every one of them at once.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The first entry is the main pet that receives home-screen commands, clock lines and battery
     * lines; Pet's constructor appends itself here.
     */
    private final List<Pet> pets = new ArrayList<>();
    private final Random rnd = new Random();
    private WindowManager wm;
    private Prefs prefs;
    private ClipLibrary lib;
    private Sound sound;
    private TextToSpeech tts;
    /**
     * Stays false until the asynchronous TextToSpeech init callback reports success, so early
     * say() calls only show the bubble.
     */
    private boolean ttsReady;
    private View menu;
    /** 当前大小（size / 100）；捏合时保留小数，免得一点点缩放被取整吃掉。 */
    private float scale;
    /**
     * Opacity last applied to the views, compared with Prefs on every tick to notice changes made
     * on the settings page.
     */
    private int shownAlpha;
    /**
     * Minutes counted by the clock job since the last reminder; reset to 0 each time it reaches
     * reminderMin.
     */
    private int minutes;
    /**
     * night holds the last computed sleep-window state, so pets are only put to sleep or woken
     * when it flips, and a pet the user wakes at night stays awake; batteryWarned limits the
     * low-battery line to once per discharge.
     */
    private boolean night, batteryWarned;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        prefs = Prefs.get(this);
        lib = ClipLibrary.get(this);
        sound = new Sound(this);
        // The Chinese locale is set only once the engine reports success.
        tts = new TextToSpeech(this, s -> {
            ttsReady = s == TextToSpeech.SUCCESS;
            if (ttsReady) tts.setLanguage(Locale.CHINA);
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings a null intent: that means START.
        String a = intent == null || intent.getAction() == null ? ACTION + "START" : intent.getAction();
        // STOP tears everything down and returns START_NOT_STICKY so the system does not recreate
        // the service afterwards.
        if (a.equals(ACTION + "STOP")) {
            removePets();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Any action, including an unknown one, first brings the pets out if none exist, so
        // pets.get(0) below always has an entry.
        if (pets.isEmpty()) startPets();
        Pet main = pets.get(0);
        switch (a.substring(ACTION.length())) {
            case "FEED": feed(main); break;
            case "HEAD": headPat(main); break;
            case "SPAWN": spawn(); break;
            case "SLEEP":
                // The direction comes from the main pet alone: if it is awake, every pet is set
                // asleep, even ones already sleeping, and each one says its line.
                boolean sleep = !main.asleep;
                for (Pet p : pets) p.setAsleep(sleep);
                break;
            case "TALK": say(main, randomLine()); break;
            case "DANCE": main.react("舞"); break;
            default: break;
        }
        // START_STICKY asks the system to recreate the service after it is killed, which then
        // arrives in the null-intent branch above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // This runs before sound and TTS are released; the running guard inside makes it do
        // nothing when a STOP has already removed the pets.
        removePets();
        sound.releaseAll();
        tts.shutdown();
        super.onDestroy();
    }

    // ---------- 出场与退场 ----------

    private void startPets() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.notif_channel),
                NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        // The notification id is fixed at 1, so repeated starts replace the same ongoing
        // notification.
        startForeground(1, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_pet)
                .setContentTitle(getString(R.string.notif_title))
                .setContentText(getString(R.string.notif_text))
                .setContentIntent(open)
                .setOngoing(true)
                .build());
        running = true;
        // scale and shownAlpha must be set before the first Pet is built, because its constructor
        // calls fit(), which reads them.
        scale = prefs.size() / 100f;
        shownAlpha = prefs.alpha();
        // A saved position of -1 means nothing was stored; the constructor then places the pet at
        // the right edge, halfway down.
        Pet p = new Pet(prefs.posX(), prefs.posY());
        if (!prefs.firstLaunchDone()) {
            say(p, "长按我打开菜单，拖着我满屏走，双指捏合改大小~");
            prefs.setFirstLaunchDone();
        }
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state right after it registers.
        registerReceiver(battery, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The tick starts at once, the life loop after 5 s, chat after a random interval, and the
        // clock at the next whole minute.
        ui.post(tick);
        ui.postDelayed(life, 5000);
        ui.postDelayed(chat, chatDelay());
        ui.postDelayed(clock, toNextMinute());
    }

    private void removePets() {
        // The static flag makes a second call skip unregisterReceiver, which throws for a receiver
        // that is no longer registered.
        if (!running) return;
        // Drops every pending tick, life, chat and clock post so none of them fires against an
        // empty pets list.
        ui.removeCallbacksAndMessages(null);
        closeMenu();
        for (Pet p : pets) {
            p.player.release();
            wm.removeView(p.view);
        }
        pets.clear();
        unregisterReceiver(battery);
        running = false;
    }

    // ---------- 动作 ----------

    private void feed(Pet p) {
        p.react("蹦");
        p.view.burstHearts(10);
        say(p, "好好吃！最喜欢你啦~");
        prefs.addFeed();
        // Feeding is worth 8 affection, a head pat 3 and a plain tap 1.
        interact(p, 8);
    }

    private void headPat(Pet p) {
        p.react("害羞");
        p.view.burstHearts(6);
        say(p, "嘿嘿……好害羞呀");
        interact(p, 3);
    }

    private void spawn() {
        Pet last = pets.get(pets.size() - 1);
        // The last pet is fetched first so the refusal bubble appears over the most recently added
        // one.
        if (pets.size() >= prefs.maxPets()) {
            say(last, "挤不下啦，最多 " + prefs.maxPets() + " 只哦~");
            return;
        }
        // The newcomer starts half a window width left of the last pet at the same height; place()
        // clamps it onto the screen, and its constructor adds it to pets.
        say(new Pet(last.lp.x - last.lp.width / 2, last.lp.y), "我来啦~");
    }

    /** 一次互动：好感、计数、升级时报新等级，再按设置给点击音、语音和震动。 */
    private void interact(Pet p, int love) {
        // The level is read before and after adding affection, so a level-up is announced exactly
        // when this interaction crosses a threshold.
        int before = prefs.level();
        prefs.addAffection(love);
        prefs.addInteraction();
        if (prefs.level() > before) say(p, "升级啦！Lv." + prefs.level() + " " + prefs.levelTitle());
        // Do-not-disturb only silences feedback; the affection and counters above are still
        // recorded.
        if (prefs.dnd()) return;
        if (prefs.soundOn()) sound.playTap();
        if (prefs.interactVoice()) sound.playVoice("interact");
        if (prefs.vibrate()) {
            // A 30 ms one-shot pulse at the default amplitude.
            getSystemService(Vibrator.class).vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    private void say(Pet p, String text) {
        // The bubble always shows. Speech needs a ready engine, the TTS setting on and DND off,
        // and QUEUE_FLUSH cuts off any sentence still being spoken.
        p.view.say(text, prefs.bubbleMs());
        if (ttsReady && prefs.ttsOn() && !prefs.dnd()) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "pet");
    }

    /** 用户的台词（一行一条，空行跳过），没有就用内置台词。 */
    private String randomLine() {
        List<String> lines = new ArrayList<>();
        // Splitting "hi\n\n  bye " yields the two lines "hi" and "bye"; blank and whitespace-only
        // lines are dropped.
        for (String s : prefs.phrases().split("\n")) if (s.trim().length() > 0) lines.add(s.trim());
        if (lines.isEmpty()) lines = lib.builtinPhrases();
        // Returns an empty string only when both the user list and the built-in list are empty.
        return lines.isEmpty() ? "" : lines.get(rnd.nextInt(lines.size()));
    }

    // ---------- 快捷菜单 ----------

    private void showMenu(final Pet p) {
        // Only one menu exists at a time; opening it on another pet replaces the previous one.
        closeMenu();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.menu_bg);
        String[] items = {"喂食", "摸头", "睡觉", "跳舞", "设置"};
        for (int i = 0; i < items.length; i++) {
            final int k = i;
            TextView t = Ui.text(this, items[i], 0xFF4A3B44, 14);
            t.setPadding(Ui.dp(this, 18), Ui.dp(this, 9), Ui.dp(this, 18), Ui.dp(this, 9));
            // The menu closes before the choice runs; index k is passed to choose(), so the order
            // of items must match its switch.
            t.setOnClickListener(v -> { closeMenu(); choose(p, k); });
            box.addView(t);
        }
        box.setOnTouchListener((v, e) -> {
            // ACTION_OUTSIDE arrives only because the window is added with
            // FLAG_WATCH_OUTSIDE_TOUCH; returning false leaves item clicks to their own listeners.
            if (e.getAction() == MotionEvent.ACTION_OUTSIDE) closeMenu();
            return false;
        });
        WindowManager.LayoutParams lp = overlay(WRAP_CONTENT, WRAP_CONTENT, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        // The menu's top-left corner sits at the pet window's horizontal centre, one third down
        // its height: a 300×450 window at (100, 400) puts the menu at (250, 550).
        lp.x = p.lp.x + p.lp.width / 2;
        lp.y = p.lp.y + p.lp.height / 3;
        wm.addView(box, lp);
        menu = box;
    }

    private void choose(Pet p, int item) {
        switch (item) {
            case 0: feed(p); break;
            case 1: headPat(p); break;
            // Unlike the SLEEP action, this toggles only the chosen pet.
            case 2: p.setAsleep(!p.asleep); break;
            case 3: p.react("舞"); break;
            default:
                // NEW_TASK is required because the activity is started from a service context
                // rather than from an activity.
                startActivity(new Intent(this, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private void closeMenu() {
        // With no menu open, nothing is removed and the call has no effect.
        if (menu != null) wm.removeView(menu);
        menu = null;
    }

    // ---------- 她自己的日子 ----------

    /** 每帧：跟上外观设置，走路、弹开，碰撞检测。 */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // scale keeps pinch fractions, so it is compared after rounding: a scale of 1.234
            // matches a stored size of 123 and does not trigger a refit every frame.
            if (prefs.size() != Math.round(scale * 100) || prefs.alpha() != shownAlpha) {
                scale = prefs.size() / 100f;
                shownAlpha = prefs.alpha();
                for (Pet p : pets) p.fit();
            }
            long now = System.currentTimeMillis();
            for (Pet p : pets) {
                // A pet under the finger is moved only by onDrag, never by the tick.
                if (p.dragging) continue;
                // dx uses the collision speed from before this frame's decay. The speed then drops
                // by 15% per frame and snaps to 0 below 0.5 px, e.g. 6 → 5.1 → 4.34.
                float dx = p.vx;
                p.vx = Math.abs(p.vx) < 0.5f ? 0 : p.vx * 0.85f;
                if (p.walkDir != 0) {
                    // A finished walk returns the pet to its idle or sleep loop; otherwise she
                    // advances 2 dp per frame, about 50 dp a second.
                    if (now > p.walkUntil) p.base();
                    else dx += p.walkDir * p.view.dp(2);
                }
                // Motionless pets are skipped, which avoids an updateViewLayout call for each of
                // them every frame.
                if (dx == 0) continue;
                p.moveTo(p.fx + dx, p.fy);
                // 走到屏幕边就掉头
                if (p.walkDir != 0 && (p.fx <= 0 || p.fx >= screenW() - p.lp.width)) p.face(-p.walkDir);
            }
            // Collision runs after all moves, so the speeds it sets take effect from the next
            // frame.
            if (prefs.collision()) bounce();
            // Reposting at the end keeps exactly one tick pending; removePets cancels it.
            ui.postDelayed(this, TICK_MS);
        }
    };

    /** 身体挨到一起的两只朝两边弹开，弹力越大推得越猛。 */
    private void bounce() {
        for (int i = 0; i < pets.size(); i++) {
            for (int j = i + 1; j < pets.size(); j++) {
                Pet a = pets.get(i), b = pets.get(j);
                // Horizontal centres are compared, but vertically the windows' bottom edges are
                // used.
                float ax = a.lp.x + a.lp.width / 2f, bx = b.lp.x + b.lp.width / 2f;
                // Two pets touch when their centres are closer than 40% of their summed pet
                // widths; two 200 px pets touch when they are less than 160 px apart.
                float reachX = (a.view.petWidthPx() + b.view.petWidthPx()) * 0.4f;
                float reachY = (a.view.petHeightPx() + b.view.petHeightPx()) * 0.4f;
                int ay = a.lp.y + a.lp.height, by = b.lp.y + b.lp.height;
                if (Math.abs(ax - bx) >= reachX || Math.abs(ay - by) >= reachY) continue;
                // The push grows from 3 dp at bounce 0 to 15 dp at bounce 100. With the 0.85 decay
                // per frame, the total glide is at most about 6.7 times the push.
                float push = a.view.dp(3 + prefs.bounce() * 0.12f);
                // With equal centres, a goes left. Each pair gets equal and opposite speeds, and
                // when several pets overlap, a later pair overwrites an earlier pair's speed.
                a.vx = ax <= bx ? -push : push;
                b.vx = -a.vx;
            }
        }
    }

    /** 每 5–10 秒：醒着、闲着的宠物张望一下，或在开了游走时走一段。 */
    private final Runnable life = new Runnable() {
        @Override public void run() {
            for (Pet p : pets) {
                // Only a pet whose current clip is the very idle clip object qualifies, so pets
                // that are reacting, walking or looking are left alone.
                if (p.asleep || p.dragging || p.player.current() != lib.first("idle")) continue;
                float r = rnd.nextFloat();
                // With roaming on, the odds are 45% walk, 25% look and 30% nothing; with it off,
                // 70% look and 30% nothing.
                if (prefs.roam() && r < 0.45f) p.walk(rnd.nextBoolean() ? 1 : -1);
                else if (r < 0.7f) p.play(lib.first("look"), false);
            }
            // The next run comes after 5000–9999 ms.
            ui.postDelayed(this, 5000 + rnd.nextInt(5000));
        }
    };

    /** 每 intervalMin–intervalMax 秒，一只醒着的宠物冒一句。 */
    private final Runnable chat = new Runnable() {
        @Override public void run() {
            // One pet is drawn at random; if she is asleep or already talking, this round is
            // skipped rather than redrawn.
            Pet p = pets.get(rnd.nextInt(pets.size()));
            if (prefs.bubbleOn() && !p.asleep && !p.view.hasBubble()) say(p, randomLine());
            ui.postDelayed(this, chatDelay());
        }
    };

    private long chatDelay() {
        // hi is raised to lo when the settings cross: min 30 and max 20 give a fixed 30 s, while
        // min 5 and max 10 give 5 to 10 s inclusive.
        int lo = prefs.intervalMin(), hi = Math.max(lo, prefs.intervalMax());
        return (lo + rnd.nextInt(hi - lo + 1)) * 1000L;
    }

    /** 每到整分钟：整点报时、久坐提醒、夜间自动睡觉与醒来。 */
    private final Runnable clock = new Runnable() {
        @Override public void run() {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            int h = c.get(Calendar.HOUR_OF_DAY);
            Pet main = pets.get(0);
            // Because the job is aligned to whole minutes, minute 0 comes up once per hour.
            if (c.get(Calendar.MINUTE) == 0 && prefs.announceHour()) say(main, "现在 " + h + " 点啦~");
            // The counter starts when the service starts, not on the hour, and keeps counting
            // while reminders are off; with reminderMin 45, the reminder falls due every 45 runs.
            if (++minutes >= prefs.reminderMin()) {
                minutes = 0;
                if (prefs.reminderOn()) say(main, prefs.reminderText());
            }
            int from = prefs.sleepFrom(), to = prefs.sleepTo();
            // A window with from > to wraps past midnight: 23 to 7 is night for h ≥ 23 or h < 7.
            // Equal hours never give night.
            boolean n = prefs.autoSleep() && (from <= to ? h >= from && h < to : h >= from || h < to);
            // Pets are forced asleep or awake only when the state changes, once per transition.
            if (n != night) {
                night = n;
                for (Pet p : pets) p.setAsleep(n);
            }
            ui.postDelayed(this, toNextMinute());
        }
    };

    /**
     * Delay to the next whole minute; 15 000 ms into a minute gives 45 000 ms.
     */
    private static long toNextMinute() { return 60_000 - System.currentTimeMillis() % 60_000; }

    /** 电量低（未充电且不高于 15%）时说一次，充上电后才会再说。 */
    private final BroadcastReceiver battery = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // Converts to a percentage with the scale guarded against 0: level 42 at scale 50
            // gives 84. Missing extras read as 100 of 100.
            int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) * 100
                    / Math.max(1, i.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
            // Any plugged-in report re-arms the warning; while unplugged, it fires once at 15% or
            // below.
            if (i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0) batteryWarned = false;
            else if (level <= 15 && !batteryWarned && prefs.announceBattery()) {
                batteryWarned = true;
                say(pets.get(0), "电量只剩 " + level + "% 啦，快给手机充充电~");
            }
        }
    };

    // ---------- 窗口 ----------

    private int screenW() { return getResources().getDisplayMetrics().widthPixels; }
    private int screenH() { return getResources().getDisplayMetrics().heightPixels; }

    private static WindowManager.LayoutParams overlay(int w, int h, int flags) {
        // FLAG_NOT_FOCUSABLE keeps the overlay from taking key focus and lets touches outside the
        // window reach whatever is beneath it.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(w, h,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | flags, PixelFormat.TRANSLUCENT);
        // Top-start gravity makes lp.x and lp.y offsets from the screen's top-left corner, which
        // place() and the menu position rely on.
        lp.gravity = Gravity.TOP | Gravity.START;
        return lp;
    }

    /** 一只宠物：自己的悬浮窗、PetView 与播放器。 */
    private final class Pet implements PetView.Listener, FramePlayer.Callback {
        /**
         * Each pet owns its view, player and layout params; the view becomes its own overlay
         * window in the constructor.
         */
        final PetView view = new PetView(PetService.this);
        final FramePlayer player = new FramePlayer(lib, this);
        /**
         * Width and height start at 0 and are set by fit() before the window is added.
         */
        final WindowManager.LayoutParams lp = overlay(0, 0, 0);
        /**
         * While dragging is set, the tick leaves this pet alone and the life loop skips her.
         */
        boolean asleep, dragging;
        /** 走路方向：-1 向左，1 向右，0 不走。 */
        int walkDir;
        /**
         * Wall-clock time at which the current walk ends, checked by the tick.
         */
        long walkUntil;
        /** 碰撞后的横向速度，每帧衰减。 */
        float vx;
        /** 窗口位置的小数部分也留着，拖动时一点点的位移不会被取整吃掉。 */
        float fx, fy;

        Pet(int x, int y) {
            view.setListener(this);
            // fit() runs first because place() needs the window size, both to clamp and to compute
            // the default right-edge position.
            fit();
            // 没存过位置（-1）就站在屏幕右侧中间
            DisplayMetrics dm = getResources().getDisplayMetrics();
            place(x < 0 ? dm.widthPixels - lp.width : x, y < 0 ? (dm.heightPixels - lp.height) / 2f : y);
            // The window is added before the pet joins the list, so the tick never sees a pet
            // without a window.
            wm.addView(view, lp);
            pets.add(this);
            base();
        }

        /** 按当前大小与透明度摆好宠物和窗口。 */
        void fit() {
            view.setPetScale(scale);
            view.setAlpha(shownAlpha / 100f);
            // wide enough for her and for the widest bubble PetView lays out
            lp.width = Math.round(Math.max(view.petWidthPx() * 1.3f, view.getBubbleMaxWidth() + view.dp(26)));
            lp.height = view.petHeightPx() + Math.round(view.dp(110));
            // updateViewLayout needs an attached view, so during construction only lp is sized and
            // the constructor places and adds the window itself.
            if (view.getParent() != null) moveTo(fx, fy);
        }

        /** 摆到 (x, y)，整只留在屏幕里。 */
        private void place(float x, float y) {
            // Clamps to [0, screen − window]; because max is applied last, a window wider than the
            // screen lands at 0.
            fx = Math.max(0, Math.min(screenW() - lp.width, x));
            fy = Math.max(0, Math.min(screenH() - lp.height, y));
            // Rounded copies go into lp, while fx and fy keep the fractions.
            lp.x = Math.round(fx);
            lp.y = Math.round(fy);
        }

        void moveTo(float x, float y) {
            place(x, y);
            wm.updateViewLayout(view, lp);
        }

        void play(ClipLibrary.Clip c, boolean loop) {
            // A missing clip leaves the current animation running.
            if (c != null) player.play(c, loop);
        }

        /** 回到常态：睡着就睡，醒着就待机。 */
        void base() {
            walkDir = 0;
            // Clears any walk, then loops the sleep clip or the idle clip.
            play(asleep ? lib.byNameContains("睡") : lib.first("idle"), true);
        }

        /** 播一次名字里带 word 的动作，再回到常态。 */
        void react(String word) {
            walkDir = 0;
            // The clip is not looped, so the player's onFinished brings the pet back to base().
            play(lib.byNameContains(word), false);
        }

        void face(int dir) {
            walkDir = dir;
            // This only sets the direction and flips the image; the tick does the moving while
            // walkDir is non-zero.
            view.setFaceLeft(dir < 0);
        }

        void walk(int dir) {
            play(lib.randomOf("walk"), true);
            face(dir);
            // A walk lasts 2000–4999 ms from now, unless a tap, drag or reaction cuts it short.
            walkUntil = System.currentTimeMillis() + 2000 + rnd.nextInt(3000);
        }

        void setAsleep(boolean s) {
            asleep = s;
            // Every pet toggled here speaks, so a SLEEP command with several pets shows a bubble
            // on each one.
            say(this, s ? "困了……晚安~" : "睡醒啦！");
            base();
        }

        @Override public void onFrame(Bitmap frame, int index) { view.setFrame(frame); }
        /**
         * Called when a non-looping clip ends, returning the pet to her loop.
         */
        @Override public void onFinished() { base(); }

        @Override public void onTap(PetView v, boolean headArea) {
            // A tap on a sleeping pet only wakes her and adds no affection.
            if (asleep) { setAsleep(false); return; }
            if (headArea) { headPat(this); return; }
            walkDir = 0;
            play(lib.randomOf("tap"), false);
            interact(this, 1);
        }

        @Override public void onDoubleTap(PetView v) {
            // When the setting is off, a double tap does nothing.
            if (prefs.doubleTapCenter()) moveTo((screenW() - lp.width) / 2f, (screenH() - lp.height) / 2f);
        }

        @Override public void onLongPress(PetView v, boolean headArea) { showMenu(this); }

        @Override public void onDragStart(PetView v) {}

        @Override public void onDrag(PetView v, float dx, float dy) {
            // The first move event starts the drag state, so a press without movement never
            // changes the animation.
            if (!dragging) {
                dragging = true;
                walkDir = 0;
                play(lib.first("drag"), true);
            }
            moveTo(fx + dx, fy + dy);
        }

        @Override public void onDragEnd(PetView v) {
            // Only drags that actually moved are snapped and saved.
            if (!dragging) return;
            dragging = false;
            // 离左右边不到 48dp 就吸过去
            if (prefs.edgeSnap()) {
                // Within 48 dp of either side, the pet jumps flush to that edge; at density 2.75
                // that is 132 px.
                float edge = view.dp(48);
                if (fx < edge) moveTo(0, fy);
                else if (fx > screenW() - lp.width - edge) moveTo(screenW() - lp.width, fy);
            }
            // Whichever pet was dragged last sets the single saved start position.
            prefs.setPosX(lp.x);
            prefs.setPosY(lp.y);
            base();
        }

        @Override public void onPinch(PetView v, float f) {
            if (!prefs.pinchResize()) return;
            // The pinch factor multiplies the shared scale, clamped to 0.5–1.7: 1.0 × 1.05 = 1.05
            // is saved as size 105, and every pet is refitted.
            scale = Math.max(0.5f, Math.min(1.7f, scale * f));
            prefs.setSize(Math.round(scale * 100));
            for (Pet p : pets) p.fit();
        }

        @Override public void onFling(PetView v, int direction) {
            // Flings are ignored while the pet is asleep and when gestures are disabled.
            if (!prefs.gestures() || asleep) return;
            if (direction == PetView.DIR_UP) react("蹦");
            else if (direction == PetView.DIR_DOWN) react("坐");
            else walk(direction == PetView.DIR_LEFT ? -1 : 1);
        }
    }
}

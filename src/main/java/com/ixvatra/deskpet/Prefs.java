/*
 * Keeps every user setting, pet statistic and saved position in one private SharedPreferences
 * file, reached through a single lazily created instance. Each getter returns a fixed default when
 * its key is absent. Most int setters clamp into a range before writing, and every write uses
 * apply(), so the change is visible to later reads at once while the disk write happens in the
 * background. Level, level progress and title are not stored; they are recomputed from affection
 * on each call.
 */
package com.ixvatra.deskpet;

import android.content.Context;
import android.content.SharedPreferences;

/** 设置中心：所有用户偏好、角色数值与位置，均持久化。 */
public final class Prefs {

    /**
     * Shared by every caller of get(); created once under the class lock.
     */
    private static Prefs instance;
    private final SharedPreferences prefs;

    public static synchronized Prefs get(Context ctx) {
        if (instance == null) {
            // Uses the application context so the instance does not hold on to the caller, and
            // only the first call's context is used.
            instance = new Prefs(ctx.getApplicationContext().getSharedPreferences("ixvatra_pet_v3", Context.MODE_PRIVATE));
        }
        return instance;
    }

    private Prefs(SharedPreferences p) { this.prefs = p; }

    /**
     * Each call opens its own editor and applies it, so several setters in a row produce separate
     * writes.
     */
    private void put(String k, int v) { prefs.edit().putInt(k, v).apply(); }
    private void put(String k, boolean v) { prefs.edit().putBoolean(k, v).apply(); }
    private void put(String k, String v) { prefs.edit().putString(k, v).apply(); }

    // ---------- 外观 ----------
    public int size() { return prefs.getInt("size", 100); }
    /**
     * Clamps to 50..170, for example setSize(200) stores 170 and setSize(10) stores 50.
     */
    public void setSize(int v) { put("size", Math.max(50, Math.min(170, v))); }
    public int alpha() { return prefs.getInt("alpha", 100); }
    public void setAlpha(int v) { put("alpha", Math.max(30, Math.min(100, v))); }
    public boolean showName() { return prefs.getBoolean("show_name", false); }
    public void setShowName(boolean v) { put("show_name", v); }
    public boolean showShadow() { return prefs.getBoolean("shadow", true); }
    public void setShowShadow(boolean v) { put("shadow", v); }

    // ---------- 行为 ----------
    public boolean roam() { return prefs.getBoolean("roam", true); }
    public void setRoam(boolean v) { put("roam", v); }
    public boolean edgeSnap() { return prefs.getBoolean("edge_snap", true); }
    public void setEdgeSnap(boolean v) { put("edge_snap", v); }
    public boolean doubleTapCenter() { return prefs.getBoolean("double_center", true); }
    public void setDoubleTapCenter(boolean v) { put("double_center", v); }
    public boolean gestures() { return prefs.getBoolean("gestures", true); }
    public void setGestures(boolean v) { put("gestures", v); }
    public boolean pinchResize() { return prefs.getBoolean("pinch", true); }
    public void setPinchResize(boolean v) { put("pinch", v); }

    // ---------- 气泡 ----------
    public boolean bubbleOn() { return prefs.getBoolean("bubble", true); }
    public void setBubbleOn(boolean v) { put("bubble", v); }
    public int bubbleMs() { return prefs.getInt("bubble_ms", 3600); }
    public void setBubbleMs(int v) { put("bubble_ms", Math.max(1200, Math.min(12000, v))); }
    public int intervalMin() { return prefs.getInt("int_min", 25); }
    /**
     * The minimum and maximum intervals are clamped independently and never compared, so
     * setIntervalMin(600) with the default maximum of 70 stores both as given.
     */
    public void setIntervalMin(int v) { put("int_min", Math.max(5, Math.min(600, v))); }
    public int intervalMax() { return prefs.getInt("int_max", 70); }
    public void setIntervalMax(int v) { put("int_max", Math.max(6, Math.min(900, v))); }
    public String phrases() { return prefs.getString("phrases", ""); }
    /**
     * A null argument is stored as the empty string, which is also the default.
     */
    public void setPhrases(String v) { put("phrases", v == null ? "" : v); }

    // ---------- 声音 ----------
    public boolean soundOn() { return prefs.getBoolean("sound", true); }
    public void setSoundOn(boolean v) { put("sound", v); }
    public String soundUri() { return prefs.getString("sound_uri", ""); }
    public void setSoundUri(String v) { put("sound_uri", v == null ? "" : v); }
    public int volume() { return prefs.getInt("volume", 70); }
    public void setVolume(int v) { put("volume", Math.max(0, Math.min(100, v))); }
    /** 启动问候语音开关。 */
    public boolean startupVoice() { return prefs.getBoolean("startup_voice", true); }
    public void setStartupVoice(boolean v) { put("startup_voice", v); }
    public boolean interactVoice() { return prefs.getBoolean("interact_voice", true); }
    public void setInteractVoice(boolean v) { put("interact_voice", v); }
    public boolean ttsOn() { return prefs.getBoolean("tts", false); }
    public void setTtsOn(boolean v) { put("tts", v); }

    // ---------- 触感 ----------
    /** 触感反馈（震动）开关。 */
    public boolean vibrate() { return prefs.getBoolean("vibrate", true); }
    public void setVibrate(boolean v) { put("vibrate", v); }

    // ---------- 碰撞 ----------
    /** 宠物之间碰撞 + 反弹。 */
    public boolean collision() { return prefs.getBoolean("collision", true); }
    public void setCollision(boolean v) { put("collision", v); }
    public int bounce() { return prefs.getInt("bounce", 55); }
    public void setBounce(int v) { put("bounce", Math.max(0, Math.min(100, v))); }

    // ---------- 多宠 ----------
    public int maxPets() { return prefs.getInt("max_pets", 4); }
    public void setMaxPets(int v) { put("max_pets", Math.max(2, Math.min(8, v))); }

    // ---------- 自动休眠 ----------
    public boolean autoSleep() { return prefs.getBoolean("auto_sleep", true); }
    public void setAutoSleep(boolean v) { put("auto_sleep", v); }
    public int sleepFrom() { return prefs.getInt("sleep_from", 23); }
    /**
     * Both hours clamp to 0..23 and are not ordered against each other; the defaults already have
     * the start (23) later than the end (7).
     */
    public void setSleepFrom(int v) { put("sleep_from", Math.max(0, Math.min(23, v))); }
    public int sleepTo() { return prefs.getInt("sleep_to", 7); }
    public void setSleepTo(int v) { put("sleep_to", Math.max(0, Math.min(23, v))); }

    // ---------- 喝水/久坐提醒 ----------
    public boolean reminderOn() { return prefs.getBoolean("reminder", false); }
    public void setReminderOn(boolean v) { put("reminder", v); }
    public int reminderMin() { return prefs.getInt("reminder_min", 60); }
    public void setReminderMin(int v) { put("reminder_min", Math.max(5, Math.min(600, v))); }
    public String reminderText() { return prefs.getString("reminder_text", "该起来动一动啦，喝口水吧~"); }
    public void setReminderText(String v) { put("reminder_text", v == null ? "" : v); }

    // ---------- 整点报时 ----------
    public boolean announceHour() { return prefs.getBoolean("announce_hour", false); }
    public void setAnnounceHour(boolean v) { put("announce_hour", v); }

    // ---------- 电量 ----------
    public boolean announceBattery() { return prefs.getBoolean("announce_batt", true); }
    public void setAnnounceBattery(boolean v) { put("announce_batt", v); }

    // ---------- 免打扰 ----------
    public boolean dnd() { return prefs.getBoolean("dnd", false); }
    public void setDnd(boolean v) { put("dnd", v); }

    // ---------- 角色数值 ----------
    public int affection() { return prefs.getInt("affection", 0); }
    /**
     * Never drops below zero: with affection 10, addAffection(-25) stores 0.
     */
    public void addAffection(int d) { put("affection", Math.max(0, affection() + d)); }
    public int interactions() { return prefs.getInt("interactions", 0); }
    public void addInteraction() { put("interactions", interactions() + 1); }
    public int feeds() { return prefs.getInt("feeds", 0); }
    public void addFeed() { put("feeds", feeds() + 1); }
    /**
     * A stored 0 means unset, so the first call records the current time and later calls return
     * that same value.
     */
    public long firstDay() {
        long d = prefs.getLong("first_day", 0);
        if (d == 0) { d = System.currentTimeMillis(); prefs.edit().putLong("first_day", d).apply(); }
        return d;
    }
    public int companionDays() {
        long diff = System.currentTimeMillis() - firstDay();
        // Counts whole elapsed 24-hour periods plus one, not calendar days: 36 hours after the
        // first call gives 1 + 1 = 2, and the same day gives 1.
        return (int) (diff / 86_400_000L) + 1;
    }
    /**
     * One level per 60 affection, starting at 1 and capped at 20: affection 130 gives 1 + 2 = 3,
     * and the cap is reached at 1140.
     */
    public int level() { return Math.min(20, 1 + affection() / 60); }
    /**
     * Percentage through the current 60-point band: affection 130 gives 10 * 100 / 60 = 16; it
     * keeps cycling after level 20.
     */
    public int levelProgress() { return (affection() % 60) * 100 / 60; }
    public String levelTitle() {
        int l = level();
        String[] t = {"初识", "有点熟了", "黏人小跟班", "专属陪伴", "心尖上的宝贝", "离不开你了"};
        // Picks a title by level / 4: levels 1-3 map to index 0, 4-7 to 1, 16-19 to 4, and 20 to
        // the last entry, index 5.
        return t[Math.min(t.length - 1, l / 4)];
    }

    // ---------- 位置 ----------
    public int posX() { return prefs.getInt("pos_x", -1); }
    /**
     * Defaults to -1 when no position has been saved; values are stored without clamping.
     */
    public void setPosX(int v) { put("pos_x", v); }
    public int posY() { return prefs.getInt("pos_y", -1); }
    public void setPosY(int v) { put("pos_y", v); }

    public boolean firstLaunchDone() { return prefs.getBoolean("first_done", false); }
    public void setFirstLaunchDone() { put("first_done", true); }

    /**
     * Removing the appearance keys makes their getters fall back to their defaults.
     */
    public void resetLook() {
        prefs.edit().remove("size").remove("alpha").remove("show_name").remove("shadow").apply();
    }
    /**
     * Also erases statistics, first_day and first_done; first_day is re-recorded on the next
     * firstDay() call.
     */
    public void resetAll() { prefs.edit().clear().apply(); }
}

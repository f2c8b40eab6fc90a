/*
 * Loads the pet's animation catalogue once per process from pet/manifest.json in the assets and
 * serves clips and frames from it. get() lazily creates the single instance on the application
 * context. The constructor reads the manifest and keeps each clip with a positive frame count and
 * a non-empty id, both in all and in byGroup under its group field. It also collects trimmed,
 * non-blank phrases. If the manifest can't be read or parsed, loading stops there and keeps
 * whatever was gathered; ready() stays false while no clip was kept. frame() decodes one WebP
 * asset per call with no caching.
 */
package com.ixvatra.deskpet;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 动作片段库。启动时读取 manifest.json，把片段按 group 归类。
 * 帧按需解码，不整片缓存。
 */
public final class ClipLibrary {

    private static final String TAG = "ClipLibrary";

    public static final class Clip {
        public final String id;
        public final String group;
        public final String name;
        public final int frames;
        public final float fps;
        public final int w, h;
        Clip(String id, String group, String name, int frames, float fps, int w, int h) {
            this.id = id; this.group = group; this.name = name;
            this.frames = frames; this.fps = fps; this.w = w; this.h = h;
        }
        /**
         * Frame count times frame length. An fps below 1, including 0 or negative, counts as 1, so
         * there is no division by zero. For example, 48 frames at 24 fps gives 2000 ms.
         */
        public int durationMs() { return (int)(frames * 1000f / Math.max(1f, fps)); }
    }

    private static ClipLibrary inst;
    /**
     * Synchronized so that concurrent first calls create one instance. The application context
     * keeps the singleton from holding an Activity.
     */
    public static synchronized ClipLibrary get(Context ctx) {
        if (inst == null) inst = new ClipLibrary(ctx.getApplicationContext());
        return inst;
    }

    private final AssetManager am;
    private final List<Clip> all = new ArrayList<>();
    private final Map<String, List<Clip>> byGroup = new LinkedHashMap<>();
    private final List<String> builtinPhrases = new ArrayList<>();
    private final Random rnd = new Random();

    private ClipLibrary(Context ctx) {
        am = ctx.getAssets();
        // The whole manifest is read on the thread making the first get() call.
        load();
    }

    private void load() {
        try (InputStream is = am.open("pet/manifest.json")) {
            // available() is only an estimate, so the buffer is at least 1024 bytes and the loop
            // below reads until the end.
            byte[] b = new byte[Math.max(1024, is.available())];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads until the end, as one read may return less than the whole file. An empty
            // stream gives an empty string, which fails to parse and is logged below.
            for (int n; (n = is.read(b)) > 0; ) out.write(b, 0, n);
            String json = out.toString("UTF-8");
            JSONObject o = new JSONObject(json);
            JSONArray arr = o.optJSONArray("clips");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject c = arr.getJSONObject(i);
                    Clip clip = new Clip(
                        c.optString("id"),
                        c.optString("group"),
                        c.optString("name"),
                        c.optInt("frames", 0),
                        (float) c.optDouble("fps", 24),
                        c.optInt("w", 0),
                        c.optInt("h", 0));
                    // Clips with no frames are dropped because frame() takes the index modulo
                    // frames, and a zero count would fail there. Clips without an id have no
                    // folder to read from.
                    if (clip.frames <= 0 || clip.id.length() == 0) continue;
                    all.add(clip);
                    List<Clip> g = byGroup.get(clip.group);
                    // LinkedHashMap keeps groups in the order first seen, and each list keeps
                    // manifest order, so first() returns the earliest clip of a group.
                    if (g == null) { g = new ArrayList<>(); byGroup.put(clip.group, g); }
                    g.add(clip);
                }
            }
            JSONArray ps = o.optJSONArray("phrases");
            if (ps != null) for (int i = 0; i < ps.length(); i++) {
                String s = ps.optString(i);
                // Missing or blank entries are skipped, and kept ones are stored trimmed.
                if (s != null && s.trim().length() > 0) builtinPhrases.add(s.trim());
            }
        } catch (Exception e) {
            // Any failure is only logged; the library then works with whatever was collected
            // before the failure.
            Log.w(TAG, "manifest 读取失败", e);
        }
    }

    /**
     * A known group returns the library's own list, not a copy. An unknown group returns a new
     * empty list.
     */
    public List<Clip> group(String g) { List<Clip> l = byGroup.get(g); return l == null ? new ArrayList<Clip>() : l; }
    public Clip first(String g) { List<Clip> l = group(g); return l.isEmpty() ? null : l.get(0); }
    public Clip randomOf(String g) { List<Clip> l = group(g); return l.isEmpty() ? null : l.get(rnd.nextInt(l.size())); }
    /**
     * Scans in manifest order and returns the first match; an empty s matches the first clip.
     */
    public Clip byNameContains(String s) { for (Clip c : all) if (c.name.contains(s)) return c; return null; }
    public boolean ready() { return !all.isEmpty(); }
    /**
     * Returns a copy, so callers can change it without touching the library.
     */
    public List<String> builtinPhrases() { return new ArrayList<>(builtinPhrases); }

    /**
     * 获取指定片段的某一帧 Bitmap（逐帧 WebP）。
     * 循环片段允许 frameIndex 越界，自动取模。
     */
    public Bitmap frame(Clip c, int frameIndex) {
        if (c == null) return null;
        // Wraps any index into 0..frames-1. With 10 frames, 23 gives 3, and -3 gives (-3 + 10) %
        // 10 = 7.
        int fi = ((frameIndex % c.frames) + c.frames) % c.frames;
        // Files are numbered from 1 and zero-padded to four digits, so index 0 reads f_0001.webp.
        String path = String.format(Locale.US, "pet/clips/%s/f_%04d.webp", c.id, fi + 1);
        try (InputStream is = am.open(path)) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // 不做缩放
            o.inScaled = false;
            return BitmapFactory.decodeStream(is, null, o);
        } catch (Exception e) { return null; }
        catch (OutOfMemoryError oom) { return null; }
    }

    /** 打开 audio/ 目录下的音频。 */
    public InputStream openAudio(String relPath) {
        // The caller owns the returned stream and must close it; null means the file couldn't be
        // opened.
        try { return am.open("audio/" + relPath); }
        catch (Exception e) { return null; }
    }
}

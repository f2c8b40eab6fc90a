/*
 * Plays short sounds through a fresh MediaPlayer each time, at the volume stored in Prefs. A sound
 * comes either from the app's audio assets or from a URI the user picked. Built-in files are
 * copied to the cache on first use and reused afterwards. Players are tracked until they finish so
 * releaseAll can release any still running.
 */
package com.ixvatra.deskpet;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** 声音：audio/ 下的语音与点击音效，或用户选的音效；音量跟随设置。 */
public final class Sound {

    private static final String TAG = "Sound";
    private final Context ctx;
    private final List<MediaPlayer> players = new ArrayList<>();

    public Sound(Context c) { ctx = c.getApplicationContext(); }

    /** 播放 audio/voice/&lt;name&gt;.wav。 */
    public void playVoice(String name) { playAsset("voice/" + name + ".wav"); }

    /** 点击音效：用户选过就用它，否则内置的 audio/tap.wav。 */
    public void playTap() {
        String uri = Prefs.get(ctx).soundUri();
        // An empty URI means the built-in tap sound.
        if (uri.length() == 0) playAsset("tap.wav");
        else play(Uri.parse(uri));
    }

    /** MediaPlayer 读不了资源流，先把它拷到缓存目录。 */
    private void playAsset(String rel) {
        File f = new File(ctx.getCacheDir(), "audio/" + rel);
        // The asset is copied only once; later calls reuse the cached file.
        if (!f.exists()) {
            f.getParentFile().mkdirs();
            try (InputStream in = ClipLibrary.get(ctx).openAudio(rel); OutputStream out = new FileOutputStream(f)) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            } catch (Exception e) {
                Log.w(TAG, "音频读取失败 " + rel, e);
                // A partial copy is deleted so the next call retries instead of playing a
                // truncated file.
                f.delete();
                return;
            }
        }
        play(Uri.fromFile(f));
    }

    private void play(Uri uri) {
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(ctx, uri);
            float v = Prefs.get(ctx).volume() / 100f;
            mp.setVolume(v, v);
            // Finished players remove themselves from the list and release, so only sounds still
            // playing remain for releaseAll.
            mp.setOnCompletionListener(p -> { players.remove(p); p.release(); });
            mp.prepare();
            mp.start();
            players.add(mp);
        } catch (Exception e) {
            Log.w(TAG, "播放失败 " + uri, e);
            // On any failure the player is released and never added to the list.
            mp.release();
        }
    }

    public void releaseAll() {
        for (MediaPlayer p : players) p.release();
        players.clear();
    }
}

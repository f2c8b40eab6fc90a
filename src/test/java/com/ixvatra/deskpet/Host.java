/*
 * Gives the Robolectric suites a shared test host. reset() puts the app's static singletons, wall
 * clock, overlay permission and MediaPlayer recording back to a known start, so it must run before
 * anything else in a test. Intents passed to startService are only queued by Robolectric.
 * deliver() drains that queue into a single PetService controller kept in a static field: it
 * creates the service on the first intent and drops it once the service stops itself. The other
 * helpers read results back from the shadow WindowManager, TextToSpeech and MediaPlayer shadows,
 * and from private fields through reflection, and they find views by their exact displayed text.
 */
package com.ixvatra.deskpet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** The host's part in the tests: a fresh app at a set time, and PetService run as Android runs it. */
final class Host {
    /**
     * The live controller, shared across calls so every intent reaches the same service instance;
     * null before the first delivery and again after the service stops itself.
     */
    private static ServiceController<PetService> service;
    /**
     * reset() never clears this, so start ids keep rising from test to test rather than restarting
     * at 1.
     */
    private static int startId;
    /** Every MediaPlayer that the app made, in order. */
    static final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** A fresh app today at h:m:s, the overlay permission granted, the first-start hint already seen. */
    static Prefs reset(int h, int m, int s) {
        // The app's singletons outlive a test in Robolectric's shared class loader.
        ReflectionHelpers.setStaticField(Prefs.class, "instance", null);
        ReflectionHelpers.setStaticField(ClipLibrary.class, "inst", null);
        // running is static on PetService, so a value left by the previous test would otherwise
        // carry over.
        PetService.running = false;
        service = null;
        players.clear();
        // Calendar uses the default time zone, and the wall clock the app reads moves to h:m:s;
        // milliseconds are zeroed so that, for example, idling 30 s from 12:59:30 lands exactly on
        // the hour.
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.DECEMBER, 14, h, m, s);
        c.set(Calendar.MILLISECOND, 0);
        SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
        ShadowSettings.setCanDrawOverlays(true);
        // Every data source reports a 200 ms duration with no preparation delay, so a sound is
        // ready and finishes within a short idle.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Each MediaPlayer's shadow is recorded as the player is created; players and played() see
        // sounds only through this list.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        // Because instance was cleared above, this builds a new Prefs bound to the current test's
        // application.
        Prefs p = Prefs.get(app());
        p.setFirstLaunchDone();
        return p;
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Runs main-looper tasks that fall due within ms of virtual time and moves the clock by that
     * much; idle(0) runs only what is already due.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Hands each intent that was given to startService to the one PetService, as Android does. */
    static void deliver() {
        Intent i;
        // The queue is polled again after each command, so intents started while one is being
        // handled are delivered in the same call.
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            if (service == null) {
                // The first intent builds the service and runs onCreate; the next line needs the
                // TextToSpeech instance that onCreate made.
                service = Robolectric.buildService(PetService.class, i).create();
                // The TTS engine answers that it is ready.
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            // Each command gets a new, higher startId, as Android gives.
            service.withIntent(i).startCommand(0, ++startId);
            // If the command called stopSelf, the service is destroyed and forgotten, so the next
            // intent creates a new instance with onCreate run again.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        // Runs whatever the commands posted to the main looper.
        idle(0);
    }

    static void send(String action) {
        // Only the suffix is passed in. For example, send("SPAWN") starts the action
        // com.ixvatra.deskpet.SPAWN and delivers it at once.
        app().startService(new Intent(app(), PetService.class).setAction("com.ixvatra.deskpet." + action));
        deliver();
    }

    /**
     * Throws NullPointerException when no service is alive, for example after STOP has been
     * delivered.
     */
    static PetService service() { return service.get(); }

    /** Every window on the screen. */
    static List<View> windows() {
        // The shadow WindowManager lists every view added with addView, overlay windows included,
        // in the order they were added.
        ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(Application.WINDOW_SERVICE));
        return wm.getViews();
    }

    static List<PetView> pets() {
        List<PetView> l = new ArrayList<>();
        for (View v : windows()) if (v instanceof PetView) l.add((PetView) v);
        return l;
    }

    /**
     * The first pet in window-add order; throws IndexOutOfBoundsException when no pet is on
     * screen.
     */
    static PetView pet() { return pets().get(0); }

    /**
     * The cast holds for overlay windows added with WindowManager.LayoutParams, whose x and y are
     * the window's screen position.
     */
    static WindowManager.LayoutParams window(View v) { return (WindowManager.LayoutParams) v.getLayoutParams(); }

    /**
     * Null when no bubble is shown; otherwise the private text behind it.
     */
    static String bubble(PetView v) { return v.hasBubble() ? ReflectionHelpers.getField(v, "bubbleText") : null; }

    /** The name of the clip that pet i is playing. */
    static String clip(int i) {
        List<?> pets = ReflectionHelpers.getField(service(), "pets");
        // Reads the service's private pets list and that entry's FramePlayer; the result is null
        // while the player has no current clip.
        FramePlayer player = ReflectionHelpers.getField(pets.get(i), "player");
        return player.current() == null ? null : player.current().name;
    }

    /** What the pet said aloud through TextToSpeech. */
    static List<String> said() { return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList(); }

    /** The file or address of each sound played. */
    static List<String> played() {
        List<String> l = new ArrayList<>();
        // Keeps only the last path segment of each source, such as "welcome.wav".
        for (ShadowMediaPlayer p : players) l.add(p.getSourceUri().getLastPathSegment());
        return l;
    }

    /** Waits in real time for the frame thread, running what it posts, until cond holds. */
    static boolean until(BooleanSupplier cond, long ms) throws InterruptedException {
        // Counted in sleeps: this class's clock is the host's, which only idle() moves.
        for (long n = ms / 20; !cond.getAsBoolean(); Thread.sleep(20)) {
            // With ms = 3000, n starts at 150 and is tested before each decrement, so cond is
            // checked 151 times with 150 sleeps between before false is returned.
            if (n-- == 0) return false;
            // Runs what the frame thread has posted to the main looper so far without moving the
            // clock.
            idle(0);
        }
        return true;
    }

    static View find(View v, String text) {
        // Matches the whole text exactly, searching depth first in child order, so the first match
        // wins.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static View find(Activity a, String text) { return find(a.getWindow().getDecorView(), text); }

    /** Clicks the text, or the card that holds it. */
    static void click(View root, String text) {
        View v = find(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // Runs anything the click posted to the main looper.
        idle(0);
    }

    static void click(Activity a, String text) { click(a.getWindow().getDecorView(), text); }

    /** The slider under the label that reads `label`. */
    static SeekBar seek(Activity a, String label) {
        View l = find(a, label);
        ViewGroup g = (ViewGroup) l.getParent();
        // Assumes the slider is the sibling right after its label in the same parent.
        return (SeekBar) g.getChildAt(g.indexOfChild(l) + 1);
    }

    /** The pet's own PetView.Listener, which PetService handed it. */
    static PetView.Listener listener(PetView v) { return ReflectionHelpers.getField(v, "listener"); }

    /** Every slider and switch on the screen: a slider's value, or 1 / 0 for a switch. */
    static List<Integer> controls(View v, boolean flip) {
        // Walks depth first in child order, so positions in the list are stable for one layout.
        // With flip set, each slider is pushed to its max and each switch is toggled before it is
        // read; a switch that was on then reads 0.
        List<Integer> l = new ArrayList<>();
        if (v instanceof SeekBar) {
            SeekBar s = (SeekBar) v;
            if (flip) s.setProgress(s.getMax());
            l.add(s.getProgress());
        } else if (v instanceof CompoundButton) {
            CompoundButton b = (CompoundButton) v;
            if (flip) b.performClick();
            l.add(b.isChecked() ? 1 : 0);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(controls(((ViewGroup) v).getChildAt(i), flip));
        }
        return l;
    }

    /** One touch on a view at (x, y) in it, `at` ms after the gesture's `down` time. */
    static void touch(View v, int action, float x, float y, long down, long at) {
        // obtain takes the gesture's down time and the event's own time, so at = 50 with down =
        // 1000 gives an event time of 1050; the meta state is 0.
        MotionEvent e = MotionEvent.obtain(down, down + at, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // Returns the event to the pool once dispatch is done with it.
        e.recycle();
    }
}

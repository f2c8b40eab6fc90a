/*
 * Draws a scaled pet bitmap anchored to the bottom centre of the view, with an optional ground
 * shadow, a timed speech bubble above it, a name tag below it and rising heart particles, and
 * turns touch input into Listener callbacks. The view runs no timer: bubble expiry, the bubble
 * pop-in and heart motion all advance once per onDraw, and each keeps requesting redraws until it
 * finishes. layoutPet recomputes petRect from the view size, source size and scale. Every hit
 * test, bubble position and heart spawn point reads petRect, so it must be laid out before those
 * are meaningful.
 */
package com.ixvatra.deskpet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Transparent overlay that draws the pet image + speech bubble + heart particles.
 */
public final class PetView extends View {

    /**
     * Opposite directions are negatives of each other (UP/DOWN, LEFT/RIGHT), so a caller can
     * reverse a fling direction by negating it.
     */
    public static final int DIR_UP = 1;
    public static final int DIR_DOWN = -1;
    public static final int DIR_LEFT = -2;
    public static final int DIR_RIGHT = 2;

    /**
     * Callbacks run on the thread that delivers touch events. Each reports only gestures that
     * start on the pet, except onPinch, and onFling also needs no start inside the pet.
     */
    public interface Listener {
        /** user tapped on the pet. */
        void onTap(PetView v, boolean headArea);
        void onDoubleTap(PetView v);
        void onLongPress(PetView v, boolean headArea);
        void onDragStart(PetView v);
        /** called while dragging with the movement delta. */
        void onDrag(PetView v, float dx, float dy);
        void onDragEnd(PetView v);
        void onPinch(PetView v, float scale);
        void onFling(PetView v, int direction);
    }

    private Listener listener;

    /**
     * Bitmap currently drawn; setFrame recycles the previous one, so the view treats the frame it
     * holds as its own.
     */
    private Bitmap frame;
    /**
     * Unscaled pet size in pixels. A non-null frame overrides it, and petWidthPx/petHeightPx
     * multiply it by petScale.
     */
    private int srcW = 264, srcH = 286;

    private float petScale = 1.0f;
    private boolean faceLeft = false; // mirror the frame horizontally
    private final Paint petPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    // shadow
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // bubble
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubbleStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint namePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String bubbleText;
    /**
     * Wall-clock time in milliseconds after which onDraw hides the bubble.
     */
    private long bubbleUntil;
    private StaticLayout bubbleLayout;
    /**
     * Bubble scale factor for the pop-in animation: say sets it to 0.86 and drawBubble grows it
     * back to 1.
     */
    private float bubblePop = 1f;

    // hearts
    private static final class Heart {
        float x, y, vx, vy, size;
        int age, life;
        /**
         * Selects one of three fixed colours in drawHearts (0, 1, anything else).
         */
        int hue; // index into palette
    }
    private final List<Heart> hearts = new ArrayList<>();
    private final Random rnd = new Random();

    // touch
    private GestureDetector gd;
    private ScaleGestureDetector sgd;
    private boolean pinching;
    /**
     * Whether the current gesture began inside petRect; it gates drags and is cleared at the end
     * of each gesture in onTouchEvent.
     */
    private boolean downInside;
    /**
     * Position of the last single tap. onSingleTapConfirmed reads the Y value to decide head or
     * body.
     */
    private float lastTapX, lastTapY;

    // geometry
    private final RectF petRect = new RectF();
    private final RectF bubbleRect = new RectF();
    private final DisplayMetrics dm;
    private final float density;

    public PetView(Context c) { this(c, null); }
    public PetView(Context c, AttributeSet a) {
        super(c, a);
        dm = c.getResources().getDisplayMetrics();
        density = dm.density;
        // A hardware layer keeps the per-frame redraws of the transparent overlay on the GPU.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        initPaints();
        initGestures();
    }

    private void initPaints() {
        shadowPaint.setColor(0x2A5A3B48);

        bubblePaint.setColor(0xF7FFFFFF);
        bubblePaint.setStyle(Paint.Style.FILL);
        bubbleStroke.setColor(0xFFFFD3E2);
        bubbleStroke.setStyle(Paint.Style.STROKE);
        bubbleStroke.setStrokeWidth(dp(1.2f));
        tailPaint.setColor(0xF7FFFFFF);
        tailPaint.setStyle(Paint.Style.FILL);

        textPaint.setColor(0xFF4A3B44);
        textPaint.setTextSize(sp(13));
        textPaint.setAntiAlias(true);

        namePaint.setColor(0xCC6B5560);
        namePaint.setTextSize(sp(11));
        namePaint.setAntiAlias(true);
        namePaint.setTextAlign(Paint.Align.CENTER);
    }

    private void initGestures() {
        gd = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down is needed for GestureDetector to go on reporting scroll,
            // fling and tap events for this gesture.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onSingleTapUp(MotionEvent e) { lastTapX = e.getX(); lastTapY = e.getY(); return false; }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!petRect.contains(e.getX(), e.getY())) return false;
                if (listener != null) listener.onTap(PetView.this, isHead(lastTapY));
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                if (!petRect.contains(e.getX(), e.getY())) return false;
                if (listener != null) listener.onDoubleTap(PetView.this);
                return true;
            }
            @Override public void onLongPress(MotionEvent e) {
                if (!petRect.contains(e.getX(), e.getY())) return;
                if (listener != null) listener.onLongPress(PetView.this, isHead(e.getY()));
            }
            // GestureDetector's distances are previous minus current position, so they are negated
            // to give the finger's movement delta.
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (pinching || !downInside) return false;
                if (listener != null) listener.onDrag(PetView.this, -dx, -dy);
                return true;
            }
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (pinching) return false;
                // The dominant axis picks the direction, and that axis must exceed 200 dp/s. For
                // example vx=500, vy=-900 at density 2 passes -900 < -400 and reports DIR_UP.
                if (Math.abs(vx) < Math.abs(vy)) {
                    if (vy < -dp(200)) { if (listener != null) listener.onFling(PetView.this, DIR_UP); return true; }
                    if (vy > dp(200)) { if (listener != null) listener.onFling(PetView.this, DIR_DOWN); return true; }
                } else {
                    if (vx > dp(200)) { if (listener != null) listener.onFling(PetView.this, DIR_RIGHT); return true; }
                    if (vx < -dp(200)) { if (listener != null) listener.onFling(PetView.this, DIR_LEFT); return true; }
                }
                return false;
            }
        });

        sgd = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // The pinching flag suppresses drag and fling reporting while two fingers are scaling.
            @Override public boolean onScaleBegin(ScaleGestureDetector d) { pinching = true; return true; }
            @Override public boolean onScale(ScaleGestureDetector d) {
                if (listener != null) listener.onPinch(PetView.this, d.getScaleFactor());
                return true;
            }
            @Override public void onScaleEnd(ScaleGestureDetector d) { pinching = false; }
        });
    }

    public void setListener(Listener l) { this.listener = l; }

    /**
     * Clamped to at least 1 px so scale-derived sizes never become zero or negative; setFrame
     * overwrites these from the bitmap.
     */
    public void setSourceSize(int w, int h) {
        this.srcW = Math.max(1, w);
        this.srcH = Math.max(1, h);
        layoutPet();
    }

    public void setPetScale(float s) {
        // Clamped to 0.30–3.2, so 5.0 becomes 3.2. At scale 1.5 a 264×286 source gives a 396×429
        // px pet.
        petScale = Math.max(0.30f, Math.min(3.2f, s));
        layoutPet();
        invalidate();
    }

    public float petScale() { return petScale; }

    public int petWidthPx() { return Math.round(srcW * petScale); }
    public int petHeightPx() { return Math.round(srcH * petScale); }

    public void setFaceLeft(boolean left) {
        if (faceLeft == left) return;
        faceLeft = left;
        invalidate();
    }

    /**
     * The previous bitmap is recycled only if it differs from the new one, so passing the same
     * bitmap again is harmless. A null argument clears the frame but keeps the last source size.
     */
    public void setFrame(Bitmap b) {
        Bitmap old = frame;
        frame = b;
        if (frame != null) {
            srcW = frame.getWidth();
            srcH = frame.getHeight();
        }
        if (old != null && old != frame && !old.isRecycled()) old.recycle();
        invalidate();
    }

    /**
     * Empty or null text is ignored and leaves any current bubble in place. The duration is in
     * milliseconds, and cancelling pending view animations stops them from fighting the pop-in.
     */
    public void say(String text, long duration) {
        if (TextUtils.isEmpty(text)) return;
        bubbleText = text;
        bubbleUntil = System.currentTimeMillis() + duration;
        bubblePop = 0.86f;
        buildBubbleLayout();
        animate().cancel();
        invalidate();
    }

    public void hideBubble() {
        bubbleText = null;
        bubbleUntil = 0;
        bubbleLayout = null;
        invalidate();
    }

    public boolean hasBubble() { return bubbleText != null && System.currentTimeMillis() < bubbleUntil; }

    /**
     * Text wraps at least to the bubble width limit, up to 4 centred lines, with the end
     * ellipsised. At density 2 with a 264 px pet at scale 1, the width is max(340, 303.6) = 340
     * px.
     */
    private void buildBubbleLayout() {
        if (bubbleText == null) {
            bubbleLayout = null;
            return;
        }

        int maxW = (int) Math.max(dp(120), getBubbleMaxWidth());

        bubbleLayout = StaticLayout.Builder.obtain(bubbleText, 0, bubbleText.length(), textPaint, maxW)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(0, 1.12f)
                .setMaxLines(4)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
    }

    int getBubbleMaxWidth() {
        return Math.round(Math.max(dp(170), petWidthPx() * 1.15f));
    }

    /**
     * Hearts spawn around 42% down the pet, spread across 80% of its width and ±12 dp vertically.
     * Each moves upward by 0.9–2.1 dp per frame and lives 60–89 frames.
     */
    public void burstHearts(int count) {
        float cx = petRect.centerX();
        float cy = petRect.top + petRect.height() * 0.42f;
        for (int i = 0; i < count; i++) {
            Heart h = new Heart();
            h.x = cx + (rnd.nextFloat() - 0.5f) * petRect.width() * 0.8f;
            h.y = cy + (rnd.nextFloat() - 0.5f) * dp(24);
            h.vy = -dp(0.9f + rnd.nextFloat() * 1.2f);
            h.vx = (rnd.nextFloat() - 0.5f) * dp(0.5f);
            h.size = dp(7 + rnd.nextInt(6));
            h.life = 60 + rnd.nextInt(30);
            h.age = 0;
            h.hue = rnd.nextInt(3);
            hearts.add(h);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        float padBottom = dp(14);

        // Layout is refreshed on every frame so scale or source-size changes made without a size
        // change still take effect.
        layoutPet();
        float pw = petWidthPx(), ph = petHeightPx();
        float top = petRect.top;

        // --- shadow ---
        if (Prefs.get(getContext()).showShadow()) {
            // The shadow is an oval at least 6 dp tall and 62% of the pet's width, sitting in the
            // bottom padding strip below the pet.
            float shH = Math.max(dp(6), ph * 0.05f);
            float shW = pw * 0.62f;
            RectF sh = new RectF(petRect.centerX() - shW / 2, h - padBottom - shH / 2,
                    petRect.centerX() + shW / 2, h - dp(2));
            canvas.drawOval(sh, shadowPaint);
        }

        // --- pet frame ---
        if (frame != null && !frame.isRecycled()) {
            canvas.save();
            if (faceLeft) {
                // Mirroring about the pet's centre flips the image without moving it, so petRect
                // stays valid for hit tests.
                canvas.scale(-1f, 1f, petRect.centerX(), petRect.centerY());
            }
            canvas.drawBitmap(frame, null, petRect, petPaint);
            canvas.restore();
        }

        // --- bubble ---
        if (bubbleText != null) {
            // Expiry is checked here, so a bubble disappears on the first frame drawn after its
            // time is up. If nothing triggers a redraw, it stays visible.
            if (System.currentTimeMillis() >= bubbleUntil) {
                hideBubble();
            } else {
                drawBubble(canvas, w, top);
            }
        }

        // --- name tag ---
        if (Prefs.get(getContext()).showName()) {
            // The name is centred 11 dp below the pet's bottom, inside the bottom padding area.
            canvas.drawText("小忧", petRect.centerX(), petRect.bottom + dp(11), namePaint);
        }

        // Hearts are drawn last so they appear over the pet and bubble.
        drawHearts(canvas);
    }

    private void drawBubble(Canvas c, int viewW, float topAnchor) {
        // The layout can be missing if the bubble was set before the view knew its size, so it is
        // rebuilt here.
        if (bubbleLayout == null) buildBubbleLayout();
        if (bubbleLayout == null) return;

        // Grows by 0.06 per frame: 0.86 → 0.92 → 0.98 → 1.0, so the pop-in takes three frames.
        if (bubblePop < 1f) {
            bubblePop += 0.06f;
            if (bubblePop > 1f) bubblePop = 1f;
            invalidate();
        }

        float textW = 0;
        for (int i = 0; i < bubbleLayout.getLineCount(); i++) {
            textW = Math.max(textW, bubbleLayout.getLineWidth(i));
        }

        float paddingX = dp(13);
        float paddingY = dp(9);
        // The bubble hugs the widest wrapped line plus 13 dp of padding on each side, never wider
        // than the layout width plus padding.
        float bw = Math.min(textW + paddingX * 2, bubbleLayout.getWidth() + paddingX * 2);
        float bh = bubbleLayout.getHeight() + paddingY * 2;

        float cx = petRect.centerX();
        float bx = cx - bw / 2;
        float by = topAnchor - bh - dp(12);
        // The bubble sits 12 dp above the pet's top but is pushed down to stay at least 2 dp
        // inside the view when the pet is tall.
        if (by < dp(2)) by = dp(2);
        bubbleRect.set(bx, by, bx + bw, by + bh);

        // pop-in scale around the bubble's bottom center
        c.save();
        float s = bubblePop;
        c.scale(s, s, bubbleRect.centerX(), bubbleRect.bottom);

        c.drawRoundRect(bubbleRect, dp(15), dp(15), bubblePaint);
        c.drawRoundRect(bubbleRect, dp(15), dp(15), bubbleStroke);

        Path tail = new Path();
        // The tail points toward the pet's centre but is kept 18 dp inside the bubble's rounded
        // corners. Its tip is at most 11 dp below the bubble and never reaches the pet's top.
        float tx = Math.max(bubbleRect.left + dp(18), Math.min(bubbleRect.right - dp(18), cx));
        float ty = Math.min(bubbleRect.bottom + dp(11), topAnchor - dp(1));
        tail.moveTo(tx - dp(7), bubbleRect.bottom - dp(1));
        tail.lineTo(tx + dp(7), bubbleRect.bottom - dp(1));
        tail.lineTo(tx, ty);
        tail.close();
        c.drawPath(tail, tailPaint);

        // The layout is centred horizontally in the bubble, because the bubble can be narrower
        // than the layout's wrap width.
        c.translate(bubbleRect.centerX() - bubbleLayout.getWidth() / 2f, bubbleRect.top + paddingY);
        bubbleLayout.draw(c);
        c.restore();
    }

    /**
     * Centres the pet horizontally with its bottom 16 dp above the view's bottom edge. Before the
     * view has a size, petRect keeps its old value, which is initially empty, so taps are not
     * matched.
     */
    private void layoutPet() {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float pad = dp(14);
        float pw = petWidthPx(), ph = petHeightPx();
        float left = (w - pw) / 2f;
        float bottom = h - pad - dp(2);
        petRect.set(left, bottom - ph, left + pw, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutPet();
    }

    private void drawHearts(Canvas c) {
        if (hearts.isEmpty()) return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Iterates backwards so removing an expired heart does not skip the next one.
        for (int i = hearts.size() - 1; i >= 0; i--) {
            Heart h = hearts.get(i);
            h.age++;
            if (h.age > h.life) { hearts.remove(i); continue; }
            h.x += h.vx;
            h.y += h.vy;
            // Opacity fades linearly with age. At age 30 of 60, t = 0.5 and alpha = 255 × 0.5 ×
            // 0.9 ≈ 114.
            float t = 1f - (float) h.age / h.life;
            int col;
            if (h.hue == 0) col = 0xFFFF7FA8;
            else if (h.hue == 1) col = 0xFFFFA6C1;
            else col = 0xFFC7A6F0;
            p.setColor(col);
            p.setAlpha((int)(255 * t * 0.9f));
            drawHeart(c, p, h.x, h.y, h.size);
        }
        // Keeps the animation running only while hearts remain.
        if (!hearts.isEmpty()) invalidate();
    }

    /**
     * Two mirrored cubic curves run from the bottom point at cy + 0.35s, through lobes reaching
     * about 1.05s above cy, to the notch at cy − 0.42s.
     */
    private void drawHeart(Canvas c, Paint p, float cx, float cy, float s) {
        Path path = new Path();
        path.moveTo(cx, cy + s * 0.35f);
        path.cubicTo(cx - s, cy - s * 0.35f, cx - s * 0.55f, cy - s * 1.05f, cx, cy - s * 0.42f);
        path.cubicTo(cx + s * 0.55f, cy - s * 1.05f, cx + s, cy - s * 0.35f, cx, cy + s * 0.35f);
        path.close();
        c.drawPath(path, p);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int a = ev.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN) {
            downInside = petRect.contains(ev.getX(), ev.getY());
            // Drag start and end are sent directly from raw events, so a press on the pet reports
            // both even when no movement follows.
            if (downInside && listener != null) listener.onDragStart(this);
        }
        if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
            if (downInside && listener != null) listener.onDragEnd(this);
        }
        // The scale detector runs first so the pinching flag is set before the gesture detector's
        // scroll and fling callbacks check it.
        sgd.onTouchEvent(ev);
        gd.onTouchEvent(ev);
        // Cleared only after the detectors have handled UP, so a fling or final scroll on release
        // still sees the gesture as started inside.
        if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) downInside = false;
        return true;
    }

    /**
     * The head is the top 42% of the pet: with a 286 px tall pet, y less than top + 120.12 counts
     * as head.
     */
    private boolean isHead(float y) {
        return y < petRect.top + petRect.height() * 0.42f;
    }

    public float dp(float v) { return v * density; }
    public float sp(float v) { return v * dm.scaledDensity; }
}

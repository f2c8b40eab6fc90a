/*
 * Shows a pet's looping idle animation, scaled to fit the view and bottom-aligned above a small
 * oval shadow. A FramePlayer pushes bitmaps to onFrame, which keeps only the newest one, recycles
 * the previous one and triggers a redraw. Playback starts in the constructor and is released on
 * detach.
 */
package com.ixvatra.deskpet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** 宠物预览：底部对齐、居中放大展示 idle 动画（自带播放器）。 */
public final class PreviewView extends View implements FramePlayer.Callback {

    private final ClipLibrary lib;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF dst = new RectF();
    private Bitmap frame;
    private FramePlayer player;

    public PreviewView(Context c) { this(c, null); }
    public PreviewView(Context c, AttributeSet a) {
        super(c, a);
        lib = ClipLibrary.get(c);
        shadow.setColor(0x1F5A3B48);
        ring.setColor(0x33FFFFFF);
        // 创建后立即开始播放 idle 动画
        start();
    }

    /** 启动 idle 循环播放（可重复调用）。 */
    public void start() {
        // The player is created lazily, so calling start() again after a detach builds a fresh
        // one.
        if (player == null) player = new FramePlayer(lib, this);
        // Does nothing while a clip is current, so repeated calls do not restart it; without an
        // idle clip nothing plays and only the ring is drawn.
        if (player.current() == null) {
            ClipLibrary.Clip idle = lib.first("idle");
            if (idle != null) player.play(idle, true);
        }
    }

    @Override public void onFrame(Bitmap b, int index) {
        Bitmap old = frame;
        frame = b;
        // The old frame is recycled only when it is a different object, so a repeated bitmap is
        // never freed while still on screen.
        if (old != null && old != b && !old.isRecycled()) old.recycle();
        invalidate();
    }
    @Override public void onFinished() {}

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        // 底部"站立圈"
        float bottomMargin = Ui.dp(getContext(), 10);
        // Until a usable frame arrives, only a faint standing ring is drawn.
        if (frame == null || frame.isRecycled()) {
            canvas.drawOval(new RectF(w * 0.3f, h - bottomMargin, w * 0.7f, h), ring);
            return;
        }
        // 等比放大到不超出视图，底部对齐
        float fw = frame.getWidth(), fh = frame.getHeight();
        // Example at density 1 in a 300x400 view with a 100x200 frame: min(3, 386 / 200) = 1.93,
        // giving a 193x386 image.
        float s = Math.min(w / fw, (h - bottomMargin - Ui.dp(getContext(), 4)) / fh);
        float dw = fw * s, dh = fh * s;
        float left = (w - dw) / 2f;
        float bottom = h - bottomMargin;
        // The image ends 4 dp above the shadow line so its feet do not overlap the oval.
        float top = bottom - Ui.dp(getContext(), 4) - dh;
        dst.set(left, top, left + dw, top + dh);
        // 站立投影
        float sw = dw * 0.30f;
        canvas.drawOval(new RectF(dst.centerX() - sw, bottom, dst.centerX() + sw, h), shadow);
        canvas.drawBitmap(frame, null, dst, paint);
    }

    @Override protected void onDetachedFromWindow() {
        // After detach the frame is null, so a later draw shows only the ring until start() is
        // called again.
        if (player != null) { player.release(); player = null; }
        if (frame != null && !frame.isRecycled()) { frame.recycle(); }
        frame = null;
        super.onDetachedFromWindow();
    }
}

/*
 * Static helpers that build the app's screens in code: page and card containers, styled text and
 * buttons, rows of half-width cards, a top bar, and the toggle and slider rows used by the
 * settings pages. Containers come back with their padding and layout params already set. toggle
 * and slider add themselves to the card they are given, so callers only add cards to the page.
 */
package com.ixvatra.deskpet;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/** 代码搭界面用的小工具：页面、卡片、文字、按钮，以及设置页的开关与滑条。 */
public final class Ui {
    /**
     * The constructor is private because every member is static.
     */
    private Ui() {}

    public static int dp(Context c, float v) {
        // Converts dp to whole pixels; 16 dp at density 2.75 is 44 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** 整页：竖排，渐变底色，四周留白。 */
    public static LinearLayout page(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackgroundResource(R.drawable.bg_page);
        int p = dp(c, 16);
        l.setPadding(p, p, p, p);
        return l;
    }

    public static TextView text(Context c, String s, int color, float sp) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(sp);
        return t;
    }

    public static TextView hint(Context c, String s) {
        TextView t = text(c, s, 0xFF6B5560, 12.5f);
        t.setLineSpacing(dp(c, 3), 1f);
        t.setPadding(0, dp(c, 4), 0, 0);
        return t;
    }

    public static TextView sectionTitle(Context c, String s) {
        TextView t = text(c, s, 0xFF4A3B44, 15);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(dp(c, 4), dp(c, 18), 0, 0);
        return t;
    }

    public static LinearLayout card(Context c) { return box(c, R.drawable.card); }
    /**
     * The hero card differs from a plain card only in its background.
     */
    public static LinearLayout heroCard(Context c) { return box(c, R.drawable.card_hero); }

    private static LinearLayout box(Context c, int bg) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackgroundResource(bg);
        int p = dp(c, 16);
        l.setPadding(p, p, p, p);
        // The layout params are set on the view itself, so a card keeps full width and a 12 dp top
        // gap when added with a plain addView.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(c, 12);
        l.setLayoutParams(lp);
        return l;
    }

    /** 圆角药丸底。 */
    public static Drawable pill(Context c, int color) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, 20));
        return g;
    }

    public static TextView button(Context c, String label, boolean primary) {
        // A primary button gets white text on the primary background; any other button gets pink
        // text on the ghost background.
        TextView b = text(c, label, primary ? 0xFFFFFFFF : 0xFFF06292, 15);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setBackgroundResource(primary ? R.drawable.btn_primary : R.drawable.btn_ghost);
        b.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
        // This makes the TextView accept presses even before a click listener is set.
        b.setClickable(true);
        return b;
    }

    /** 横排一行，放两张功能卡。 */
    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(c, 10);
        l.setLayoutParams(lp);
        return l;
    }

    public static LinearLayout.LayoutParams halfParams(Context c, boolean left) {
        // Width 0 with weight 1 lets two cards split a row evenly, and 5 dp on the inner side of
        // each leaves a 10 dp gap between them.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        if (left) lp.rightMargin = dp(c, 5); else lp.leftMargin = dp(c, 5);
        return lp;
    }

    public static LinearLayout featureCard(Context c, String icon, String title, String sub, View.OnClickListener click) {
        LinearLayout l = card(c);
        int p = dp(c, 14);
        // Replaces the card's 16 dp padding with 14 dp.
        l.setPadding(p, p, p, p);
        TextView i = text(c, icon, 0xFF4A3B44, 18);
        i.setBackgroundResource(R.drawable.chip);
        i.setPadding(dp(c, 8), dp(c, 4), dp(c, 8), dp(c, 4));
        l.addView(i, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        TextView t = text(c, title, 0xFF4A3B44, 14.5f);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(c, 8), 0, 0);
        l.addView(t);
        l.addView(hint(c, sub));
        l.setClickable(true);
        l.setOnClickListener(click);
        return l;
    }

    /** 顶栏：「‹」返回 + 标题。 */
    public static LinearLayout topBar(final Activity a, String title) {
        LinearLayout head = new LinearLayout(a);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = text(a, "‹", 0xFFF06292, 26);
        back.setPadding(0, 0, dp(a, 12), 0);
        // The back arrow only finishes the hosting activity.
        back.setOnClickListener(v -> a.finish());
        head.addView(back);
        TextView h1 = text(a, title, 0xFF4A3B44, 19);
        h1.setTypeface(Typeface.DEFAULT_BOLD);
        head.addView(h1);
        return head;
    }

    /** 开关行，先显示已存的值再挂监听。 */
    public static Switch toggle(LinearLayout card, String label, boolean on, CompoundButton.OnCheckedChangeListener l) {
        Switch s = new Switch(card.getContext());
        s.setText(label);
        s.setTextColor(0xFF4A3B44);
        s.setChecked(on);
        s.setOnCheckedChangeListener(l);
        s.setPadding(0, dp(card.getContext(), 6), 0, dp(card.getContext(), 6));
        card.addView(s);
        return s;
    }

    /**
     * Target for slider values, matched by method references such as p::setSize.
     */
    public interface IntSetter { void set(int v); }

    /** 滑条：标题行显示当前值，范围与 Prefs 的夹取一致。 */
    public static SeekBar slider(LinearLayout card, final String label, int min, int max, int value,
                                 final String unit, final IntSetter set) {
        Context c = card.getContext();
        final TextView t = text(c, label + "：" + value + unit, 0xFF4A3B44, 14);
        t.setPadding(0, dp(c, 8), 0, 0);
        card.addView(t);
        SeekBar sb = new SeekBar(c);
        sb.setMin(min);
        sb.setMax(max);
        // The stored value is applied before the listener is attached, so building the page never
        // writes it back.
        sb.setProgress(value);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Fires for user drags and for programmatic changes alike, refreshing the label and
            // writing each step straight to the setter.
            @Override public void onProgressChanged(SeekBar s, int v, boolean user) {
                t.setText(label + "：" + v + unit);
                set.set(v);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        card.addView(sb);
        return sb;
    }
}

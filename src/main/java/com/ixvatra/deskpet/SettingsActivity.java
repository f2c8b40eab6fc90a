/*
 * Builds a scrolling settings page in code from Ui helpers, grouping sliders and toggles into
 * cards by topic. Each control writes its value to Prefs the moment it changes, with no save step.
 * PetService rereads Prefs when it uses a value, and it refits size and opacity on its next frame.
 * The reset buttons change Prefs and then rebuild the whole page.
 */
package com.ixvatra.deskpet;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** 外观设置：大小、透明度、名字与影子，游走与手势，碰撞与多宠，夜间休眠，气泡。 */
public final class SettingsActivity extends Activity {
    /**
     * The Prefs instance is fetched once in onCreate, and every control's setter writes through
     * it.
     */
    private Prefs p;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        p = Prefs.get(this);
        // build() reads the stored values, so the page always opens showing what is saved.
        setContentView(build());
    }

    private View build() {
        ScrollView sv = new ScrollView(this);
        LinearLayout page = Ui.page(this);
        sv.addView(page);
        page.addView(Ui.topBar(this, "外观设置"));

        LinearLayout look = Ui.card(this);
        look.addView(Ui.text(this, "🎀 外观", 0xFF4A3B44, 14));
        // Size is stored as a percentage; PetService divides it by 100, so 170 here means a 1.7×
        // scale, the same cap that pinching uses.
        Ui.slider(look, "大小", 50, 170, p.size(), "%", p::setSize);
        Ui.slider(look, "不透明度", 30, 100, p.alpha(), "%", p::setAlpha);
        Ui.toggle(look, "显示名字", p.showName(), (b, on) -> p.setShowName(on));
        Ui.toggle(look, "显示影子", p.showShadow(), (b, on) -> p.setShowShadow(on));
        page.addView(look);

        LinearLayout move = Ui.card(this);
        move.addView(Ui.text(this, "🐾 游走与手势", 0xFF4A3B44, 14));
        Ui.toggle(move, "自由游走", p.roam(), (b, on) -> p.setRoam(on));
        Ui.toggle(move, "边缘吸附", p.edgeSnap(), (b, on) -> p.setEdgeSnap(on));
        Ui.toggle(move, "双击回到屏幕中间", p.doubleTapCenter(), (b, on) -> p.setDoubleTapCenter(on));
        Ui.toggle(move, "滑动手势（跳 / 坐 / 走）", p.gestures(), (b, on) -> p.setGestures(on));
        Ui.toggle(move, "双指捏合改大小", p.pinchResize(), (b, on) -> p.setPinchResize(on));
        page.addView(move);

        LinearLayout crowd = Ui.card(this);
        crowd.addView(Ui.text(this, "🐳 小伙伴", 0xFF4A3B44, 14));
        Ui.toggle(crowd, "互相碰撞", p.collision(), (b, on) -> p.setCollision(on));
        Ui.slider(crowd, "弹力", 0, 100, p.bounce(), "", p::setBounce);
        Ui.slider(crowd, "最多几只", 2, 8, p.maxPets(), " 只", p::setMaxPets);
        page.addView(crowd);

        LinearLayout sleep = Ui.card(this);
        sleep.addView(Ui.text(this, "💤 夜间休眠", 0xFF4A3B44, 14));
        Ui.toggle(sleep, "到点自动睡觉", p.autoSleep(), (b, on) -> p.setAutoSleep(on));
        // A sleep hour later than the wake hour, such as 23 and 7, spans midnight; equal hours
        // disable the night window.
        Ui.slider(sleep, "几点睡", 0, 23, p.sleepFrom(), " 点", p::setSleepFrom);
        Ui.slider(sleep, "几点醒", 0, 23, p.sleepTo(), " 点", p::setSleepTo);
        page.addView(sleep);

        LinearLayout bubble = Ui.card(this);
        bubble.addView(Ui.text(this, "💬 气泡", 0xFF4A3B44, 14));
        Ui.toggle(bubble, "自己冒话", p.bubbleOn(), (b, on) -> p.setBubbleOn(on));
        Ui.slider(bubble, "气泡停留", 1200, 12000, p.bubbleMs(), " 毫秒", p::setBubbleMs);
        Ui.slider(bubble, "最短间隔", 5, 600, p.intervalMin(), " 秒", p::setIntervalMin);
        // The two interval sliders are independent; when they cross, PetService raises the longest
        // to the shortest.
        Ui.slider(bubble, "最长间隔", 6, 900, p.intervalMax(), " 秒", p::setIntervalMax);
        page.addView(bubble);

        TextView resetLook = Ui.button(this, "恢复默认外观", false);
        resetLook.setOnClickListener(v -> reset(false));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 14);
        page.addView(resetLook, lp);
        TextView resetAll = Ui.button(this, "全部重置（设置与好感都清空）", false);
        resetAll.setOnClickListener(v -> reset(true));
        // lp is copied so the second button gets its own params object with the same 14 dp top
        // margin.
        page.addView(resetAll, new LinearLayout.LayoutParams(lp));
        return sv;
    }

    /** 重置后整页重建，让每个控件显示新的值。 */
    private void reset(boolean all) {
        // all selects the full reset; otherwise only the look settings are restored.
        if (all) p.resetAll(); else p.resetLook();
        setContentView(build());
        Toast.makeText(this, all ? "已全部重置" : "外观已恢复默认", Toast.LENGTH_SHORT).show();
    }
}

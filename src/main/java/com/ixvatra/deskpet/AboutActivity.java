/*
 * Shows a static, scrollable about page built entirely in code. build() puts root inside a
 * ScrollView and adds a back row, a title card and four text cards to root in order, and onCreate
 * sets the result as the content view. Nothing is read from or saved to settings. The only
 * interaction is the back arrow, which finishes the activity.
 */
package com.ixvatra.deskpet;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 关于页。 */
public final class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The view tree is built from scratch on every create; no layout resource is involved.
        setContentView(build());
    }

    private View build() {
        ScrollView sv = new ScrollView(this);
        LinearLayout root = Ui.page(this);
        // The ScrollView holds only root, and every later section goes into root, so all sections
        // scroll together as one page.
        sv.addView(root);

        // 顶栏
        LinearLayout top = new LinearLayout(this);
        // Horizontal with vertical centring so the arrow and the title line up on one baseline
        // row.
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "‹", 0xFFF06292, 26);
        // Right padding of 12 dp keeps the arrow from touching the title.
        back.setPadding(0, 0, Ui.dp(this, 12), 0);
        // Tapping the arrow just finishes this activity.
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { finish(); }});
        top.addView(back);
        TextView t = Ui.text(this, "关于小忧", 0xFF4A3B44, 19);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        top.addView(t);
        root.addView(top);

        // 品牌卡
        LinearLayout hero = Ui.heroCard(this);
        TextView name = Ui.text(this, "小忧桌宠 v3.0", 0xFFFFFFFF, 20);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        hero.addView(name);
        hero.addView(Ui.text(this, "会跳会说话的口袋小伙伴", 0xF2FFFFFF, 12));
        root.addView(hero);

        // 功能
        LinearLayout c1 = Ui.card(this);
        c1.addView(Ui.text(this, "✨ 她能做到", 0xFF4A3B44, 14));
        c1.addView(Ui.hint(this,
            "· 悬浮在桌面陪你，可以拖着满屏走\n" +
            "· 5 种点击反应 + 拖拽 + 张望 + 3 种走路动作\n" +
            "· 开屏真人语音「欢迎使用小忧桌宠」（少女音）\n" +
            "· 词台池自定义，说话时间可调\n" +
            "· 摸头 / 喂零食 / 跳舞 / 叫她睡觉\n" +
            "· 好感度成长，会随互动升级\n" +
            "· 召小伙伴，多只互相碰撞、撞后弹开\n" +
            "· 定时提醒喝水、整点报时、低电量提醒\n" +
            "· 夜间自动睡觉，点一下就能叫醒\n" +
            "· 手势：上滑跳、下滑坐、左右走；双指捏合改大小\n" +
            "· 长按打开快捷菜单（喂食 / 摸头 / 睡觉 / 跳舞 / 设置）\n" +
            "· 换点击音效、自由游走、边缘吸附、双击回中间"));
        // The order of addView calls on root sets the top-to-bottom order of the cards.
        root.addView(c1);

        // 动作素材
        LinearLayout c2 = Ui.card(this);
        c2.addView(Ui.text(this, "🎬 关于动作素材", 0xFF4A3B44, 14));
        c2.addView(Ui.hint(this,
            "11 组动作、共 2651 帧逐帧画面，24 帧/秒，全部保留原画质。" +
            "这一套换模型需要逐帧重绘，强行替换会变卡、变形，所以这版保持原版模型。"));
        root.addView(c2);

        // Each card gets a heading line followed by a hint body, matching the cards above.
        LinearLayout c3 = Ui.card(this);
        c3.addView(Ui.text(this, "🔒 隐私", 0xFF4A3B44, 14));
        c3.addView(Ui.hint(this, "不联网、不上传、不收集任何数据。所有设置只存在你自己手机里。"));
        root.addView(c3);

        LinearLayout c4 = Ui.card(this);
        c4.addView(Ui.text(this, "💌 使用建议", 0xFF4A3B44, 14));
        c4.addView(Ui.hint(this,
            "· 手机设置里给小忧开「自启动」和「后台不被清理」，她才不会莫名消失\n" +
            "· 部分机型需要手动允许「显示在其他应用上层」\n" +
            "· 觉得太吵就把「勿扰模式」打开"));
        root.addView(c4);

        // The ScrollView is returned rather than root, because root already has the ScrollView as
        // its parent and could not become the content view itself.
        return sv;
    }
}

/*
 * Lets the user edit a custom phrase list, one per line, which is stored through Prefs, and shows
 * the built-in phrases from ClipLibrary for reference. The editor starts with the saved text. The
 * save button stores the raw text, and the reset button clears both the editor and the stored
 * value. A counter under the editor shows how many non-blank lines were last saved or loaded, and
 * reports when the count is zero so the built-in set applies.
 */
package com.ixvatra.deskpet;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Shows built-in phrases and lets the user write their own, one per line. */
public final class PhrasesActivity extends Activity {
    private Prefs p;
    private EditText input;
    private TextView counter;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        p = Prefs.get(this);
        setContentView(build());
        // Must run after build(), because it reads the input and counter views that build()
        // creates.
        updateCounter();
    }

    private View build() {
        ScrollView sv = new ScrollView(this);
        LinearLayout page = Ui.page(this);
        sv.addView(page);

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "‹", 0xFFF06292, 26);
        back.setPadding(0, 0, Ui.dp(this, 12), 0);
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
        head.addView(back);
        TextView h1 = Ui.text(this, "台词池", 0xFF4A3B44, 19);
        h1.setTypeface(Typeface.DEFAULT_BOLD);
        head.addView(h1);
        page.addView(head);

        LinearLayout userCard = Ui.card(this);
        userCard.addView(Ui.hint(this, "写她想说的话，一行一条。留空就用内置台词。"));
        input = new EditText(this);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setTextSize(13);
        input.setMinLines(8);
        input.setBackgroundResource(R.drawable.input_bg);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        input.setText(p.phrases());
        // The height is fixed at 220 dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 220));
        lp.topMargin = Ui.dp(this, 8);
        input.setLayoutParams(lp);
        userCard.addView(input);
        counter = Ui.hint(this, "");
        userCard.addView(counter);

        LinearLayout btns = new LinearLayout(this);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        bp.topMargin = Ui.dp(this, 10);
        btns.setLayoutParams(bp);
        TextView save = Ui.button(this, "保存台词", true);
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The raw text is stored as typed, including blank lines and surrounding spaces.
                // Only the counter ignores blank lines.
                p.setPhrases(input.getText().toString());
                Toast.makeText(PhrasesActivity.this, "台词已保存", Toast.LENGTH_SHORT).show();
                updateCounter();
            }
        });
        TextView reset = Ui.button(this, "用内置台词", false);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clears the editor as well as the stored value, so saving afterwards does not
                // bring the old phrases back.
                input.setText("");
                p.setPhrases("");
                updateCounter();
                Toast.makeText(PhrasesActivity.this, "已切回内置台词", Toast.LENGTH_SHORT).show();
            }
        });
        LinearLayout.LayoutParams b1 = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        b1.rightMargin = Ui.dp(this, 5);
        LinearLayout.LayoutParams b2 = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        b2.leftMargin = Ui.dp(this, 5);
        btns.addView(save, b1);
        btns.addView(reset, b2);
        userCard.addView(btns);
        page.addView(userCard);

        LinearLayout builtinCard = Ui.card(this);
        builtinCard.addView(Ui.text(this, "内置台词（参考）", 0xFF4A3B44, 14));
        StringBuilder sb = new StringBuilder();
        // Each built-in phrase becomes a bulleted line. If the library returns none, the card
        // shows a fixed failure hint instead of an empty text.
        for (String phrase : ClipLibrary.get(this).builtinPhrases()) sb.append("· ").append(phrase).append("\n");
        builtinCard.addView(Ui.hint(this, sb.length() == 0 ? "（读取失败）" : sb.toString().trim()));
        page.addView(builtinCard);
        return sv;
    }

    /**
     * Counts lines that are non-blank after trimming. For example "a\n\n b \n" splits into "a",
     * "", " b " and counts 2. The count follows the editor text, but it is refreshed only on
     * create, save and reset, not while the user types.
     */
    private void updateCounter() {
        String[] lines = input.getText().toString().split("\n");
        int count = 0;
        for (String s : lines) if (s.trim().length() > 0) count++;
        counter.setText("当前 " + count + " 条" + (count == 0 ? "（使用内置台词）" : ""));
    }
}

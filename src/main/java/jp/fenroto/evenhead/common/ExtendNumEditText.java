/*
 * Edit text that keeps its content as a comma-grouped integer. On every text change it strips
 * commas, parses the number, optionally shrinks it when it exceeds the limit, reformats it, and
 * writes it back only if the text differs. Writing back re-enters onTextChanged, and the loop ends
 * once the text already matches its formatted form. Touches open the keyboard, the cursor is
 * pinned to the end, and long press is disabled.
 */
package jp.fenroto.evenhead.common;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;

// 入力データをカンマ区切りで表示するEditText
public class ExtendNumEditText extends AppCompatEditText {
    // 入力時の上限値　この値がOverした場合は10で割った値を表示
    private int m_max = 0;

    // コンストラクタでAttributeなどの値を初期化する
    public ExtendNumEditText(Context context) {
        this(context, null);
    }

    // コンストラクタでAttributeなどの値を初期化する
    public ExtendNumEditText(Context context, AttributeSet attrs) {
        // The default style attribute gives this view the same theming as a plain edit text.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    // コンストラクタでAttributeなどの値を初期化する
    public ExtendNumEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // クリック時に呼ばれるメソッド
    @Override
    public boolean performClick() {
        // The super call fires any click listener, but false is returned regardless of its result.
        super.performClick();

        // カーソル位置を後ろに設定
        setSelection(getText().toString().length());
        // フォーカスを設定
        requestFocus();
        // キーボードを表示する
        InputMethodManager inm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inm != null) {
            inm.showSoftInput(this, 0);
        }
        // The return value of performClick becomes the result of onTouchEvent.
        return false;
    }

    // タッチ時に呼ばれるメソッド
    // クリックイベントを発行しキーボードを表示する
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Every touch event calls performClick. Because false is returned, the ACTION_DOWN is
        // reported as unhandled and the rest of that gesture goes to the parent rather than to
        // this view.
        return performClick();
    }

    // ロングクリック時に呼ばれるメソッド falseで何もしない
    // 親クラスのメソッドを呼び出さないのでコンテキストメニューは表示されない
    @Override
    public boolean performLongClick() {
        // With false returned and super not called, no long-press action or selection menu starts.
        return false;
    }

    // テキストの選択箇所が変更された際に呼ばれるメソッド
    // どこを選択されても常に最後に固定する
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Moving the cursor to the end on every selection change means taps or drags cannot place
        // it elsewhere, so edits only ever happen at the end.
        setSelection(getText().toString().length());
    }

    // 入力上限値を設定
    public void setMax(int nMax) {
        // Zero or a negative value turns the limit off.
        m_max = nMax;
    }

    // テキストが変更された場合に呼ばれるメソッド
    // 数値に変換し，カンマ付きでフォーマットし直した文字列に更新する
    @Override
    protected void onTextChanged(CharSequence strText, int nStart, int nLength, int nAfter) {
        // An emptied field becomes "0", which re-enters this method and formats as "0".
        if (strText.toString().isEmpty()) {
            // 空なら０を表示
            this.setText("0");
        } else {
            // 数値に変換　つなぎ目に '，'はいらない
            String strInput = strText.toString().replace(",", "");

            try {
                // String を Int に変換
                int nResult = Integer.parseInt(strInput);

                // 上限値設定されている場合
                if(m_max > 0) {
                    // 上限値を超えた場合は10で割った値にする
                    if(nResult > m_max) {
                        // The value is divided only once. For example, with a limit of 1000,
                        // typing 5 after "1,000" gives 10005, which becomes 1000 and is shown as
                        // "1,000".
                        nResult /= 10;
                    }
                }
                // カンマ区切りのフォーマットでフォーマットし直す
                String strFormat = String.format(Locale.JAPAN, "%,d", nResult);

                // 現在の文字列と同じでなければ更新する
                if (!strFormat.equals(strText.toString())) {
                    // Japanese-locale grouping uses ',' as the separator, the same character that
                    // is stripped above.
                    this.setText(strFormat);
                }

            } catch (NumberFormatException e) {

                // 末尾の1文字を除いて String を Int に変換
                int nResult = Integer.parseInt(strInput.substring(0, strInput.length() - 1));

                // カンマ区切りのフォーマットでフォーマットし直す
                String strFormat = String.format(Locale.JAPAN, "%,d", nResult);

                // 現在の文字列と同じでなければ更新する
                if (!strFormat.equals(strText.toString())) {
                    this.setText(strFormat);
                }

            }
        }
    }
}

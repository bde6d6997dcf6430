/*
 * Extends the platform date picker dialog with a cap on the selectable range, a confirmation step
 * before cancelling edited input, and custom OK/Cancel button handlers. Three flags drive it:
 * onDateChanged sets the modified flag, cancel() reads it, cancel() sets the confirmation-open
 * flag, and closeChildDialog clears it. isClicked tests and sets the clicked flag. The button
 * listeners are stored by setters and only attached to the buttons when the dialog is shown. All
 * three flags are written into the dialog's saved state and read back on restore, so they survive
 * recreation.
 */
package jp.fenroto.evenhead.common;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

// DatePickerDialogにいろいろな機能を追加したカスタマイズDialog
public class ExtendDatePickerDialog extends DatePickerDialog {
    /**
     * These keys go into the same bundle the parent fills in onSaveInstanceState, so they must
     * stay distinct from the parent's own keys.
     */
    private static final String KEY_IS_CLICKED        = "is clicked";         // OKボタンクリック済みフラグ保存用キー
    private static final String KEY_IS_DLG_OPENING    = "is dialog opening";  // 子Dialog表示中フラグ保存用キー
    private static final String KEY_IS_MODIFY         = "is modify";          // 変更済みフラグ保存用キー

    /**
     * Each bound is null until its setter is called, and null means that side is not checked; once
     * set, a bound cannot be cleared through this class.
     */
    private Calendar                                     m_min_date            = null; // 選択できる最小日付
    private Calendar                                     m_max_date            = null; // 選択できる最大日付
    private View.OnClickListener                         m_ok_click_listener   = null; // OKボタンに設定するクリックリスナー
    private View.OnClickListener                         m_cancel_click_listener = null; // Cancelボタンに設定するクリックリスナー
    private CancelCheckDlgFragment.ShowCancelCheckListener m_cancel_listener    = null; // 変更済みの場合に確認用を表示するための実装が書かれたリスナー

    /**
     * One-shot marker read and set by isClicked; it is never reset here except by restoring saved
     * state.
     */
    private boolean m_is_clicked   = false; // OKボタンクリック済みフラグ
    /**
     * Raised by cancel() when it asks for confirmation and lowered only by closeChildDialog, so
     * the caller's confirmation flow must call closeChildDialog or later cancels are ignored.
     */
    private boolean m_is_dlg_opening = false;// 子Dialog表示中フラグ
    /**
     * Set by onDateChanged and never cleared in this class, so any date change, even one clamped
     * back, counts as modified until the dialog is discarded.
     */
    private boolean m_is_modify     = false;// 変更済みフラグ

    // コンストラクタ
    public ExtendDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth)
    {
        // The show listener set here attaches the custom button listeners; a later
        // setOnShowListener call from outside would replace it and those listeners would not be
        // attached.
        super(context, callBack, year, monthOfYear, dayOfMonth);

        // Show時のリスナーを設定
        this.setOnShowListener(new ExtendDatePickerDialog.OnShowExtendDatePickerDialogListener());
    }

    // 終了開始時に呼び出されるメソッド　修正ありの場合は
    // 実装された確認用を呼び出し　修正なしの場合は終了
    @Override
    public void cancel() {
        // 修正があるかないかで処理を変更
        if (m_is_modify) {
            // リスナーが実装されているかで処理を変更
            if (m_cancel_listener != null) {
                // すでに表示されていないかを確認
                if (m_is_dlg_opening) {
                    // すでに表示中なら中止
                    return;
                }
                // 表示中フラグを上げる
                m_is_dlg_opening = true;
                // 終了確認を表示
                m_cancel_listener.show();
            } else {
                // リスナーが実装されていない場合は終了
                super.cancel();
            }
        } else {
            // 修正がない場合は終了
            super.cancel();
        }
    }

    // インスタンス状態を保存するメソッド
    @Override
    public Bundle onSaveInstanceState() {
        // 親クラスの状態保存を呼び出し結果を保持
        Bundle state = super.onSaveInstanceState();

        // クリック済みフラグを保持
        state.putBoolean(KEY_IS_CLICKED, m_is_clicked);
        // 表示中フラグを保持
        state.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
        // 変更済みフラグを保持
        state.putBoolean(KEY_IS_MODIFY, m_is_modify);

        // A key missing from a restored bundle reads back as false, which matches the fields'
        // initial values.
        return state;
    }

    // インスタンス状態を復帰するメソッド
    @Override
    public void onRestoreInstanceState(Bundle state) {
        // 親クラスの状態復帰を呼び出し
        super.onRestoreInstanceState(state);

        // クリック済みフラグを復帰
        m_is_clicked = state.getBoolean(KEY_IS_CLICKED);
        // 表示中フラグを復帰
        m_is_dlg_opening = state.getBoolean(KEY_IS_DLG_OPENING);
        // 変更済みフラグを復帰
        m_is_modify = state.getBoolean(KEY_IS_MODIFY);
    }

    // 日付の変更があった場合
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // 変更があったのでフラグをtrue
        m_is_modify = true;

        // 選択された年月日のカレンダーインスタンスを取得
        Calendar cal = Calendar.getInstance();
        // Only year, month and day are set on a calendar holding the current time; the leftover
        // time fields do not matter because compareDate looks at year, month and day only. The
        // month is zero-based, as the picker delivers it. For example, with the same year and
        // month, day 5 against a minimum of day 10 compares as 5 - 10 = -5, so the picker is moved
        // to the minimum.
        cal.set(year, monthOfYear, dayOfMonth);

        // 最小日付が設定されている場合に比較
        if ((m_min_date != null) && (compareDate(cal, m_min_date) < 0)){
            // 選択された日付が最小日付より前の場合は最小日付に更新
            updateDate(m_min_date.get(Calendar.YEAR), m_min_date.get(Calendar.MONTH), m_min_date.get(Calendar.DATE));
        }
        // 最大日付が設定されている場合に比較
        if ((m_max_date != null) && (compareDate(cal, m_max_date) > 0)) {
            // 選択された日付が最大日付より後の場合は最大日付に更新
            updateDate(m_max_date.get(Calendar.YEAR), m_max_date.get(Calendar.MONTH), m_max_date.get(Calendar.DATE));
        }
    }

    // 最小日付を設定するメソッド
    public void setMinDate(Calendar date) {
        // The bound is cloned, so later changes to the caller's Calendar do not move it; a null
        // argument throws NullPointerException at clone().
        m_min_date = (Calendar)date.clone();
    }

    // 最大日付を設定するメソッド
    public void setMaxDate(Calendar date) {
        m_max_date = (Calendar)date.clone();
    }

    // OKクリック時のリスナーを設定
    public void setOnOkClickListener(View.OnClickListener listener) {
        // Stored only. onShow attaches it, so it must be set before show() to take effect on that
        // showing.
        m_ok_click_listener = listener;
    }

    // Cancelクリック時のリスナーを設定
    public void setOnCancelClickListener(View.OnClickListener listener) {
        // Like the OK listener, this only reaches the button when the dialog is next shown.
        m_cancel_click_listener = listener;
    }

    // 変更済みでキャンセルした場合に呼び出されるリスナーの設定
    public void setShowCancelCheckListener(CancelCheckDlgFragment.ShowCancelCheckListener listener) {
        // cancel() consults this listener only when the modified flag is set; with no listener, a
        // modified dialog simply cancels.
        m_cancel_listener = listener;
    }

    // クリック済みか否かを返すメソッド
    public boolean isClicked() {
        // Test-and-set: the first call returns false and marks the flag, and every later call
        // returns true, so a caller can run its OK handling once.
        if (m_is_clicked) {
            // すでに終了クリック済みの場合はtrue
            return true;
        } else {
            // はじめての終了クリックの場合は
            // クリック済みフラグをtrueにしてfalseを返す
            m_is_clicked = true;
            return false;
        }
    }

    // 子Dialogを閉じる場合に呼び出されるメソッドで表示済みフラグを落とすのみ
    public void closeChildDialog() {
        // 表示済みフラグを落とす
        m_is_dlg_opening = false;
    }

    //----------------------------------
    // 以下ユーティリティメソッド
    //----------------------------------
    // 年月日をCalendar形式で比較するメソッド
    // 第1引数の日付が小さい場合は負の数値が返る
    private int compareDate(Calendar lhs, Calendar rhs){
        // Fields are compared from most to least significant, and the difference of the first
        // unequal field is returned; only its sign is meaningful. For example, with equal years,
        // months 3 and 5 give -2.
        if (lhs.get(Calendar.YEAR) != rhs.get(Calendar.YEAR)) {
            // 年の比較
            return lhs.get(Calendar.YEAR) - rhs.get(Calendar.YEAR);
        } else if (lhs.get(Calendar.MONTH) != rhs.get(Calendar.MONTH)) {
            // 月の比較
            return lhs.get(Calendar.MONTH) - rhs.get(Calendar.MONTH);
        } else {
            // 日の比較
            return lhs.get(Calendar.DATE) - rhs.get(Calendar.DATE);
        }
    }

    //----------------------------------
    // 以下はイベントリスナー実装
    //----------------------------------
    // Show時のリスナー
    private class OnShowExtendDatePickerDialogListener implements OnShowListener {

        /**
         * The listener is only installed by this class's constructor, so the cast below always
         * sees this dialog.
         */
        @Override
        public void onShow(DialogInterface dlg) {
            // リスナーを設定
            ExtendDatePickerDialog edpd = (ExtendDatePickerDialog)dlg;
            // Replacing a button's click listener replaces the handling that button had before, so
            // the caller's listener becomes responsible for what OK does.
            if (m_ok_click_listener != null) {
                edpd.getButton(DatePickerDialog.BUTTON_POSITIVE).setOnClickListener(m_ok_click_listener);
            }
            // A null Cancel listener leaves the button's existing behaviour in place.
            if (m_cancel_click_listener != null) {
                edpd.getButton(DatePickerDialog.BUTTON_NEGATIVE).setOnClickListener(m_cancel_click_listener);
            }
        }
    }
}

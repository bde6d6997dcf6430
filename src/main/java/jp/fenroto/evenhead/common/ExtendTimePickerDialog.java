/*
 * Extends the platform time picker dialog with a confirmation step before cancelling edited input,
 * and custom OK/Cancel button handlers. onTimeChanged sets a modified flag. cancel() then either
 * closes the dialog or, when a confirmation listener is set, shows the confirmation once, raising
 * a flag that only closeChildDialog lowers. isClicked tests and sets a clicked flag. The button
 * listeners are stored by setters and attached when the dialog is shown. All three flags are saved
 * into and restored from the dialog's instance state.
 */
package jp.fenroto.evenhead.common;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

// TimePickerDialogにいろいろな機能を追加したカスタマイズDialog
public class ExtendTimePickerDialog extends TimePickerDialog {
    /**
     * These keys share the bundle filled by the parent's onSaveInstanceState, so they must stay
     * distinct from the parent's own keys.
     */
    private static final String KEY_IS_CLICKED         = "is clicked";         // OKボタンクリック済みフラグ保存用キー
    private static final String KEY_IS_DLG_OPENING     = "is dialog opening";  // 子Dialog表示中フラグ保存用キー
    private static final String KEY_IS_MODIFY           = "is modify";          // 変更済みフラグ保存用キー

    /**
     * Stored only. onShow attaches it, so it must be set before show() to take effect.
     */
    private View.OnClickListener m_ok_click_listener     = null; // OKボタンに設定するクリックリスナー
    private View.OnClickListener m_cancel_click_listener = null; // Cancelボタンに設定するクリックリスナー

    /**
     * One-shot marker consumed by isClicked; only a restore of saved state sets it otherwise.
     */
    private boolean m_is_clicked   = false;  // OKボタンクリック済みフラグ
    /**
     * Raised in cancel() and cleared only by closeChildDialog; while raised, further cancels
     * return without doing anything.
     */
    private boolean m_is_dlg_opening = false;// 子Dialog表示中フラグ
    /**
     * Set on any time change and never cleared in this class.
     */
    private boolean m_is_modify     = false; // 変更済みフラグ

    /**
     * Used by cancel() only when the modified flag is set; with no listener, a modified dialog
     * cancels directly.
     */
    private CancelCheckDlgFragment.ShowCancelCheckListener m_cancel_listener = null; // 変更済みの場合に確認用を表示するための実装が書かれたリスナー

    // コンストラクタ
    public ExtendTimePickerDialog(Context context,
                                  OnTimeSetListener callBack,
                                  int hourOfDay,
                                  int minute,
                                  boolean is24HourView) {
        // A later external setOnShowListener call would replace the listener set here, and the
        // button listeners would then never be attached.
        super(context, callBack, hourOfDay, minute, is24HourView);

        // Show時のリスナーを設定
        this.setOnShowListener(new ExtendTimePickerDialog.OnShowExtendTimePickerDialogListener());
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

        // Keys missing on restore read back as false, the fields' initial values.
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

    // 時刻の変更があった場合
    @Override
    public void onTimeChanged(TimePicker view, int hour, int minute) {
        // 変更があったのでフラグをtrue
        m_is_modify = true;

        // The flag is set before super runs, so any change the picker reports counts as a
        // modification.
        super.onTimeChanged(view, hour, minute);
    }

    // OKクリック時のリスナーを設定
    public void setOnOkClickListener(View.OnClickListener listener) {
        m_ok_click_listener = listener;
    }

    // Cancelクリック時のリスナーを設定
    public void setOnCancelClickListener(View.OnClickListener listener) {
        m_cancel_click_listener = listener;
    }

    // 変更済みでキャンセルした場合に呼び出されるリスナーの設定
    public void setShowCancelCheckListener(CancelCheckDlgFragment.ShowCancelCheckListener listener) {
        m_cancel_listener = listener;
    }

    // クリック済みか否かを返すメソッド
    public boolean isClicked() {
        // Test-and-set: the first call returns false and marks the flag, and every later call
        // returns true.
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
    // 以下はイベントリスナー実装
    //----------------------------------
    // Show時のリスナー
    private class OnShowExtendTimePickerDialogListener implements OnShowListener {
        /**
         * The cast holds because only this dialog's constructor installs this listener.
         */
        @Override
        public void onShow(DialogInterface dlg) {
            // リスナーを設定
            ExtendTimePickerDialog etpd = (ExtendTimePickerDialog)dlg;

            // Setting a button's click listener replaces the handling it had, so the caller's
            // listener then decides what OK does.
            if (m_ok_click_listener != null) {
                etpd.getButton(TimePickerDialog.BUTTON_POSITIVE).setOnClickListener(m_ok_click_listener);
            }

            // A null Cancel listener leaves the button's existing behaviour unchanged.
            if (m_cancel_click_listener != null) {
                etpd.getButton(TimePickerDialog.BUTTON_NEGATIVE).setOnClickListener(m_cancel_click_listener);
            }
        }
    }
}

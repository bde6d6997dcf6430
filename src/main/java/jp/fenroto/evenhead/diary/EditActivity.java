/*
 * Screen for editing one diary entry's date and text. It receives a list position, a date, the
 * text and a flag from the starting intent. OK returns RESULT_OK with the position, date and text;
 * every other way out leaves RESULT_CANCELED. Three flags (modify, clicked and dialog-opening)
 * block repeated actions and are saved and restored across recreation. The nested
 * SetDateDlgFragment lets the user pick a date, writes it back through setDate, and clears the
 * activity's dialog flag on each of its closing paths.
 */
package jp.fenroto.evenhead.diary;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.fenroto.evenhead.common.CancelCheckDlgFragment;
import jp.fenroto.evenhead.common.DeprecationClass;
import jp.fenroto.evenhead.common.ExtendDatePickerDialog;

/**
 * 日記編集アクティビティ
 */
public class EditActivity extends FragmentActivity implements CancelCheckDlgFragment.CloseCancelDialog {
    /**
     * インスタンス状態保存キー
     */
    private static final String KEY_DATE = "date";
    /**
     * Only KEY_DATE is read in onCreate, where the date is needed to label the button. The three
     * flags are read in onRestoreInstanceState, which runs after onCreate.
     */
    private static final String KEY_IS_MODIFY = "is modify";
    private static final String KEY_IS_CLICKED = "is clicked";
    private static final String KEY_IS_DLG_OPENING = "is dialog opening";
    // 選択ポジション
    private int m_sel_pos;
    // 日記の日付
    private Calendar m_date;
    // 編集フラグ
    private boolean m_is_modify = false;
    // ボタンクリック済み
    private boolean m_is_clicked = false;
    // ダイアログ表示中フラグ
    private boolean m_is_dlg_opening = false;
    // 日記の日付ボタン
    private Button m_btn_date;
    // 日記内容編集テキスト
    private EditText m_edit_text;

    /**
     * オーバーライド
     * クリエイト
     *
     * @param savedInstanceState 保存されたインスタンス
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit);
        m_btn_date = (Button) findViewById(R.id.btn_edit_date);
        m_edit_text = (EditText) findViewById(R.id.edit_edit_text);
        final Button btnOk = (Button) findViewById(R.id.btn_edit_ok);
        final Button btnCancel = (Button) findViewById(R.id.btn_edit_cancel);

        final Intent intent = getIntent();
        // 選択ポジションを取得する
        m_sel_pos = intent.getIntExtra(getString(R.string.IntentExtraSelPos), 0);

        // On first creation the text is set at this point, before the text watcher is added
        // further down, so the initial text does not mark the entry as modified. On recreation the
        // field is not refilled from the intent.
        if (savedInstanceState == null) {
            // 日付を取得する
            m_date = (Calendar) DeprecationClass.getSerializable(intent, getString(R.string.IntentExtraDate));
            // 日付ボタン初期値
            String btnTxt = m_date.get(Calendar.YEAR) + "年" + (m_date.get(Calendar.MONTH) + 1) + "月"
                    + m_date.get(Calendar.DATE) + "日";
            m_btn_date.setText(btnTxt);
            // 日記を取得する
            String txt = intent.getStringExtra(getString(R.string.IntentExtraData));
            m_edit_text.setText(txt);
            // 新規フラグを取得する
            m_is_modify = intent.getBooleanExtra(getString(R.string.IntentExtraNew), false);
        } else {
            // On recreation the date comes from the saved state, so a date picked before
            // recreation is kept rather than the intent's date.
            m_date = (Calendar)DeprecationClass.getSerializable(savedInstanceState, KEY_DATE);
        // 日付ボタン初期値
            String btnTxt = m_date.get(Calendar.YEAR) + "年" + (m_date.get(Calendar.MONTH) + 1) + "月"
                    + m_date.get(Calendar.DATE) + "日";
            m_btn_date.setText(btnTxt);
        }
        // 日付ボタン押下
        m_btn_date.setOnClickListener(new OnBtnDate());
        // 編集テキストへの入力
        m_edit_text.addTextChangedListener(new OnEditText());
        // OKボタン押下
        btnOk.setOnClickListener(new OnOk());
        // キャンセルボタン押下
        btnCancel.setOnClickListener(new OnCancel());

        // ダイアログ結果
        setResult(RESULT_CANCELED, null);
    }
    /**
     * オーバーライド
     * バックボタン押下
     */
    @Override
    public void onBackPressed() {
        // 修正フラグ確認
        if (m_is_modify) {
            // While a dialog is showing, back does nothing. The flag is cleared by the
            // confirmation callbacks below or by the date dialog's closing paths.
            if (m_is_dlg_opening) {
                return;
            }
            m_is_dlg_opening = true;
            CancelCheckDlgFragment.show(getSupportFragmentManager());
        } else {
            // With no changes, back closes at once without asking.
            finish();
        }
    }
    /**
     * オーバーライド
     * インスタンスの状態を保存する
     *
     * @param savedInstanceState 保存されたインスタンス
     */
    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        // コールバック保護
        super.onSaveInstanceState(savedInstanceState);
        // インスタンスの状態を保存する
        savedInstanceState.putSerializable(KEY_DATE, m_date);
        // The date is saved as a Serializable Calendar and read back in onCreate; the flags are
        // saved for onRestoreInstanceState.
        savedInstanceState.putBoolean(KEY_IS_MODIFY, m_is_modify);
        savedInstanceState.putBoolean(KEY_IS_CLICKED, m_is_clicked);
        savedInstanceState.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
    }
    /**
     * オーバーライド
     * インスタンスの状態を復帰する
     * (onCreate()から後に呼び出される)
     *
     * @param savedInstanceState 保存されたインスタンス
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // コールバック保護
        super.onRestoreInstanceState(savedInstanceState);
        // インスタンスの状態を復帰する
        m_is_modify = savedInstanceState.getBoolean(KEY_IS_MODIFY);
        // These are read after super, which restores the views and may trigger the text watcher.
        // Reading the flags afterwards means the saved values overwrite anything the watcher set.
        m_is_clicked = savedInstanceState.getBoolean(KEY_IS_CLICKED);
        m_is_dlg_opening = savedInstanceState.getBoolean(KEY_IS_DLG_OPENING);
    }
    /**
     * 確認ダイアログの「取消」ボタンが押されたときの処理
     */
    @Override
    public void cancelCancelDialog() {
        // Dismissing the confirmation only re-allows dialogs; the edit stays open.
        m_is_dlg_opening = false;
    }
    /**
     * 確認ダイアログの「適用」ボタンが押されたときの処理
     */
    @Override
    public void applyCancelDialog() {
        m_is_dlg_opening = false;
        // Confirming the discard closes the screen, and the canceled result set in onCreate is
        // what the caller gets.
        finish();
    }
    /**
     * 日付を設定する
     *
     * @param year 年
     * @param month 月
     * @param day 日
     */
    private void setDate(int year, int month, int day) {
        // 日付データ
        m_date = new GregorianCalendar(year, month, day);
        // 日付ボタン
        String btnTxt = year + "年" + (month + 1) + "月" + day + "日";
        // The label adds 1 to the picker's zero-based month, so month 11, day 31 shows as 12月31日.
        // m_date above is built with the time of day at midnight, and setting a date marks the
        // entry as modified.
        m_btn_date.setText(btnTxt);
        // 修正フラグ
        m_is_modify = true;
    }
    /* ********************************************** */
    /*          メンバクラス                          */
    /* ********************************************** */
    /**
     * 日記の日付ボタンが押されたときの処理
     */
    private class OnBtnDate implements View.OnClickListener {
        /**
         * オーバーライド クリック
         *
         * @param v 未使用
         */
        @Override
        public void onClick(final View v) {
            // This guard stops a second date dialog from opening. Every closing path of
            // SetDateDlgFragment, and its onCancel, clears the flag again.
            if (m_is_dlg_opening) {
                return;
            }
            m_is_dlg_opening = true;
            // The activity's current Calendar goes into the dialog's arguments.
            SetDateDlgFragment.show(getSupportFragmentManager(), m_date);
        }
    }
    /**
     * 日記内容テキストへの入力があった時の処理
     */
    private class OnEditText implements TextWatcher {
        /**
         * オーバーライド アフターテキストチェンジ
         *
         * @param s エディタブル
         */
        @Override
        public void afterTextChanged(Editable s) {
            // Any change to the text, including one that restores the same content, marks the
            // entry as modified.
            m_is_modify = true;
        }
        /**
         * オーバーライド テキストチェンジド前
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        /**
         * オーバーライド テキスト・チェンジド
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
    /**
     * OKボタンが押されたときの処理
     */
    private class OnOk implements View.OnClickListener {
        /**
         * オーバーライド クリック
         *
         * @param v 未使用
         */
        @Override
        public void onClick(final View v) {
            // m_is_clicked is shared by OK and Cancel, so only the first of them acts. It is never
            // reset in this activity, and it is saved across recreation.
            if (m_is_clicked) {
                return;
            }
            m_is_clicked = true;
            // データをセットする
            final Intent data = new Intent();
            data.putExtra(getString(R.string.IntentExtraSelPos), m_sel_pos);
            // The date is sent as a Serializable Calendar, under the same extra keys the intent
            // was read with.
            data.putExtra(getString(R.string.IntentExtraDate), m_date);
            data.putExtra(getString(R.string.IntentExtraData), m_edit_text.getText().toString());
            setResult(RESULT_OK, data);
            finish();
        }
    }
    /**
     * キャンセルボタンが押されたときの処理
     */
    private class OnCancel implements View.OnClickListener {
        /**
         * オーバーライド クリック
         *
         * @param v 未使用
         */
        @Override
        public void onClick(final View v) {
            if (m_is_clicked) {
                return;
            }
            // Cancel closes without a confirmation even when the entry is modified, and the result
            // stays canceled.
            m_is_clicked = true;
            finish();
        }
    }
    /**
     * 日付設定ダイアログフラグメントクラス
     */
    public static class SetDateDlgFragment extends DialogFragment implements CancelCheckDlgFragment.CloseCancelDialog {
        /**
         * インスタンス状態保存キー
         */
        private static final String KEY_DATE = "date";
        /**
         * オーバーライド
         * ダイアログ生成
         *
         * @param savedInstanceState 保存されたインスタンス
         * @return ダイアログインスタンス
         */
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // The date comes from the arguments that show() sets. If it is missing, the picker
            // opens on the current date.
            final Calendar date = (Calendar) DeprecationClass.getSerializable(getArguments(), KEY_DATE);
            final Calendar pickerDate;
            if (date == null) {
                pickerDate = Calendar.getInstance();
            } else {
                pickerDate = date;
            }
            // Year, zero-based month and day are passed straight from the Calendar, so the picker
            // starts on the date the button shows.
            final ExtendDatePickerDialog dialog = new ExtendDatePickerDialog(getActivity(), new OnSetDate(),
                    pickerDate.get(Calendar.YEAR), pickerDate.get(Calendar.MONTH), pickerDate.get(Calendar.DATE));
            // Besides these three listeners, a touch outside the dialog reaches onCancel, which
            // also clears the activity's dialog flag.
            dialog.setShowCancelCheckListener(new ShowCancelCheckForSetDateDlgListener());
            dialog.setOnOkClickListener(new OnOkClickListener());
            dialog.setOnCancelClickListener(new OnCancelClickListener());

            return dialog;
        }
        /**
         * cancel() メソッドをオーバライドする
         * (スクリーン画面以外のタッチでダイアログが閉じられたとき)
         */
        @Override
        public void onCancel(final DialogInterface dialogInterface) {
            // ダイアログ表示中フラグを設定する
            ((EditActivity)getActivity()).m_is_dlg_opening = false;
            // コールバック保護
            super.onCancel(dialogInterface);
        }
        /**
         * 確認ダイアログの「取消」ボタンが押されたときの処理
         */
        @Override
        public void cancelCancelDialog() {
            ((ExtendDatePickerDialog)getDialog()).closeChildDialog();
        }
        /**
         * 確認ダイアログの「適用」ボタンが押されたときの処理
         */
        @Override
        public void applyCancelDialog() {
            // ダイアログを閉じる
            ((ExtendDatePickerDialog)getDialog()).closeChildDialog();
            // ダイアログ終了
            getDialog().dismiss();
            // ダイアログ表示中フラグを設定する
            ((EditActivity)getActivity()).m_is_dlg_opening = false;
        }
        /**
         * ダイヤログを生成して表示する
         *
         * @param manager フラグメントマネージャ
         * @param date 表示する日の日付
         */
        private static void show(final FragmentManager manager, final Calendar date) {
            // The date is placed in the arguments rather than a field, so onCreateDialog finds it
            // again when the fragment is recreated. The tag is the class's simple name.
            final SetDateDlgFragment dialog = new SetDateDlgFragment();
            final Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_DATE, date);
            dialog.setArguments(bundle);
            dialog.show(manager, SetDateDlgFragment.class.getSimpleName());
        }
        /* ********************************************** /
        /          メンバクラス                         /
        / ********************************************** */
        /**
         * 日付が設定されたときの処理
         */
        private class OnSetDate implements DatePickerDialog.OnDateSetListener {
            /**
             * オーバーライド
             * 日付セット
             *
             * @param view 未使用
             * @param year 年
             * @param month 月
             * @param day 日
             */
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                ((EditActivity)getActivity()).setDate(year, month, day);
            }
        }
        /**
         * キャンセルチェックダイアログ表示リスナークラス
         */
        private class ShowCancelCheckForSetDateDlgListener implements CancelCheckDlgFragment.ShowCancelCheckListener {
            /**
             * キャンセルチェックダイアログを表示する
             */
            @Override
            public void show() {
                // The confirmation is shown through this fragment's child manager, nested under
                // the date dialog rather than the activity's manager.
                final FragmentManager manager = getChildFragmentManager();
                CancelCheckDlgFragment.show(manager);
            }
        }
        /**
         * ダイアログ・コントロールOKボタンクリックについての処理
         */
        private class OnOkClickListener implements View.OnClickListener {
            /**
             * クリックされたら呼び出される
             *
             * @param v ビュー
             */
            @Override
            public void onClick(final View v) {
                // ダイアログ取得
                final ExtendDatePickerDialog dialog = (ExtendDatePickerDialog)getDialog();
                // クリック済み
                if (dialog.isClicked()) {
                    // If the dialog reports a click was already handled, a second tap does
                    // nothing. Otherwise the dialog is given BUTTON_POSITIVE, dismissed, and the
                    // activity's dialog flag is cleared, in that order.
                    return;
                }
                // 処理終了
                dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                // ダイアログ終了
                dialog.dismiss();
                // ダイアログ表示中フラグを設定する
                ((EditActivity)getActivity()).m_is_dlg_opening = false;
            }
        }
        /**
         * ダイアログ・コントロールCancelボタンクリックについての処理
         */
        private class OnCancelClickListener implements View.OnClickListener {
            /**
             * クリックされたら呼び出される
             *
             * @param v ビュー
             */
            @Override
            public void onClick(final View v) {
                // ダイアログ取得
                final ExtendDatePickerDialog dialog = (ExtendDatePickerDialog)getDialog();
                // クリック済み
                if (dialog.isClicked()) {
                    // The same guard applies here. Cancel dismisses without giving the dialog a
                    // button, so setDate is not reached and the activity keeps its date and modify
                    // flag.
                    return;
                }
                // ダイアログ終了
                dialog.dismiss();
                // ダイアログ表示中フラグを設定する
                ((EditActivity)getActivity()).m_is_dlg_opening = false;
            }
        }
    }
}

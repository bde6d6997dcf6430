/*
 * Replaces the spinner's own popup with an AlertDialog whose single-choice list wraps the
 * spinner's adapter, and keeps the open dialog in m_dlg. An optional ClickCheckListener is told
 * when a dialog opens and closes, and can veto a click while it reports one open. m_dlg is reset
 * to null when an item is picked, the dialog is cancelled, closeDialog runs, or the view leaves
 * its window. The host calls saveManagedDialogs when saving state and passes that bundle to
 * restoreManagedDialogs later, which restores the selection and, if a dialog was open, reopens it
 * at the saved scroll position.
 */
package jp.fenroto.evenhead.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

//  選択肢をAlertDialogで表示し，その表示状態を管理するCustomSpinner
public class ExtendSpinner extends AppCompatSpinner {
    /**
     * These keys exist only in the bundle built by saveManagedDialogs, separate from the view's
     * own saved state.
     */
    private static final String KEY_SHOWING         = "is showing";         // Dialog表示用フラグ保存用キー
    private static final String KEY_LV_POSITION     = "list view position"; // リストビューのポジション保存用キー
    private static final String KEY_LV_Y            = "list view Y";        // リストビューのY座標保存用キー
    private static final String KEY_LV_SELECTION    = "list view selection";// 選択中項目数保持用キー

    //----------------------------
    // Members
    //----------------------------
    private ClickCheckListener  m_click_listener = null; // リスナー　主にDialog表示中判定に利用
    /**
     * Null whenever no dialog from this spinner is known to be showing.
     */
    private AlertDialog         m_dlg;                    // 表示中のDialog
    /**
     * This position and the offset below are the last scroll values restored; saveManagedDialogs
     * falls back to them when the list has no rows laid out.
     */
    private int m_lv_position = 0;                       // リストビューの選択中項目
    private int m_lv_y        = 0;                       // リストビューのY座標

    //----------------------------
    // コンストラクタ
    //----------------------------
    // コンストラクタでAttributeなどの値を初期化する
    public ExtendSpinner(Context context) {
        this(context, null);
    }

    // コンストラクタでAttributeなどの値を初期化する
    public ExtendSpinner(Context context, AttributeSet attrs) {
        // The spinner style attribute gives this view the same default styling as a plain spinner.
        this(context, attrs, android.R.attr.spinnerStyle);
    }

    // コンストラクタでAttributeなどの値を初期化する
    public ExtendSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //----------------------------
    // オーバーライド
    //----------------------------
    // 外された場合 Dialogを閉じる
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (m_dlg != null && m_dlg.isShowing()) {
            // Dismissing here prevents the dialog from outliving the window the spinner was
            // attached to.
            m_dlg.dismiss();
            m_dlg = null;
        }
    }

    // クリック時に呼ばれるメソッド オーバーライドで処理を修正
    @Override
    public boolean performClick() {
        // リスナーが実装されている場合Dialog表示中かを判断して処理を分岐
        if (m_click_listener != null) {
            // Dialogが表示中であれば中止　そうでなければDialog表示開始通知
            if (m_click_listener.isDialogOpening()) {
                // True is returned so the click counts as handled while no new dialog is opened.
                return true;
            } else {
                // The listener is told about opening before the dialog shows; its closeDialog is
                // called later from an item pick, a cancel, or closeDialog.
                m_click_listener.openDialog();
            }
        }

        // アクセシビリティイベントを送信
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);

        // Dialog表示
        showDialog(getSelectedItemPosition());
        // Reached with or without a listener, so a spinner with no listener opens a new dialog on
        // every click.
        return true;
    }

    //----------------------------
    // public
    //----------------------------
    // リスナーをセットするメソッド
    public void setClickCheckListener(ClickCheckListener listener) {
        m_click_listener = listener;
    }

    // Dialogを作成して表示するメソッド
    private void showDialog(int nSelected) {
        // AlertDialog作成
        ExtendDropDownAdapter adapter = new ExtendDropDownAdapter(getAdapter());
        // The dialog is built from the view's context each time, so each click creates a new
        // AlertDialog.
        AlertDialog.Builder   builder = new AlertDialog.Builder(getContext());

        // タイトルが指定されていれば表示
        CharSequence prompt = getPrompt();
        if (prompt != null) {
            // Without a prompt the dialog has no title.
            builder.setTitle(prompt);
        }

        // ダイアログ設定
        builder.setSingleChoiceItems(adapter, nSelected, new OnExtendSpinnerItemSelect());
        // nSelected marks the current item as checked. The cancel listener covers dismissal by
        // back press or an outside touch, where no item is picked.
        builder.setOnCancelListener(new OnCancelDialogListener());

        // 表示したAlertDialogを保持しておく
        // リストビューの位置情報保存する際に使用
        m_dlg = builder.show();
    }

    // マネージダイアログを保持するメソッド（外からはこれだけ呼び出す）
    // 戻り値は自分では使わない 呼び出し側で情報保持してもらう
    public Bundle saveManagedDialogs() {
        // 保持するBundle
        Bundle bundle      = new Bundle();

        // 選択中のアイテムを保持
        bundle.putInt(KEY_LV_SELECTION, getSelectedItemPosition());

        // Dialogが表示されているかを判断
        if (m_dlg != null && m_dlg.isShowing()) {

            // 表示されている場合
            // 表示中フラグをtrueにして
            bundle.putBoolean(KEY_SHOWING, true);

            // リストビューを取得
            ListView lv = m_dlg.getListView();

            // A shown list with no child views has nothing to measure, so the cached values from
            // the last restore are saved instead.
            if (lv.getChildAt(0) == null) {
                // すでにリストビューがクローズ状態になっていて
                // ポジション取得ができない場合は直前のポジションを設定
                bundle.putInt(KEY_LV_POSITION, m_lv_position);
                bundle.putInt(KEY_LV_Y,        m_lv_y       );

            } else {
                // 現在のポジションを保持
                bundle.putInt(KEY_LV_POSITION, lv.getFirstVisiblePosition());
                // The first visible row's top is its pixel offset from the list's top, and is
                // negative when that row is partly scrolled out. Together with the position, it is
                // the pair setSelectionFromTop takes on restore.
                bundle.putInt(KEY_LV_Y,        lv.getChildAt(0).getTop()    );
            }

        } else {

            // 表示中フラグをfalseで設定
            bundle.putBoolean(KEY_SHOWING, false);
        }

        // 保持してほしい情報を返却
        return bundle;
    }

    // マネージダイアログ情報を復元するメソッド
    public void restoreManagedDialogs(Bundle savedInstanceState) {
        // A bundle without this key yields 0, which selects the first item.
        int nSelection = savedInstanceState.getInt(KEY_LV_SELECTION);
        // 選択されていたアイテムを復帰
        this.setSelection(nSelection);

        // Dialog表示中かを判断
        if (savedInstanceState.getBoolean(KEY_SHOWING, false)) {

            // Dialog表示する
            showDialog(nSelection);

            // 表示したDialogのリストビューを取得
            ListView lv = m_dlg.getListView();

            // リストビューのポジションを復帰
            m_lv_position = savedInstanceState.getInt(KEY_LV_POSITION);
            // The restored values are also cached so that a save made before the new list lays out
            // can still return them.
            m_lv_y        = savedInstanceState.getInt(KEY_LV_Y);
            // Applied right after show(), this scrolls the new dialog's list back to the same
            // first row and offset.
            lv.setSelectionFromTop(m_lv_position, m_lv_y);
        }
    }

    // ダイアログを終了するメソッド外からはこっちを呼び出す
    public void closeDialog() {
        // m_dlg にDialogインスタンス保持されているかを確認
        if (m_dlg != null && m_dlg.isShowing()) {
            // リスナーが実装されている場合は通知
            if (m_click_listener != null) {
                // The listener is notified only when a dialog was actually showing; otherwise this
                // method does nothing.
                m_click_listener.closeDialog();
            }
            // Dialogを閉じる
            m_dlg.dismiss();
            // Clearing the reference lets a later save record the dialog as not showing.
            m_dlg = null;
        }
    }

    //----------------------------
    // 内部インターフェース
    //----------------------------
    // クリックイベント処理するためのリスナーインターフェース
    public interface ClickCheckListener {
        /**
         * Called when a click opens a dialog.
         */
        void openDialog();          // Dialog表示開始を通知
        /**
         * Called after an item pick, a cancel, or closeDialog.
         */
        void closeDialog();         // Dialog表示終了を通知
        /**
         * Returning true makes performClick skip opening a dialog.
         */
        boolean isDialogOpening();  // Dialog表示中を取得
    }

    //----------------------------
    // 内部クラス
    //----------------------------
    // AlertDialog用のAdapter
    private static class ExtendDropDownAdapter implements ListAdapter, SpinnerAdapter {
        /**
         * Null when the spinner has no adapter; every method below then reports an empty,
         * all-enabled list.
         */
        private final SpinnerAdapter mAdapter;
        /**
         * Set only when the wrapped adapter is also a ListAdapter; otherwise every item counts as
         * enabled.
         */
        private ListAdapter          mListAdapter;

        private ExtendDropDownAdapter(SpinnerAdapter adapter) {
            mAdapter = adapter;
            if (adapter instanceof ListAdapter) {
                mListAdapter = (ListAdapter) adapter;
            }
        }

        public int getCount() {
            return mAdapter == null ? 0 : mAdapter.getCount();
        }

        public Object getItem(int position) {
            return mAdapter == null ? null : mAdapter.getItem(position);
        }

        public long getItemId(int position) {
            // -1 is the id reported when there is no adapter.
            return mAdapter == null ? -1 : mAdapter.getItemId(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // List rows use the wrapped adapter's drop-down views, so the dialog rows look like
            // the spinner's drop-down rows.
            return getDropDownView(position, convertView, parent);
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public int getViewTypeCount() {
            // With a single view type, the list may pass a recycled row from any position to
            // getDropDownView.
            return 1;
        }

        public boolean hasStableIds() {
            return mAdapter != null && mAdapter.hasStableIds();
        }

        public void registerDataSetObserver(DataSetObserver observer) {
            if (mAdapter != null) mAdapter.registerDataSetObserver(observer);
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (mAdapter != null) mAdapter.unregisterDataSetObserver(observer);
        }

        public boolean areAllItemsEnabled() {
            final ListAdapter adapter = mListAdapter;
            return adapter == null || adapter.areAllItemsEnabled();
        }

        public boolean isEnabled(int position) {
            final ListAdapter adapter = mListAdapter;
            return adapter == null || adapter.isEnabled(position);
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return mAdapter == null ? null : mAdapter.getDropDownView(position, convertView, parent);
        }

        public boolean isEmpty() {
            return getCount() == 0;
        }
    }

    // Dialog表示時のリスナー
    private class OnExtendSpinnerItemSelect implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dlg, int which) {
            // 選択項目を変更する
            setSelection(which);

            // リスナーが実装されていれば　Dialog終了通知
            if (m_click_listener != null) {
                m_click_listener.closeDialog();
            }

            // dialog終了して参照破棄
            dlg.dismiss();
            // Dismissing here, rather than through a cancel, means OnCancelDialogListener does not
            // run for a picked item.
            m_dlg = null;
        }
    }

    // キャンセル時リスナー
    private class OnCancelDialogListener implements DialogInterface.OnCancelListener {
        // キャンセルされたら終了通知をして参照破棄
        // そのまま終了させる
        @Override
        public void onCancel(DialogInterface dialog) {
            // リスナーが実装されていれば　Dialog終了通知
            if (m_click_listener != null) {
                m_click_listener.closeDialog();
            }

            // 参照破棄
            m_dlg = null;
        }
    }
}

/*
 * Dialog that asks for a new folder name, with the OK action supplied by the caller through
 * setOnOkClickListener and OK enabled only while the field is non-empty. Editing marks the dialog
 * modified. Cancelling while modified, with a cancel-check listener set, shows the confirmation
 * through that listener instead of closing. m_is_dlg_opening blocks a second confirmation until
 * closeChildDialog is called. The three flags are kept in the saved instance state.
 */
package jp.fenroto.evenhead.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

/**
 * 新フォルダ名設定ダイアログです。
 *
 */
public class NewFolderNameDlg extends Dialog {
	private static final String KEY_IS_CLICKED = "is clicked";
	private static final String KEY_IS_DLG_OPENING = "is dialog opening";
	private static final String KEY_IS_MODIFY = "is modify";
	
	/** 設定名フィールド */
	private final ExtendEditText m_edit_name;
	/** OKボタン */
	private final Button m_btn_ok;
	/** ダブルクリック判定 */
	private boolean m_is_clicked = false;
	/** ダイアログを開いたかどうかの判定用変数 */
	private boolean m_is_dlg_opening = false;
	/** 編集状態かどうか判定する */
	private boolean m_is_modify = false;
	
	/** キャンセルチェック・ダイアログの表示イベント */
	private CancelCheckDlgFragment.ShowCancelCheckListener m_cancel_listener = null;
	
	/**
	 * コンストラクタです。
	 */
	public NewFolderNameDlg(final Context context) {
		super(context);
		
		setContentView(R.layout.new_folder_name);
		setTitle("新フォルダ名");
		
		m_edit_name = (ExtendEditText) findViewById(R.id.edit_nfn_folder_name);
		m_btn_ok = (Button) findViewById(R.id.btn_nfn_ok);
		Button btn_cancel = (Button) findViewById(R.id.btn_nfn_cancel);
		// Stays disabled until afterTextChanged sees non-empty text.
		m_btn_ok.setEnabled(false);
		
		m_edit_name.addTextChangedListener(new OnEditFolderName());
		btn_cancel.setOnClickListener(new OnCancelClickListener());
		
		// 横サイズは画面いっぱいに
		Window window = getWindow();
		window.setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public void cancel() {
		// Asks for confirmation only when the name was edited and a listener is set; otherwise it
		// closes normally.
		if (m_is_modify && m_cancel_listener != null) {
			// A confirmation is already showing, so repeated back presses or cancels do nothing.
			if (m_is_dlg_opening) return;
			
			m_is_dlg_opening = true;
			m_cancel_listener.show();
		} else {
			super.cancel();
		}
	}
	@Override
	public Bundle onSaveInstanceState() {
		Bundle savedInstanceState = super.onSaveInstanceState();
		
		savedInstanceState.putBoolean(KEY_IS_CLICKED, m_is_clicked);
		savedInstanceState.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
		savedInstanceState.putBoolean(KEY_IS_MODIFY, m_is_modify);
		
		return savedInstanceState;
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		m_is_clicked = savedInstanceState.getBoolean(KEY_IS_CLICKED);
		m_is_dlg_opening = savedInstanceState.getBoolean(KEY_IS_DLG_OPENING);
		m_is_modify = savedInstanceState.getBoolean(KEY_IS_MODIFY);
	}
	
	/**
	 * OKボタンのクリックイベントを設定します。
	 * @param listener 設定するクリックイベント
	 */
	void setOnOkClickListener(View.OnClickListener listener) {
		m_btn_ok.setOnClickListener(listener);
	}
	/**
	 * キャンセルチェック・ダイアログの表示設定をします。
	 * @param listener 表示イベント
	 */
	void setShowCancelCheckListener(CancelCheckDlgFragment.ShowCancelCheckListener listener) {
		m_cancel_listener = listener;
	}
	
	/**
	 * ダイアログで入力したフォルダ名を取得します。
	 * @return フォルダ名
	 */
	String getName() {
		return m_edit_name.getText().toString();
	}
	
	/**
	 * ダブルクリックを判定します。<br>
	 * trueで既にクリックされてることを示します。
	 * @return 判定結果
	 */
	boolean isClicked() {
		// Test-and-set: the first call returns false and every later call returns true. Nothing in
		// this class clears the flag apart from state restore.
		if (m_is_clicked) {
			return true;
		}
		
		m_is_clicked = true;
		return false;
	}
	/**
	 * Called when the confirmation closes, so a later cancel can show it again.
	 */
	void closeChildDialog() {
		m_is_dlg_opening = false;
	}
	
	/** フォルダー名の編集イベント */
	private class OnEditFolderName implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		@Override
		public void afterTextChanged(Editable editable) {
			// Any change, even back to empty, counts as modified.
			m_is_modify = true;
			// フォルダー名が何も入力されていないかで OK ボタンの Enable 状態を切り替える
			m_btn_ok.setEnabled(! editable.toString().isEmpty());
		}
	}
	/** キャンセルボタンのクリックイベント */
	private class OnCancelClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// ダブルクリックを判定する
			if (m_is_clicked) {
				return;
			}
			m_is_clicked = true;
			
			// Clearing the flag makes cancel() close directly instead of asking for confirmation.
			m_is_modify = false;
			cancel();
		}
	}
}

/*
 * Shows one diary entry at a time from the DataMgr held by the application object, and lets the
 * user step between entries, add, edit or delete them, and open or save the diary file. Stepping
 * uses a two-page ViewFlipper: the target entry is written into the hidden page, which is then
 * animated in. The year, month and day spinners are rebuilt from the entry list so they match the
 * entry shown. Loads and saves run on worker threads that report under a StateOfProgress number; a
 * progress dialog fragment attaches a ProgressTask to that number in onResume, and a main-looper
 * handler or an error runnable finishes the work. The m_is_dlg_opening flag blocks most actions
 * while a dialog or child screen is open, and setResult hands the modify flags and scroll offsets
 * back to the caller.
 */
package jp.fenroto.evenhead.diary;

import static jp.fenroto.evenhead.common.DeprecationClass.getSerializable;
import static jp.fenroto.evenhead.common.DeprecationClass.getUri;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Calendar;

import jp.fenroto.evenhead.common.ExtendSpinner;
import jp.fenroto.evenhead.common.FileContract;
import jp.fenroto.evenhead.common.PauseOnResultHandler;
import jp.fenroto.evenhead.common.ProgressDlg;
import jp.fenroto.evenhead.common.ProgressTask;
import jp.fenroto.evenhead.common.SelFileDlg;
import jp.fenroto.evenhead.common.SelFileDlg.FMODE;
import jp.fenroto.evenhead.common.SelFileDlg.Filter;
import jp.fenroto.evenhead.common.SelFileDlg.FilterList;
import jp.fenroto.evenhead.common.StateOfProgress;
import jp.fenroto.evenhead.common.WholeScrollView;

/**
 * m_diary is the entry on screen; each handler that replaces it also calls display or rewrites the
 * shown page, so the spinners, the Back/Next buttons and the text stay in step with it.
 */
public class DetailActivity extends FragmentActivity {
	/*-----------------------------------------------------------------------------
	 * メンバ変数
	 *-----------------------------------------------------------------------------*/
	/** 年ドロップダウン */
	private ExtendSpinner m_cmb_year;
	/** 月ドロップダウン */
	private ExtendSpinner m_cmb_month;
	/** 日ドロップダウン */
	private ExtendSpinner m_cmb_day;
	/** 戻るボタン */
	private Button m_btn_back;
	/** 次へボタン */
	private Button m_btn_next;
	/** Viewフリッパー */
	private ViewFlipper m_vf;
	/** スクロールバー */
	private final ArrayList<WholeScrollView> m_sv = new ArrayList<>();
	/** 詳細日記の文章 */
	private final ArrayList<TextView> m_txt_detail = new ArrayList<>();
	/** 日記データ */
	private DiaryData m_diary;
	/** 日記のリスト */
	private ArrayList<Integer> m_diary_list;
	/** ジェスチャー解析 */
	private GestureDetector m_gesture;
	/** 年のリスト */
	private ArrayList<Integer> m_year_list;
	/** 月のリスト */
	private ArrayList<Integer> m_month_list;
	/** 新規のリクエストコード */
	private static final int REQUEST_ADD = 0;
	/** 修正のリクエストコード */
	private static final int REQUEST_EDIT = 1;
	/** 読込ファイルのリクエストコード */
	private static final int REQUEST_FILE_LOAD = 2;
	/** 保存後に何もしないリクエストコード */
	private static final int REQUEST_FILE_SAVE_THEN_NONE = 3;
	/** 保存後に新規のリクエストコード */
	private static final int REQUEST_FILE_SAVE_THEN_NEW = 4;
	/** 保存後に読込のリクエストコード */
	private static final int REQUEST_FILE_SAVE_THEN_OPEN = 5;
	/** 保存後に終了のリクエストコード */
	private static final int REQUEST_FILE_SAVE_THEN_FINISH = 6;
	/** 保存後の処理種別 */
	private enum SaveAfterMode {
		/** 何もしない */ NONE_AFTER_SAVE,
		/** 新規 */ NEW_AFTER_SAVE,
		/** 読込 */ OPEN_AFTER_SAVE,
		/** 終了 */ FINISH_AFTER_SAVE,
	}
	/** 保存ボタン */
	private Button m_btn_save;
	/** モード別Handler */
	private final ConcretePauseOnResultHandler m_on_result_handler = new ConcretePauseOnResultHandler();
	/** 修正されたか */
	private boolean m_is_modify = false;
	/** データを変更したか */
	private boolean m_is_chg_data = false;
	/** プログレス処理 */
	private ProgressTask m_progress_task = null;
	/** 日記のID */
	private static final String KEY_ID = "id";
	/** スクロール位置...X */
	private static final String KEY_SCROLL_X = "scroll-x";
	/** スクロール位置...Y */
	private static final String KEY_SCROLL_Y = "scroll-y";
	/** 修正されたか */
	private static final String KEY_MODIFY = "modify";
	/** データを変更したか */
	private static final String KEY_CHG_DATA = "change data";
	/** 年のポップアップ */
	private static final String KEY_CMB_YEAR_POPUP = "popup for combo year";
	/** 月のポップアップ */
	private static final String KEY_CMB_MONTH_POPUP = "popup for combo month";
	/** 日のポップアップ */
	private static final String KEY_CMB_DAY_POPUP = "popup for combo day";
	/** ダイアログが開いているか */
	private static final String KEY_IS_DLG_OPENING = "is dialog opening";
	/** ファイル名スクロール位置 */
	private static final String KEY_FNAME_SCROLL_X = "file name scroll-x";
	/** ツールバースクロール位置 */
	private static final String KEY_TBAR_SCROLL_X = "tbar-scroll-x";
	/** ダイアログが開いているか */
	private boolean m_is_dlg_opening = false;
	/** タイトル設定タスク */
	private SetTitleTask m_title_task = null;
	/** ファイル名スクロール開始 */
	private FNameScroll m_run_fname_scroll = null;
	/** ツールバースクロール開始 */
	private TBarScroll m_run_tbar_scroll = null;
	/** リストスクロール開始 */
	private ListScroll m_run_list_scroll = null;
	/** ファイル名表示 */
	private TextView m_txt_fname;
	/** ファイル名スクロールバー */
	private HorizontalScrollView m_sv_fname;
	/** ツールバー横スクロールバー */
	private HorizontalScrollView m_hsv_tbar;
	/** ツールバー縦スクロールバー */
	private ScrollView m_sv_tbar;

	/*-----------------------------------------------------------------------------
	 * イベント処理
	 *-----------------------------------------------------------------------------*/
	/**
	 * 生成イベント
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		setContentView(R.layout.detail);

		m_txt_fname = findViewById(R.id.txt_dtl_fname);
		// Portrait has a horizontal toolbar scroller and landscape a vertical one; exactly one of
		// m_hsv_tbar and m_sv_tbar is set, and setResult, onDestroy, onSaveInstanceState and
		// TBarScroll all branch on which one is null.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			m_hsv_tbar = findViewById(R.id.hsv_dtl_tbar);
			m_sv_tbar = null;
		}
		else {
			m_hsv_tbar = null;
			m_sv_tbar = findViewById(R.id.sv_dtl_tbar);
		}
		m_sv_fname = findViewById(R.id.sv_dtl_fname);
		Button btn_new = findViewById(R.id.btn_dtl_new);
		Button btn_open = findViewById(R.id.btn_dtl_open);
		m_btn_save = findViewById(R.id.btn_dtl_save);
		Button btn_save_as = findViewById(R.id.btn_dtl_save_as);
		Button btn_list = findViewById(R.id.btn_dtl_list);
		Button btn_add = findViewById(R.id.btn_dtl_add);
		m_cmb_year = findViewById(R.id.cmb_dtl_year);
		m_cmb_month = findViewById(R.id.cmb_dtl_month);
		m_cmb_day = findViewById(R.id.cmb_dtl_day);
		m_btn_back = findViewById(R.id.btn_dtl_back);
		m_btn_next = findViewById(R.id.btn_dtl_next);
		m_vf = findViewById(R.id.vf_dtl);
		// Index 0 and 1 of m_sv and m_txt_detail are used as the flipper's two pages:
		// m_vf.getDisplayedChild() indexes both lists throughout.
		m_sv.add(findViewById(R.id.sv_dtl_a));
		m_sv.add(findViewById(R.id.sv_dtl_b));
		m_txt_detail.add(findViewById(R.id.txt_dtl_detail_a));
		m_txt_detail.add(findViewById(R.id.txt_dtl_detail_b));
		Button btn_edit = findViewById(R.id.btn_dtl_edit);
		Button btn_del = findViewById(R.id.btn_dtl_del);
		Button btn_version = findViewById(R.id.btn_dtl_version);
		Button btn_end = findViewById(R.id.btn_dtl_end);

		btn_new.setOnClickListener(new OnBtnNew());
		btn_open.setOnClickListener(new OnBtnOpen());
		m_btn_save.setOnClickListener(new OnBtnSave());
		btn_save_as.setOnClickListener(new OnBtnSaveAs());
		btn_list.setOnClickListener(new OnBtnList());
		btn_add.setOnClickListener(new OnBtnAdd());
		m_cmb_year.setOnItemSelectedListener(new OnCmbYear());
		m_cmb_year.setClickCheckListener(new CmbClickCheckListener());
		m_cmb_month.setOnItemSelectedListener(new OnCmbMonth());
		m_cmb_month.setClickCheckListener(new CmbClickCheckListener());
		m_cmb_day.setOnItemSelectedListener(new OnCmbDay());
		m_cmb_day.setClickCheckListener(new CmbClickCheckListener());
		// Both pages send touches to m_gesture, so a horizontal fling on either one can change the
		// entry.
		m_sv.get(0).setOnTouchListener(new OnTxtDetailTouch());
		m_sv.get(1).setOnTouchListener(new OnTxtDetailTouch());
		m_btn_back.setOnClickListener(new OnBtnBack());
		m_btn_next.setOnClickListener(new OnBtnNext());
		btn_version.setOnClickListener(new OnBtnVersion());
		btn_end.setOnClickListener(new OnBtnEnd());

		// DataMgr lives in the Application, so it outlives a recreation of this activity; the
		// Bundle only keeps the entry id and UI state.
		DataMgr data = ((DiaryApp)getApplication()).getData();
		// 初回起動時
		if (state == null) {
			Intent intent = getIntent();
			// On first start the caller passes a position in the entry list, defaulting to 0;
			// after recreation the saved entry id is used instead, since positions move when
			// entries are added or deleted.
			int pos = intent.getIntExtra(getString(R.string.DetailIntentExtraIndex), 0);
			m_diary = data.getData().get(pos);
			// Fills page 0 with the chosen entry and builds the three spinners for it.
			display(0);

			// The file name label is filled by a worker thread; the passed scroll offset is
			// applied only after the title text has arrived.
			setFNameTitle(intent.getIntExtra(getString(R.string.DetailIntentExtraFNameScrollX), 0));
			// The toolbar scroll is posted rather than applied now, so it runs after layout, when
			// the scroller has content to scroll.
			m_run_tbar_scroll = new TBarScroll(intent.getIntExtra(getString(R.string.DetailIntentExtraTBarScrollPos), 0));
			if (m_hsv_tbar != null)
				m_hsv_tbar.post(m_run_tbar_scroll);
			else
				m_sv_tbar.post(m_run_tbar_scroll);
		}
		// 復元時
		else {
			m_diary = data.getData(state.getInt(KEY_ID));
			display(0);

			// The flags restored here are the ones later returned to the caller by setResult.
			m_is_modify = state.getBoolean(KEY_MODIFY);
			m_is_chg_data = state.getBoolean(KEY_CHG_DATA);

			setFNameTitle(state.getInt(KEY_FNAME_SCROLL_X));
			m_run_tbar_scroll = new TBarScroll(state.getInt(KEY_TBAR_SCROLL_X));
			if (m_hsv_tbar != null)
				m_hsv_tbar.post(m_run_tbar_scroll);
			else
				m_sv_tbar.post(m_run_tbar_scroll);
			// Saved text scroll offsets are applied to page 0 after layout, matching the
			// display(0) call above.
			m_run_list_scroll = new ListScroll(state.getInt(KEY_SCROLL_X), state.getInt(KEY_SCROLL_Y));
			m_sv.get(0).post(m_run_list_scroll);
		}

		btn_edit.setOnClickListener(new OnBtnEdit());
		btn_del.setOnClickListener(new OnBtnDel());

		m_gesture = new GestureDetector(this, new OnGesture());
	}

	/**
	 * 一時停止イベント
	 */
	@Override
	protected void onPause() {
		// stopThread is called on the watcher only; the OpenTask or SaveTask thread keeps writing
		// to StateOfProgress, and the progress fragment's onResume builds a fresh ProgressTask for
		// the same number.
		super.onPause();

		if (m_progress_task != null)
			m_progress_task.stopThread();
		// m_on_result_handler is paused here and resumed in onResume; onActivityResult passes
		// every result to it, and its pauseOnActivityResult below does the real work.
		m_on_result_handler.pause();
	}

	/**
	 * 再開イベント
	 */
	@Override
	protected void onResume() {
		super.onResume();

		m_on_result_handler.resume();
	}

	/**
	 * 破棄イベント
	 */
	@Override
	protected void onDestroy() {
		// Closes spinner popups and drops the pending title task and posted scroll runnables, so
		// none of them runs against the views of a destroyed activity.
		m_cmb_year.closeDialog();
		m_cmb_month.closeDialog();
		m_cmb_day.closeDialog();
		// cancel marks the task so it sends nothing and removes its message if already queued.
		if (m_title_task != null)
			m_title_task.cancel();
		if (m_run_fname_scroll != null)
			m_sv_fname.removeCallbacks(m_run_fname_scroll);
		if (m_run_tbar_scroll != null) {
			if (m_hsv_tbar != null)
				m_hsv_tbar.removeCallbacks(m_run_tbar_scroll);
			else
				m_sv_tbar.removeCallbacks(m_run_tbar_scroll);
		}
		if (m_run_list_scroll != null)
			m_sv.get(0).removeCallbacks(m_run_list_scroll);

		super.onDestroy();
	}

	/**
	 * バックキー
	 */
	@Override
	public void onBackPressed() {
		// The result Intent is set before super.onBackPressed finishes the activity, so the caller
		// still receives the flags and scroll offsets.
		setResult();
		super.onBackPressed();
	}

	/*-----------------------------------------------------------------------------
	 * ウィジェットイベント
	 *-----------------------------------------------------------------------------*/
	/**
	 * 新規イベント
	 */
	private class OnBtnNew implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			DataMgr data = ((DiaryApp)getApplication()).getData();
			// With unsaved changes the user is asked first; NEW_AFTER_SAVE makes execAfterSave
			// clear the data and finish, after saving or on No.
			if (data.isModify()) {
				if (m_is_dlg_opening)
					return;
				m_is_dlg_opening = true;
				SaveCheckDlgFragment.show(getSupportFragmentManager(), SaveAfterMode.NEW_AFTER_SAVE);
			}
			else {
				// With nothing unsaved the data is emptied at once; both flags reach the caller
				// through setResult.
				data.clear();

				m_is_modify = true;
				m_is_chg_data = true;
				setResult();
				finish();
			}
		}
	}

	/**
	 * 読込イベント
	 */
	private class OnBtnOpen implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The flag is set before the branch, so it stays set while either the save-check
			// dialog or SelFileDlg is up; the dialog buttons or pauseOnActivityResult clear it.
			if (m_is_dlg_opening)
				return;
			m_is_dlg_opening = true;
			DataMgr data =((DiaryApp)getApplication()).getData();
			if (data.isModify())
				SaveCheckDlgFragment.show(getSupportFragmentManager(),
						SaveAfterMode.OPEN_AFTER_SAVE);
			else {
				Intent intent = new Intent(DetailActivity.this,
						SelFileDlg.class);
				intent.putExtra(getString(R.string.SelFileIntentMode), FMODE.LOAD);
				FileContract file = data.getFile();
				// The picker gets the current file's Uri, or an explicit null Uri when the diary
				// has no file yet.
				if (file == null)
					intent.putExtra(getString(R.string.SelFileIntentFile), (Uri)null); 
				else
					intent.putExtra(getString(R.string.SelFileIntentFile), file.getUri());
				// Two filters, the dly diary filter first and then all files; filter index 0 picks
				// the first.
				FilterList list = new FilterList();
				list.addFilter(new Filter("日記帳ファイル", "dly"));
				list.addFilter(new Filter("全てのファイル", "*"));
				intent.putExtra(getString(R.string.SelFileIntentFilter), list);
				intent.putExtra(getString(R.string.SelFileIntentFilterIndex), 0);
				// The picked file comes back as REQUEST_FILE_LOAD and is loaded on an OpenTask
				// thread.
				startActivityForResult(intent, REQUEST_FILE_LOAD);
			}
		}
	}

	/**
	 * 上書き保存イベント
	 */
	private class OnBtnSave implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// save falls back to Save As when no file is set yet.
			save(SaveAfterMode.NONE_AFTER_SAVE);
		}
	}

	/**
	 * 名前をつけて保存イベント
	 */
	private class OnBtnSaveAs implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			saveAs(SaveAfterMode.NONE_AFTER_SAVE);
		}
	}

	/**
	 * 一覧イベント
	 */
	private class OnBtnList implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Sets the result and returns to the calling screen with the current flags and scroll
			// offsets.
			setResult();
			finish();
		}
	}

	/**
	 * 追加イベント
	 */
	private class OnBtnAdd implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (m_is_dlg_opening)
				return;
			m_is_dlg_opening = true;
			// A new entry starts from the current time and empty text; the edited date and text
			// come back as REQUEST_ADD.
			Intent intent = new Intent(DetailActivity.this, EditActivity.class);
			intent.putExtra(getString(R.string.IntentExtraDate), Calendar.getInstance());
			intent.putExtra(getString(R.string.IntentExtraData), "");
			intent.putExtra(getString(R.string.IntentExtraNew), true);
			startActivityForResult(intent, REQUEST_ADD);
		}
	}

	/**
	 * 年ドロップダウンイベント
	 */
	private class OnCmbYear implements AdapterView.OnItemSelectedListener {
		/**
		 * 選択されたイベント
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Selection events also fire after display() sets the spinners itself; comparing with
			// the shown entry's year means that case rebuilds nothing.
			int year = m_year_list.get(position);
			if (m_diary.m_date.get(Calendar.YEAR) != year) {
				// A different year rebuilds the months of that year and the days of its first
				// month, then selects the first of each; m_diary changes only when OnCmbDay sees
				// the new day selection. Example: entries in two months of one year, months 0 and
				// 4, give labels 1月 and 5月 with the days of month 0 listed.
				setCmbMonth(year);
				setCmbDay(year, m_month_list.get(0));
				m_cmb_month.setSelection(0, false);
				m_cmb_day.setSelection(0, false);
			}
		}

		/**
		 * 未選択のイベント
		 */
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// 処理なし
		}
	}

	/**
	 * クリックチェックイベント
	 */
	private class CmbClickCheckListener implements ExtendSpinner.ClickCheckListener {
		/**
		 * フラグを単純に設定する
		 */
		@Override
		public void openDialog() {
			// Lets ExtendSpinner share m_is_dlg_opening, so the same flag that blocks buttons also
			// records an open spinner popup.
			m_is_dlg_opening = true;
		}

		/**
		 * フラグを単純に返す
		 */
		@Override
		public boolean isDialogOpening() {
			return m_is_dlg_opening;
		}

		/**
		 * フラグを単純に設定する
		 */
		@Override
		public void closeDialog() {
			m_is_dlg_opening = false;
		}
	}

	/**
	 * 月ドロップダウンイベント
	 */
	private class OnCmbMonth implements AdapterView.OnItemSelectedListener {
		/**
		 * 選択されたイベント
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Months are 0-based Calendar.MONTH values, as in m_month_list; only the label adds 1.
			int month = m_month_list.get(position);
			if (m_diary.m_date.get(Calendar.MONTH) != month) {
				// The year comes from the year spinner's current position, because the user may
				// have chosen a year other than the shown entry's.
				setCmbDay(m_year_list.get(m_cmb_year.getSelectedItemPosition()),
						month);
				m_cmb_day.setSelection(0, false);
			}
		}

		/**
		 * 未選択のイベント
		 */
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// 処理なし
		}
	}

	/**
	 * 日ドロップダウンイベント
	 */
	private class OnCmbDay implements AdapterView.OnItemSelectedListener {
		/**
		 * 選択されたイベント
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// m_diary_list holds entry ids in the same order as the day labels, so the position
			// maps straight to an id; a selection equal to the shown entry does nothing.
			int diary_id = m_diary_list.get(position);
			if (diary_id != m_diary.m_id) {
				DataMgr data = ((DiaryApp)getApplication()).getData();
				m_diary = data.getData(diary_id);
				// Only the visible page is rewritten, with no flip animation, and scrolled back to
				// the top.
				int idx = m_vf.getDisplayedChild();
				m_txt_detail.get(idx).setText(m_diary.m_str);
				m_sv.get(idx).scrollTo(0, 0);
				ArrayList<DiaryData> diary_data = data.getData();
				// The entry's position in the full list is looked up by id; Back is off at
				// position 0 and Next at the last position.
				int index = diary_data.indexOf(new ChkDiaryData(m_diary.m_id));
				m_btn_back.setEnabled(index != 0);
				m_btn_next.setEnabled(index + 1 < diary_data.size());
			}
		}

		/**
		 * 未選択のイベント
		 */
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// 処理なし
		}
	}

	/**
	 * タッチイベント
	 */
	private class OnTxtDetailTouch implements View.OnTouchListener {
		/**
		 * タッチイベント
		 * @return 実行したならtrue, 実行しなかったならfalse
		 */
		@Override
		public boolean onTouch(View view, MotionEvent ev) {
			// When the detector reports a handled fling the listener returns true and the
			// ScrollView does not receive that event.
			return m_gesture.onTouchEvent(ev);
		}
	}

	/**
	 * 戻るイベント
	 */
	private class OnBtnBack implements View.OnClickListener {
		/**
		 * クリック時
		 */
		@Override
		public void onClick(View v) {
			DataMgr data = ((DiaryApp)getApplication()).getData();
			// Back is enabled only when the entry is not first, so pos - 1 is never negative here.
			int pos = data.getData().indexOf(new ChkDiaryData(m_diary.m_id));
			m_diary = data.getData().get(pos - 1);
			// 1 - shown index picks the hidden page (0 becomes 1, 1 becomes 0); the previous entry
			// is written there and slides in from the left.
			display(1 - m_vf.getDisplayedChild());
			m_vf.setOutAnimation(DetailActivity.this, R.anim.right_out);
			m_vf.setInAnimation(DetailActivity.this, R.anim.left_in);
			m_vf.showPrevious();
		}
	}

	/**
	 * 次へイベント
	 */
	private class OnBtnNext implements View.OnClickListener {
		/**
		 * クリック時
		 */
		@Override
		public void onClick(View v) {
			DataMgr data = ((DiaryApp)getApplication()).getData();
			// Next is enabled only when the entry is not last, so pos + 1 stays inside the list.
			int pos = data.getData().indexOf(new ChkDiaryData(m_diary.m_id));
			m_diary = data.getData().get(pos + 1);
			// The next entry goes into the hidden page and slides in from the right.
			display(1 - m_vf.getDisplayedChild());
			m_vf.setOutAnimation(DetailActivity.this, R.anim.left_out);
			m_vf.setInAnimation(DetailActivity.this, R.anim.right_in);
			m_vf.showNext();
		}
	}

	/**
	 * バージョンイベント
	 */
	private class OnBtnVersion implements View.OnClickListener {
		/**
		 * クリックされた時
		 */
		@Override
		public void onClick(View v) {
			if (m_is_dlg_opening)
				return;
			// The flag is cleared again by VersionDlgFragment.onCancel.
			m_is_dlg_opening = true;
			VersionDlgFragment.show(getSupportFragmentManager());
		}
	}

	/**
	 * 終了イベント
	 */
	private class OnBtnEnd implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (m_is_dlg_opening)
				return;
			// The flag is set before the check; with no unsaved changes the list screen
			// DiaryActivity is started with CLEAR_TOP, which removes the activities above it.
			m_is_dlg_opening = true;
			DataMgr data = ((DiaryApp)getApplication()).getData();
			if (data.isModify())
				SaveCheckDlgFragment.show(getSupportFragmentManager(), SaveAfterMode.FINISH_AFTER_SAVE);
			else {
				Intent intent = new Intent(DetailActivity.this, DiaryActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
	}

	/**
	 * 修正イベント
	 */
	private class OnBtnEdit implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (m_is_dlg_opening)
				return;
			// The entry's current date and text go to EditActivity; the result arrives as
			// REQUEST_EDIT and is applied to m_diary's id.
			m_is_dlg_opening = true;
			Intent intent = new Intent(DetailActivity.this, EditActivity.class);
			intent.putExtra(getString(R.string.IntentExtraDate), m_diary.m_date);
			intent.putExtra(getString(R.string.IntentExtraData), m_diary.m_str);
			intent.putExtra(getString(R.string.IntentExtraNew), false);
			startActivityForResult(intent, REQUEST_EDIT);
		}
	}

	/**
	 * 削除イベント
	 */
	private class OnBtnDel implements View.OnClickListener {
		/**
		 * クリックされた時
		 */
		@Override
		public void onClick(View v) {
			if (m_is_dlg_opening)
				return;
			m_is_dlg_opening = true;
			// Deletion waits for the Yes button, which calls onDel.
			DelCheckDlgFragment.show(getSupportFragmentManager());
		}
	}

	/**
	 * ジェスチャーイベント
	 */
	private class OnGesture extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Horizontal scroll offset of the shown page at touch-down; if it has moved by the time of
		 * the fling, the gesture scrolled wide text and must not change entries.
		 */
		private int m_old_scroll_x = 0;

		@Override
		public boolean onDown(MotionEvent ev) {
			// Returning false lets the ScrollView still receive the down event and scroll
			// normally.
			m_old_scroll_x = m_sv.get(m_vf.getDisplayedChild()).getScrollX();
			return false;
		}

		@Override
		public boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocity_x, float velocity_y) {
			float x1 = ev1.getX();
			float x2 = ev2.getX();
			float y1 = ev1.getY();
			float y2 = ev2.getY();
			// A fling counts only when the page did not scroll sideways and the movement is more
			// horizontal than vertical: dx 200 with dy 50 qualifies, dx 40 with dy 120 does not.
			if (m_old_scroll_x != m_sv.get(m_vf.getDisplayedChild()).getScrollX()
					|| Math.abs(x1 - x2) <= Math.abs(y1 - y2))
				return false;
			DataMgr data = ((DiaryApp)getApplication()).getData();
			ArrayList<DiaryData> diary_list = data.getData();
			int index = diary_list.indexOf(new ChkDiaryData(m_diary.m_id));
			// A swipe to the right (x1 < x2) shows the previous entry and a swipe to the left the
			// next one, with the same animations as the Back and Next buttons.
			if (x1 < x2) {
				// At the first entry a right swipe is ignored, and at the last entry a left swipe
				// is ignored.
				if (index <= 0)
					return false;
				m_diary = data.getData().get(index - 1);
				display(1 - m_vf.getDisplayedChild());
				m_vf.setOutAnimation(DetailActivity.this, R.anim.right_out);
				m_vf.setInAnimation(DetailActivity.this, R.anim.left_in);
				m_vf.showPrevious();
			}
			else {
				if (index + 1 >= diary_list.size())
					return false;
				m_diary = data.getData().get(index + 1);
				display(1 - m_vf.getDisplayedChild());
				m_vf.setOutAnimation(DetailActivity.this, R.anim.left_out);
				m_vf.setInAnimation(DetailActivity.this, R.anim.right_in);
				m_vf.showNext();
			}
			return true;
		}
	}

	/*-----------------------------------------------------------------------------
	 * 実処理
	 *-----------------------------------------------------------------------------*/
	/**
	 * 表示
	 * @param idx ViewFlipperのインデックス
	 */
	private void display(int idx) {
		// Rebuilds all three spinner lists from the full entry list and selects this entry's year,
		// month and id; the OnCmb listeners then see the entry's own values and change nothing.
		int year = m_diary.m_date.get(Calendar.YEAR);
		int month = m_diary.m_date.get(Calendar.MONTH);
		setCmbYear();
		setCmbMonth(year);
		setCmbDay(year, month);
		m_cmb_year.setSelection(m_year_list.indexOf(year), false);
		m_cmb_month.setSelection(m_month_list.indexOf(month), false);
		m_cmb_day.setSelection(m_diary_list.indexOf(m_diary.m_id), false);
		ArrayList<DiaryData> diary_data = ((DiaryApp)getApplication()).getData().getData();
		int index = diary_data.indexOf(new ChkDiaryData(m_diary.m_id));
		// Back is turned off at the first entry, and Next at the last.
		m_btn_back.setEnabled(index != 0);
		m_btn_next.setEnabled(index + 1 < diary_data.size());
		// Only page idx receives the text: callers pass the hidden page before a flip and the
		// shown page to refresh in place.
		m_txt_detail.get(idx).setText(m_diary.m_str);
		m_sv.get(idx).scrollTo(0, 0);
	}

	/**
	 * ファイル名タイトル設定
	 * @param pos スクロールバーの位置
	 */
	private void setFNameTitle(int pos) {
		// An earlier task still running is cancelled, so it cannot clear the newer one.
		if (m_title_task != null)
			m_title_task.cancel();
		// The task reads the file name and modified state off the main thread and posts the label
		// text back; pos -1 means leave the file name scroll where it is.
		m_title_task = new SetTitleTask(pos);
		m_title_task.start();
	}

	/**
	 * 年ドロップダウンを設定する
	 */
	private void setCmbYear() {
		// A year is added whenever it differs from the previous entry's, which yields distinct
		// years when the entries are in date order. Example: entries in 2021, 2021, 2022 give
		// [2021, 2022] labelled 2021年 and 2022年.
		m_year_list = new ArrayList<>();
		DataMgr data = ((DiaryApp)getApplication()).getData();
		ArrayList<String> list = new ArrayList<>();
		int old_year = 0;
		for (DiaryData diary : data.getData()) {
			int year = diary.m_date.get(Calendar.YEAR);
			if (old_year != year) {
				m_year_list.add(year);
				list.add(year + "年");
				old_year = year;
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_cmb_year.setAdapter(adapter);
	}

	/**
	 * 月ドロップダウンを設定する
	 * @param year 年
	 */
	private void setCmbMonth(int year) {
		m_month_list = new ArrayList<>();
		DataMgr data = ((DiaryApp)getApplication()).getData();
		ArrayList<String> list = new ArrayList<>();
		// old_month starts at -1 because Calendar.MONTH runs 0 to 11, so the first matching entry
		// always adds its month; the label adds 1, so month 0 shows 1月.
		int old_month = -1;
		for (DiaryData diary : data.getData()) {
			if (diary.m_date.get(Calendar.YEAR) == year) {
				int month = diary.m_date.get(Calendar.MONTH);
				if (month != old_month) {
					m_month_list.add(month);
					list.add((month + 1) + "月");
					old_month = month;
				}
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_cmb_month.setAdapter(adapter);
	}

	/**
	 * 日ドロップダウンを設定する
	 * @param year 年
	 * @param month 月
	 */
	private void setCmbDay(int year, int month) {
		m_diary_list = new ArrayList<>();
		DataMgr data = ((DiaryApp)getApplication()).getData();
		ArrayList<String> list = new ArrayList<>();
		// One label per entry of that year and month, so two entries on the same day give two
		// labels with the same day number but different ids.
		for (DiaryData diary : data.getData()) {
			if (diary.m_date.get(Calendar.YEAR) == year && diary.m_date.get(Calendar.MONTH) == month) {
				int day = diary.m_date.get(Calendar.DATE);
				m_diary_list.add(diary.m_id);
				list.add(day + "日");
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_cmb_day.setAdapter(adapter);
	}

	/**
	 * 削除
	 */
	private void onDel() {
		// The position is taken before delData, so the entry that moves into it, the one after the
		// deleted entry, is shown next.
		m_is_modify = true;
		DataMgr data = ((DiaryApp)getApplication()).getData();
		ArrayList<DiaryData> diary_list = data.getData();
		int index = diary_list.indexOf(new ChkDiaryData(m_diary.m_id));
		data.delData(m_diary.m_id);
		// With no entries left there is nothing to display, so the activity returns to the caller.
		if (data.getData().isEmpty()) {
			setResult();
			finish();
		}
		else {
			// If the last entry was deleted the position steps back one: with 5 entries, deleting
			// index 4 shows index 3, while deleting index 2 shows the new index 2.
			int pos = index >= data.getData().size() ? index - 1 : index;
			m_diary = data.getData().get(pos);
			display(m_vf.getDisplayedChild());
			// -1 refreshes the title and modified mark without moving the file name scroll.
			setFNameTitle(-1);
		}
	}

	/**
	 * 呼び出し元への結果を設定する
	 */
	private void setResult() {
		// Returns the modify and change-data flags, the file name scroll X and the toolbar offset,
		// which is X in portrait and Y in landscape depending on which toolbar scroller exists.
		Intent intent = new Intent();
		intent.putExtra(getString(R.string.DetailIntentExtraModify), m_is_modify);
		intent.putExtra(getString(R.string.DetailIntentExtraChangeData), m_is_chg_data);
		intent.putExtra(getString(R.string.DetailIntentExtraFNameScrollX), m_sv_fname.getScrollX());
		if (m_hsv_tbar != null)
			intent.putExtra(getString(R.string.DetailIntentExtraTBarScrollPos), m_hsv_tbar.getScrollX());
		else
			intent.putExtra(getString(R.string.DetailIntentExtraTBarScrollPos), m_sv_tbar.getScrollY());
		setResult(RESULT_OK, intent);
	}

	/**
	 * タイトル設定スレッド
	 */
	private class SetTitleTask extends Thread {
		/** スクロールバー位置 */
		private final int m_pos;
		/** キャンセルする場合 */
		private boolean m_is_cancel = false;
		/** ハンドラ */
		private final Handler m_handler;

		/**
		 * タイトル設定スレッド
		 * @param pos スクロールバー位置
		 */
		private SetTitleTask(int pos) {
			// m_pos is kept so onSaveInstanceState can save the offset while the title has not
			// arrived yet.
			m_pos = pos;
			// The Handler is bound to the main looper, so SetTitleHandler runs on the UI thread
			// although run() executes on this worker thread.
			m_handler = new Handler(Looper.getMainLooper(), new SetTitleHandler(pos));
		}

		/**
		 * 実行
		 */
		@Override
		public void run() {
			// A diary with no file shows 無題; a trailing " *" marks unsaved changes.
			DataMgr data = ((DiaryApp)getApplication()).getData();
			FileContract file = data.getFile();
			String save_path;
			if (file == null)
				save_path = "無題";
			else
				save_path = file.getDisplayPath();
			String title;
			if (data.isModify())
				title = save_path + " *";
			else
				title = save_path;
			Message msg = m_handler.obtainMessage(0);
			// arg1 is 1 only when a file exists and canWrite returns true; SetTitleHandler enables
			// the Save button only then.
			msg.arg1 = file != null ? (file.canWrite() ? 1 : 0) : 0;
			msg.obj = title;
			// Checked before sending; cancel also removes message 0 if it is already queued.
			if (!m_is_cancel)
				m_handler.sendMessage(msg);
		}

		/**
		 * キャンセルする
		 */
		private void cancel() {
			m_is_cancel = true;
			m_handler.removeMessages(0);
		}
	}

	/**
	 * タイトル設定ハンドラ
	 */
	private class SetTitleHandler implements Handler.Callback {
		/** スクロールバー位置 */
		private final int m_pos;

		/**
		 * ハンドラ
		 * @param pos スクロールバー位置
		 */
		private SetTitleHandler(int pos) {
			m_pos = pos;
		}

		/**
		 * ハンドル
		 * @param msg タイトル設定メッセージ
		 */
		@Override
		public boolean handleMessage(Message msg) {
			// The task field is cleared first, so onSaveInstanceState then falls back to the
			// pending scroll runnable or the view's own offset.
			m_title_task = null;
			m_txt_fname.setText((String) msg.obj);
			// A negative m_pos leaves the scroll alone; otherwise the scroll is posted so it
			// applies after the new text is laid out.
			if (m_pos >= 0) {
				m_run_fname_scroll = new FNameScroll(m_pos);
				m_sv_fname.post(m_run_fname_scroll);
			}
			m_btn_save.setEnabled(msg.arg1 == 1);
			return true;
		}
	}

	/*-----------------------------------------------------------------------------
	 * ダイアログ処理
	 *-----------------------------------------------------------------------------*/
	/**
	 * 文章の保存チェックダイアログのフラグメント
	 */
	public static class SaveCheckDlgFragment extends DialogFragment {
		/** 保存後モード */
		private static final String KEY_SAVE_AFTER_MODE = "save after mode";

		/**
		 * アクティビティ生成時の処理
		 * @param saved_state 各情報
		 * @return ダイアログ
		 */
		@Override
		public Dialog onCreateDialog(Bundle saved_state) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("確認");
			builder.setMessage("変更があります。保存しますか？");

			// The after-save mode is read back from the arguments, so it is still available when
			// the fragment is recreated.
			SaveAfterMode mode = (SaveAfterMode)getSerializable(getArguments(), KEY_SAVE_AFTER_MODE);
			// Yes saves and then runs the mode, No runs the mode without saving, and Cancel only
			// clears the dialog flag.
			builder.setPositiveButton("はい", new OnSaveOk(mode));
			builder.setNeutralButton("いいえ", new OnSaveNo(mode));
			builder.setNegativeButton("キャンセル", new OnSaveCancel());

			return builder.create();
		}

		/**
		 * キャンセルされたとき
		 * @param dlg ダイアログ情報
		 */
		@Override
		public void onCancel(DialogInterface dlg) {
			// Covers dismissal by the back key; each button clears the flag itself.
			DetailActivity activity = (DetailActivity)getActivity();
			activity.m_is_dlg_opening = false;
			super.onCancel(dlg);
		}

		/**
		 * ダイアログを表示開始
		 * @param manager マネージャ
		 * @param mode 保存後モード
		 */
		private static void show(FragmentManager manager, SaveAfterMode mode) {
			SaveCheckDlgFragment fragment = new SaveCheckDlgFragment();

			Bundle args = new Bundle();
			// The mode travels in the arguments Bundle rather than a field, so a recreated
			// fragment still has it.
			args.putSerializable(KEY_SAVE_AFTER_MODE, mode);
			fragment.setArguments(args);

			fragment.show(manager, fragment.getClass().getSimpleName());
		}

		/**
		 * OKボタンをクリックした場合の処理
		 */
		private class OnSaveOk implements DialogInterface.OnClickListener {
			/** 保存後モード */
			private final SaveAfterMode m_mode;

			/**
			 * ハンドラ
			 * @param mode 保存後モード
			 */
			private OnSaveOk(SaveAfterMode mode) {
				m_mode = mode;
			}

			/**
			 * 保存する
			 * @param dialog 対象ダイアログ
			 * @param which クリック種別
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DetailActivity activity = (DetailActivity)getActivity();
				// The flag must be cleared before save: with no file, save goes to saveAs, which
				// returns at once while the flag is still set.
				activity.m_is_dlg_opening = false;
				activity.save(m_mode);
			}
		}

		/**
		 * NOボタンをクリックした場合の処理
		 */
		private class OnSaveNo implements DialogInterface.OnClickListener {
			/** 保存後モード */
			private final SaveAfterMode m_mode;

			/**
			 * ハンドラ
			 * @param mode 保存後モード
			 */
			private OnSaveNo(SaveAfterMode mode) {
				m_mode = mode;
			}

			/**
			 * 保存せずに保存後の処理を行う
			 * @param dialog 対象ダイアログ
			 * @param which クリック種別
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DetailActivity activity = (DetailActivity)getActivity();
				// Running the mode without saving: NEW clears the data, OPEN starts the picker,
				// FINISH returns to the list.
				activity.m_is_dlg_opening = false;
				activity.execAfterSave(m_mode);
			}
		}

		/**
		 * キャンセルをクリックした場合の処理
		 */
		private class OnSaveCancel implements DialogInterface.OnClickListener {
			/**
			 * 非表示
			 * @param dialog 対象ダイアログ
			 * @param which クリック種別
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DetailActivity activity = (DetailActivity)getActivity();
				// Cancelling only reopens the screen for input; nothing is saved or run.
				activity.m_is_dlg_opening = false;
			}
		}
	}

	/**
	 * 文章の削除チェックダイアログのフラグメント
	 */
	public static class DelCheckDlgFragment extends DialogFragment {

		/**
		 * アクティビティ生成時の処理
		 * @param saved_state 各情報
		 * @return ダイアログ
		 */
		@Override
		public Dialog onCreateDialog(Bundle saved_state) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("確認");
			builder.setMessage("削除していいですか？");

			// Yes deletes the shown entry and No only clears the flag.
			builder.setPositiveButton("はい", new OnDel());
			builder.setNegativeButton("いいえ", new OnDelNo());

			return builder.create();
		}

		/**
		 * キャンセルされたとき
		 * @param dlg ダイアログ情報
		 */
		@Override
		public void onCancel(DialogInterface dlg) {
			DetailActivity activity = (DetailActivity)getActivity();
			activity.m_is_dlg_opening = false;
			super.onCancel(dlg);
		}

		/**
		 * ダイアログを表示開始
		 * @param manager マネージャ
		 */
		private static void show(FragmentManager manager) {
			DelCheckDlgFragment fragment = new DelCheckDlgFragment();

			fragment.show(manager, fragment.getClass().getSimpleName());
		}

		/**
		 * OKボタンをクリックした場合の処理
		 */
		private class OnDel implements DialogInterface.OnClickListener {
			/**
			 * 削除する
			 * @param dialog 対象ダイアログ
			 * @param which クリック種別
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DetailActivity activity = (DetailActivity)getActivity();
				// The flag is cleared before onDel, which may finish the activity when the last
				// entry is removed.
				activity.m_is_dlg_opening = false;
				activity.onDel();
			}
		}

		/**
		 * NOボタンをクリックした場合の処理
		 */
		private class OnDelNo implements DialogInterface.OnClickListener {
			/**
			 * 表示を閉じる
			 * @param dialog 対象ダイアログ
			 * @param which クリック種別
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DetailActivity activity = (DetailActivity)getActivity();
				activity.m_is_dlg_opening = false;
			}
		}
	}

	/**
	 * バージョン情報ダイアログのフラグメント
	 */
	public static class VersionDlgFragment extends DialogFragment {
		/**
		 * アクティビティ生成時の処理
		 * @param saved_state 各情報
		 * @return ダイアログ
		 */
		@Override
		public Dialog onCreateDialog(Bundle saved_state) {
			// The content of the version dialog comes from VersionDlg; this fragment only hosts it
			// and clears the flag on cancel.
			return new VersionDlg(getActivity());
		}

		/**
		 * キャンセルされたとき
		 * @param dlg ダイアログ情報
		 */
		@Override
		public void onCancel(DialogInterface dlg) {
			DetailActivity activity = (DetailActivity)getActivity();
			activity.m_is_dlg_opening = false;
			super.onCancel(dlg);
		}

		/**
		 * ダイアログを表示開始
		 * @param manager マネージャ
		 */
		private static void show(FragmentManager manager) {
			VersionDlgFragment fragment = new VersionDlgFragment();
			fragment.show(manager, fragment.getClass().getSimpleName());
		}
	}

	/*-----------------------------------------------------------------------------
	 * ファイル読込処理
	 *-----------------------------------------------------------------------------*/
	/**
	 * 読込
	 * @param dlg ダイアログ
	 * @param no 番号
	 */
	private void load(ProgressDlg dlg, int no) {
		// onPause stops the previous task, so this is called from the dialog's onResume to attach
		// a new watcher to the same progress number.
		StateOfProgress state = ((DiaryApp)getApplication()).getData().getStateOfProgress();
		// The ProgressTask is given the dialog, the slot number, DisplayHandler on the main looper
		// for success and OpenErrRunnable for failure.
		m_progress_task = new ProgressTask(dlg, no, state,
				new Handler(Looper.getMainLooper(), new DisplayHandler()), new OpenErrRunnable(state, no));
		m_progress_task.start();
	}

	/**
	 * 読込
	 */
	private class OpenTask extends Thread {
		/**
		 * 番号
		 */
		private final int m_no;
		/** ファイル */
		private final FileContract m_file;

		/**
		 * コンストラクタ
		 * @param file ファイル
		 */
		private OpenTask(FileContract file) {
			m_file = file;
			// clear() on the shared StateOfProgress returns the number this load reports under;
			// taking it in the constructor on the UI thread means the number is known before the
			// thread starts and the dialog is shown.
			m_no = ((DiaryApp)getApplication()).getData().getStateOfProgress().clear();
		}

		/**
		 * 番号を取得する
		 * @return 番号
		 */
		private int getStateNo() {
			return m_no;
		}

		/**
		 * 実行する
		 */
		@Override
		public void run() {
			DataMgr data = ((DiaryApp)getApplication()).getData();
			StateOfProgress state = data.getStateOfProgress();
			try {
				// load receives the number so it reports its progress under the same slot the
				// dialog watches.
				data.load(m_file, m_no);
			}
			catch (ControlException e) {
				// The error text is the file's display path followed by the exception message, and
				// end is not called for this number.
				state.setError(m_no, m_file.getDisplayPath() + e.getMessage());
				return;
			}
			state.end(m_no);
			// The last argument is null here, while SaveTask passes its mode there, which
			// SavedHandler reads back from msg.obj.
			state.setMessage(m_no, 0, 0, null);
		}
	}

	/**
	 * ダイアログのフラグメント
	 */
	public static class ProgressDlgFragment extends DialogFragment {
		/** 番号 */
		private static final String KEY_STATE_NO = "state_no";

		/**
		 * アクティビティ生成時の処理
		 * @param saved_state 各情報
		 * @return ダイアログ
		 */
		@Override
		public Dialog onCreateDialog(Bundle saved_state) {
			ProgressDlg dlg = new ProgressDlg(getActivity());
			dlg.setMessage("読込中");
			// Not cancelable, so the user cannot dismiss the dialog while the load thread is still
			// running.
			setCancelable(false);
			return dlg;
		}

		/**
		 * 再開
		 */
		@Override
		public void onResume() {
			super.onResume();
			Bundle args = getArguments();
			DetailActivity activity = (DetailActivity)getActivity();
			// The slot number comes from the arguments, so it is still known after the fragment is
			// recreated.
			activity.load((ProgressDlg) getDialog(), args.getInt(KEY_STATE_NO));
		}

		/**
		 * ダイアログを表示開始
		 * @param manager マネージャ
		 * @param no 番号
		 */
		private static void show(FragmentManager manager, int no) {
			ProgressDlgFragment fragment = new ProgressDlgFragment();
			Bundle args = new Bundle();
			args.putInt(KEY_STATE_NO, no);
			fragment.setArguments(args);

			fragment.show(manager, fragment.getClass().getSimpleName());
		}
	}

	/**
	 * 表示ハンドラ
	 */
	private class DisplayHandler implements Handler.Callback {
		/**
		 * ハンドラ
		 * @param msg メッセージ
		 */
		@Override
		public boolean handleMessage(Message msg) {
			// Runs on the main looper after a load finishes; both flags tell the caller the data
			// was replaced.
			m_progress_task = null;

			DataMgr data = ((DiaryApp)getApplication()).getData();
			m_is_modify = true;
			m_is_chg_data = true;
			ArrayList<DiaryData> data_list = data.getData();
			// A load that yields no entries leaves nothing to show, so the activity returns to the
			// caller; otherwise the last entry in the list is shown.
			if (data_list.isEmpty()) {
				setResult();
				finish();
			}
			else {
				m_diary = data_list.get(data_list.size() - 1);
				display(m_vf.getDisplayedChild());
			}
			// -1 updates the file name and modified mark for the loaded file without moving the
			// scroll.
			setFNameTitle(-1);
			return true;
		}
	}

	/**
	 * エラーランナブル
	 */
	private class OpenErrRunnable implements Runnable {
		/** 状態 */
		private final StateOfProgress m_state;
		/** 番号 */
		private final int m_no;

		/**
		 * コンストラクタ
		 * @param state 状態
		 * @param no 番号
		 */
		private OpenErrRunnable(StateOfProgress state, int no) {
			m_state = state;
			m_no = no;
		}

		/**
		 * 実行
		 */
		@Override
		public void run() {
			m_progress_task = null;
			// The flag is set so other actions stay blocked while the error box is up; OK or a
			// cancel clears it.
			m_is_dlg_opening = true;
			ShowMsgDlgFragment.show(getSupportFragmentManager(), "エラー", m_state.getErrorMessage(m_no));
		}
	}

	/**
	 * メッセージボックスのフラグメント
	 */
	public static class ShowMsgDlgFragment extends DialogFragment {
		/** タイトル */
		private static final String KEY_TITLE = "title";
		/** メッセージ */
		private static final String KEY_MESSAGE = "message";

		/**
		 * アクティビティ生成時の処理
		 * @param saved_state 各情報
		 * @return ダイアログ
		 */
		@Override
		public Dialog onCreateDialog(Bundle saved_state) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			Bundle args = getArguments();
			// Title and message come from the arguments, so a recreated fragment shows the same
			// text.
			builder.setTitle(args.getString(KEY_TITLE));
			builder.setMessage(args.getString(KEY_MESSAGE));
			builder.setPositiveButton("OK", new OnMsgOk());

			return builder.create();
		}

		/**
		 * キャンセルされたとき
		 * @param dlg ダイアログ情報
		 */
		@Override
		public void onCancel(DialogInterface dlg) {
			DetailActivity activity = (DetailActivity)getActivity();
			activity.m_is_dlg_opening = false;
			super.onCancel(dlg);
		}

		/**
		 * ダイアログを表示開始
		 * @param manager マネージャ
		 * @param title タイトル
		 * @param msg メッセージ
		 */
		private static void show(FragmentManager manager, String title, String msg) {
			ShowMsgDlgFragment fragment = new ShowMsgDlgFragment();
			Bundle args = new Bundle();
			args.putString(KEY_TITLE, title);
			args.putString(KEY_MESSAGE, msg);
			fragment.setArguments(args);

			fragment.show(manager, fragment.getClass().getSimpleName());
		}

		/**
		 * OKボタンをクリックした場合の処理
		 */
		private class OnMsgOk implements DialogInterface.OnClickListener {
			/**
			 * 表示を閉じる
			 * @param dialog 対象ダイアログ
			 * @param which クリック種別
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DetailActivity activity = (DetailActivity)getActivity();
				activity.m_is_dlg_opening = false;
			}
		}
	}

	/*-----------------------------------------------------------------------------
	 * ファイル保存処理
	 *-----------------------------------------------------------------------------*/
	/**
	 * 名前をつけて保存
	 * @param mode 保存後モード
	 */
	private void saveAs(SaveAfterMode  mode) {
		// Returns without doing anything while another dialog or child screen is open.
		if (m_is_dlg_opening)
			return;
		m_is_dlg_opening = true;
		Intent intent = new Intent(this, SelFileDlg.class);
		intent.putExtra(getString(R.string.SelFileIntentMode), FMODE.SAVE);
		FileContract file = ((DiaryApp)getApplication()).getData().getFile();
		if (file == null)
			intent.putExtra(getString(R.string.SelFileIntentFile), (Uri)null); 
		else
			intent.putExtra(getString(R.string.SelFileIntentFile), file.getUri());
		FilterList list = new FilterList();
		list.addFilter(new Filter("日記帳ファイル", "dly"));
		list.addFilter(new Filter("全てのファイル", "*"));
		intent.putExtra(getString(R.string.SelFileIntentFilter), list);
		intent.putExtra(getString(R.string.SelFileIntentFilterIndex), 0);
		// Each mode has its own request code, because only the code comes back with the result;
		// pauseOnActivityResult maps each code back to its mode.
		switch (mode) {
		case NONE_AFTER_SAVE:
			startActivityForResult(intent, REQUEST_FILE_SAVE_THEN_NONE);
			break;
		case NEW_AFTER_SAVE:
			startActivityForResult(intent, REQUEST_FILE_SAVE_THEN_NEW);
			break;
		case OPEN_AFTER_SAVE:
			startActivityForResult(intent, REQUEST_FILE_SAVE_THEN_OPEN);
			break;
		case FINISH_AFTER_SAVE:
			startActivityForResult(intent, REQUEST_FILE_SAVE_THEN_FINISH);
			break;
		}
	}

	/**
	 * 保存
	 * @param mode 保存後モード
	 */
	private void save(SaveAfterMode mode) {
		FileContract file = ((DiaryApp)getApplication()).getData().getFile();
		// With no file yet the user picks one first; the save then continues from
		// pauseOnActivityResult.
		if (file == null)
			saveAs(mode);
		else
			save(file, mode);
	}

	/**
	 * 保存
	 * @param file ファイル名
	 * @param mode 保存後モード
	 */
	private void save(FileContract file, SaveAfterMode mode) {
		SaveTask task = new SaveTask(file, mode);
		// The thread starts before the dialog; SaveTask's constructor has already taken the slot
		// number, which the fragment receives through show.
		task.start();
		SaveProgressDlgFragment.show(getSupportFragmentManager(), task.m_no, mode, file);
	}

	/**
	 * 保存
	 * @param dlg ダイアログ
	 * @param no 番号
	 * @param mode 保存後モード
	 * @param file ファイル
	 */
	private void save(ProgressDlg dlg, int no, SaveAfterMode mode, FileContract file) {
		StateOfProgress state = ((DiaryApp)getApplication()).getData().getStateOfProgress();
		// Mode and file go to SaveErrRunnable so that a failed save can be retried, or its
		// follow-up still run, from the error box.
		m_progress_task = new ProgressTask(dlg, no, state,
				new Handler(Looper.getMainLooper(), new SavedHandler()), new SaveErrRunnable(no, mode, file));
		m_progress_task.start();
	}

	/**
	 * 保存
	 */
	private class SaveTask extends Thread {
		/**
		 * 番号
		 */
		private final int m_no;
		/** ファイル */
		private final FileContract m_file;
		/** モード */
		private final SaveAfterMode m_mode;

		/**
		 * コンストラクタ
		 * @param file ファイル
		 * @param mode 保存後モード
		 */
		private SaveTask(FileContract file, SaveAfterMode mode) {
			m_file = file;
			m_mode = mode;
			// As in OpenTask, the number is taken on the UI thread before the thread starts.
			m_no = ((DiaryApp)getApplication()).getData().getStateOfProgress().clear();
		}

		/**
		 * 実行する
		 */
		@Override
		public void run() {
			DataMgr data = ((DiaryApp)getApplication()).getData();
			StateOfProgress state = data.getStateOfProgress();
			try {
				data.save(m_file);
			}
			catch (ControlException e) {
				state.setError(m_no, m_file.getDisplayPath() + e.getMessage());
				return;
			}
			state.end(m_no);
			// The mode is passed as the message object; SavedHandler casts msg.obj back to
			// SaveAfterMode.
			state.setMessage(m_no, 0, 0, m_mode);
		}
	}

	/**
	 * ダイアログのフラグメント
	 */
	public static class SaveProgressDlgFragment extends DialogFragment {
		/** 番号 */
		private static final String KEY_STATE_NO = "state no";
		/** ファイル */
		private static final String KEY_FILE = "file";
		/** 保存後モード */
		private static final String KEY_SAVE_AFTER_MODE = "save after mode";

		/**
		 * アクティビティ生成時の処理
		 * @param saved_state 各情報
		 * @return ダイアログ
		 */
		@Override
		public Dialog onCreateDialog(Bundle saved_state) {
			ProgressDlg dlg = new ProgressDlg(getActivity());
			dlg.setMessage("保存中");
			// Not cancelable, so the save cannot be left while it is still writing.
			setCancelable(false);
			return dlg;
		}

		/**
		 * 再開
		 */
		@Override
		public void onResume() {
			// Like ProgressDlgFragment, this attaches in onResume. onPause stops
			// m_progress_task, so it has to be created again on every resume.
			super.onResume();
			Bundle args = getArguments();
			SaveAfterMode mode = (SaveAfterMode)getSerializable(args, KEY_SAVE_AFTER_MODE);
			// Only the file's Uri is stored in the Bundle, so the FileContract is rebuilt from it
			// on each resume.
			FileContract file = FileContract.getInstance(getActivity(), getUri(args, KEY_FILE));
			DetailActivity activity = (DetailActivity)getActivity();
			activity.save((ProgressDlg) getDialog(), args.getInt(KEY_STATE_NO), mode, file);
		}

		/**
		 * ダイアログを表示開始
		 * @param manager マネージャ
		 * @param no 番号
		 * @param mode 保存後モード
		 * @param file ファイル
		 */
		private static void show(FragmentManager manager, int no, SaveAfterMode mode, FileContract file) {
			SaveProgressDlgFragment fragment = new SaveProgressDlgFragment();
			Bundle args = new Bundle();
			args.putInt(KEY_STATE_NO, no);
			args.putSerializable(KEY_SAVE_AFTER_MODE, mode);
			// The Uri, not the FileContract, is stored because it can go into a Bundle as a
			// Parcelable.
			args.putParcelable(KEY_FILE, file.getUri());
			fragment.setArguments(args);

			fragment.show(manager, fragment.getClass().getSimpleName());
		}
	}

	/**
	 * 保存ハンドラ
	 */
	private class SavedHandler implements Handler.Callback {
		/**
		 * ハンドラ
		 * @param msg メッセージ
		 */
		@Override
		public boolean handleMessage(Message msg) {
			m_progress_task = null;
			// Runs on the main looper after a save; m_is_modify tells the caller something
			// changed, and the title refresh shows the new file name and modified mark.
			m_is_modify = true;

			setFNameTitle(-1);
			// NONE_AFTER_SAVE matches no case in execAfterSave, so after a plain save nothing more
			// happens.
			execAfterSave((SaveAfterMode)msg.obj);
			return true;
		}
	}

	/**
	 * 保存エラーランナブル
	 */
	private class SaveErrRunnable implements Runnable {
		/** 番号 */
		private final int m_no;
		/** モード */
		private final SaveAfterMode m_mode;
		/** ファイル */
		private final FileContract m_file;

		/**
		 * コンストラクタ
		 * @param no 番号
		 * @param mode モード
		 * @param file ファイル
		 */
		private SaveErrRunnable(int no, SaveAfterMode mode, FileContract file) {
			m_no = no;
			m_mode = mode;
			m_file = file;
		}

		/**
		 * 実行
		 */
		@Override
		public void run() {
			m_progress_task = null;
			StateOfProgress state = ((DiaryApp)getApplication()).getData().getStateOfProgress();
			// The flag is set so other actions stay blocked until the error box is answered.
			m_is_dlg_opening = true;
			ShowSaveMsgDlgFragment.show(getSupportFragmentManager(), "エラー", state.getErrorMessage(m_no), m_mode, m_file);
		}
	}

	/**
	 * メッセージボックスのフラグメント
	 */
	public static class ShowSaveMsgDlgFragment extends DialogFragment {
		/** タイトル */
		private static final String KEY_TITLE = "title";
		/** メッセージ */
		private static final String KEY_MESSAGE = "message";
		/** 保存後モード */
		private static final String KEY_SAVE_AFTER_MODE = "save after mode";
		/** モード */
		private SaveAfterMode m_mode;
		/** ファイル */
		private static final String KEY_FILE = "file";

		/**
		 * アクティビティ生成時の処理
		 * @param saved_state 各情報
		 * @return ダイアログ
		 */
		@Override
		public Dialog onCreateDialog(Bundle saved_state) {
			FragmentActivity activity = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			Bundle args = getArguments();
			builder.setTitle(args.getString(KEY_TITLE));
			builder.setMessage(args.getString(KEY_MESSAGE));
			// m_mode is read here from the arguments and then used by both buttons and by
			// onCancel.
			m_mode = (SaveAfterMode)getSerializable(args, KEY_SAVE_AFTER_MODE);
			FileContract file = FileContract.getInstance(activity, getUri(args, KEY_FILE));
			// Retry saves the same file again with the same mode; Cancel runs the follow-up
			// without a successful save.
			builder.setPositiveButton("再試行", new OnSaveMsgOk(file));
			builder.setNegativeButton("キャンセル", new OnSaveMsgNo());

			return builder.create();
		}

		/**
		 * キャンセルされたとき
		 * @param dlg ダイアログ情報
		 */
		@Override
		public void onCancel(DialogInterface dlg) {
			DetailActivity activity = (DetailActivity)getActivity();
			activity.m_is_dlg_opening = false;
			// Dismissal by the back key runs the after-save step just like the Cancel button.
			activity.execAfterSave(m_mode);
			super.onCancel(dlg);
		}

		/**
		 * ダイアログを表示開始
		 * @param manager マネージャ
		 * @param title タイトル
		 * @param msg メッセージ
		 * @param mode モード
		 * @param file ファイル
		 */
		private static void show(FragmentManager manager, String title, String msg,
				SaveAfterMode mode,FileContract file) {
			ShowSaveMsgDlgFragment fragment = new ShowSaveMsgDlgFragment();
			Bundle args = new Bundle();
			args.putString(KEY_TITLE, title);
			args.putString(KEY_MESSAGE, msg);
			args.putSerializable(KEY_SAVE_AFTER_MODE, mode);
			args.putParcelable(KEY_FILE, file.getUri());
			fragment.setArguments(args);

			fragment.show(manager, fragment.getClass().getSimpleName());
		}

		/**
		 * OKボタンをクリックした場合の処理
		 */
		private class OnSaveMsgOk implements DialogInterface.OnClickListener {
			/** ファイル */
			private final FileContract m_file;

			/**
			 * ハンドラ
			 * @param file ファイル
			 */
			private OnSaveMsgOk(FileContract file) {
				m_file = file;
			}

			/**
			 * 保存を再試行する
			 * @param dialog 対象ダイアログ
			 * @param which クリック種別
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DetailActivity activity = (DetailActivity)getActivity();
				activity.m_is_dlg_opening = false;
				activity.save(m_file, m_mode);
			}
		}

		/**
		 * NOボタンをクリックした場合の処理
		 */
		class OnSaveMsgNo implements DialogInterface.OnClickListener {
			/**
			 * 保存後の処理を行う
			 * @param dialog 対象ダイアログ
			 * @param which クリック種別
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DetailActivity activity = (DetailActivity)getActivity();
				activity.m_is_dlg_opening = false;
				activity.execAfterSave(m_mode);
			}
		}
	}
	/**
	 * 保存後の実行内容
	 * @param mode 保存後モード
	 */
	private void execAfterSave(SaveAfterMode mode) {
		// NONE_AFTER_SAVE has no case, so a plain save or a No answer for it ends here.
		switch (mode) {
		case NEW_AFTER_SAVE:
			((DiaryApp)getApplication()).getData().clear();

			// Both flags reach the caller through setResult, as in OnBtnNew.
			m_is_modify = true;
			m_is_chg_data = true;
			setResult();
			finish();
			break;
		case OPEN_AFTER_SAVE:
			// Opens the load picker as OnBtnOpen does; its result comes back as REQUEST_FILE_LOAD.
			Intent intent = new Intent(DetailActivity.this, SelFileDlg.class);
			intent.putExtra(getString(R.string.SelFileIntentMode), FMODE.LOAD);
			FileContract file = ((DiaryApp)getApplication()).getData().getFile();
			if (file == null)
				intent.putExtra(getString(R.string.SelFileIntentFile), (Uri)null); 
			else
				intent.putExtra(getString(R.string.SelFileIntentFile), file.getUri());
			FilterList list = new FilterList();
			list.addFilter(new Filter("日記帳ファイル", "dly"));
			list.addFilter(new Filter("全てのファイル", "*"));
			intent.putExtra(getString(R.string.SelFileIntentFilter), list);
			intent.putExtra(getString(R.string.SelFileIntentFilterIndex), 0);
			startActivityForResult(intent, REQUEST_FILE_LOAD);
			break;
		case FINISH_AFTER_SAVE:
			// Returns to DiaryActivity with CLEAR_TOP, as OnBtnEnd does when nothing is unsaved.
			Intent list_intent = new Intent(this, DiaryActivity.class);
			list_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(list_intent);
			break;
		}
	}

	/*-----------------------------------------------------------------------------
	 * アクティビティ結果・状態保存処理
	 *-----------------------------------------------------------------------------*/
	/**
	 * アクティビティリザルト
	 * @param request_code 要求コード
	 * @param result_code 結果コード
	 * @param data データ
	 */
	@Override
	protected void onActivityResult(int request_code, int result_code, Intent data) {
		super.onActivityResult(request_code, result_code, data);
		// Every result goes through m_on_result_handler, which does the work in
		// pauseOnActivityResult.
		m_on_result_handler.onActivityResult(request_code, result_code, data);
	}

	/**
	 * モード別Handler
	 */
	private class ConcretePauseOnResultHandler extends PauseOnResultHandler {
		/**
		 * アクティビティリザルト処理
		 * @param request_code 要求コード
		 * @param result_code 結果コード
		 * @param data データ
		 */
		@Override
		protected void pauseOnActivityResult(int request_code, int result_code, Intent data) {
			// Cleared for every result, cancelled ones included, because each child screen was
			// started with the flag set.
			m_is_dlg_opening = false;
			// Results other than RESULT_OK change nothing.
			if (result_code == RESULT_OK) {
				DataMgr diary_data = ((DiaryApp)getApplication()).getData();
				// Date and text are read for every OK result, though only REQUEST_ADD and
				// REQUEST_EDIT use them.
				Calendar date = (Calendar)getSerializable(data, getString(R.string.IntentExtraDate));
				String str = data.getStringExtra(getString(R.string.IntentExtraData));
				switch (request_code) {
				case REQUEST_ADD:
					m_is_modify = true;
					// addData returns the new entry's id, which is then shown on the current page
					// with spinners rebuilt.
					int new_id = diary_data.addData(date, str);
					m_diary = diary_data.getData(new_id);
					display(m_vf.getDisplayedChild());
					break;
				case REQUEST_EDIT:
					m_is_modify = true;
					// The old date is cloned before editData, so the comparison below still sees
					// the date before the edit.
					Calendar old_date = (Calendar)m_diary.m_date.clone();
					int mod_id = diary_data.editData(m_diary.m_id, date, str);
					// If the day is unchanged the entry keeps its spinner place and only the text
					// is replaced; moving an entry from day 5 to day 6 of the same month goes
					// through display instead.
					if (date.get(Calendar.YEAR) == old_date.get(Calendar.YEAR)
						&& date.get(Calendar.MONTH) == old_date.get(Calendar.MONTH)
						&& date.get(Calendar.DATE) == old_date.get(Calendar.DATE)) {
						m_diary = diary_data.getData(mod_id);
						int idx = m_vf.getDisplayedChild();
						m_txt_detail.get(idx).setText(m_diary.m_str);
						m_sv.get(idx).scrollTo(0, 0);
					}
					else {
						m_diary = diary_data.getData(mod_id);
						display(m_vf.getDisplayedChild());
					}
					break;
				case REQUEST_FILE_LOAD:
					Uri uri = getUri(data, getString(R.string.SelFileIntentFile));
					// The picked Uri is wrapped as a FileContract and read on an OpenTask thread.
					FileContract load_file = FileContract.getInstance(DetailActivity.this, uri);
					// OpenTask takes its progress number from StateOfProgress.clear() in its
					// constructor. That number is passed to the dialog, which hands it to
					// ProgressTask in onResume, so the dialog and the thread watch the same slot.
					OpenTask task = new OpenTask(load_file);
					task.start();
					ProgressDlgFragment.show(getSupportFragmentManager(), task.getStateNo());
					break;
				case REQUEST_FILE_SAVE_THEN_NONE:
					// Save As results save to the picked file, with the mode matching the request
					// code.
					uri = getUri(data, getString(R.string.SelFileIntentFile));
					save(FileContract.getInstance(DetailActivity.this, uri), SaveAfterMode.NONE_AFTER_SAVE);
					break;
				case REQUEST_FILE_SAVE_THEN_NEW:
					uri = getUri(data, getString(R.string.SelFileIntentFile));
					save(FileContract.getInstance(DetailActivity.this, uri), SaveAfterMode.NEW_AFTER_SAVE);
					break;
				case REQUEST_FILE_SAVE_THEN_OPEN:
					uri = getUri(data, getString(R.string.SelFileIntentFile));
					save(FileContract.getInstance(DetailActivity.this, uri), SaveAfterMode.OPEN_AFTER_SAVE);
					break;
				case REQUEST_FILE_SAVE_THEN_FINISH:
					uri = getUri(data, getString(R.string.SelFileIntentFile));
					save(FileContract.getInstance(DetailActivity.this, uri), SaveAfterMode.FINISH_AFTER_SAVE);
					break;
				}
				
				// The title is refreshed after every OK result, since adding or editing changes
				// the modified mark and a save or load changes the file.
				setFNameTitle(-1);
			}
		}
	}

	/**
	 * 前回選択情報を復元する
	 */
	@Override
	protected void onRestoreInstanceState(Bundle saved_instance_state) {
		super.onRestoreInstanceState(saved_instance_state);

		// onRestoreInstanceState runs after onCreate, so these values replace what onCreate set
		// up.
		m_cmb_year.restoreManagedDialogs(saved_instance_state.getBundle(KEY_CMB_YEAR_POPUP));
		m_cmb_month.restoreManagedDialogs(saved_instance_state.getBundle(KEY_CMB_MONTH_POPUP));
		m_cmb_day.restoreManagedDialogs(saved_instance_state.getBundle(KEY_CMB_DAY_POPUP));
		m_is_dlg_opening = saved_instance_state.getBoolean(KEY_IS_DLG_OPENING);
	}

	/**
	 * 前回選択情報を保存する
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(KEY_ID, m_diary.m_id);
		// A pending ListScroll holds offsets not yet applied; saving them keeps them through a
		// second recreation that comes before layout.
		if (m_run_list_scroll != null) {
			outState.putInt(KEY_SCROLL_X, m_run_list_scroll.m_x);
			outState.putInt(KEY_SCROLL_Y, m_run_list_scroll.m_y);
		}
		else {
			int idx = m_vf.getDisplayedChild();
			outState.putInt(KEY_SCROLL_X, m_sv.get(idx).getScrollX());
			outState.putInt(KEY_SCROLL_Y, m_sv.get(idx).getScrollY());
		}
		outState.putBoolean(KEY_MODIFY, m_is_modify);
		outState.putBoolean(KEY_CHG_DATA, m_is_chg_data);
		outState.putBundle(KEY_CMB_YEAR_POPUP, m_cmb_year.saveManagedDialogs());
		outState.putBundle(KEY_CMB_MONTH_POPUP, m_cmb_month.saveManagedDialogs());
		outState.putBundle(KEY_CMB_DAY_POPUP, m_cmb_day.saveManagedDialogs());
		// Same order for the file name scroll: a pending title task's pos, then a pending scroll
		// runnable, then the live offset. A saved -1 later makes setFNameTitle leave the scroll
		// alone.
		if (m_title_task != null)
			outState.putInt(KEY_FNAME_SCROLL_X, m_title_task.m_pos);
		else if (m_run_fname_scroll != null)
			outState.putInt(KEY_FNAME_SCROLL_X, m_run_fname_scroll.m_x);
		else
			outState.putInt(KEY_FNAME_SCROLL_X, m_sv_fname.getScrollX());
		// A pending TBarScroll's offset wins; otherwise the live X or Y is saved depending on
		// orientation.
		if (m_run_tbar_scroll != null)
			outState.putInt(KEY_TBAR_SCROLL_X, m_run_tbar_scroll.m_pos);
		else if (m_hsv_tbar != null)
			outState.putInt(KEY_TBAR_SCROLL_X, m_hsv_tbar.getScrollX());
		else
			outState.putInt(KEY_TBAR_SCROLL_X, m_sv_tbar.getScrollY());
		outState.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
	}

	/**
	 * ファイル名スクロールランナブル
	 */
	private class FNameScroll implements Runnable {
		/** 現在のスクロールバー位置 */
		private final int m_x;

		/**
		 * コンストラクタ
		 * @param x 現在のスクロールバー位置
		 */
		private FNameScroll(int x) {
			m_x = x;
		}

		/**
		 * 実行
		 */
		@Override
		public void run() {
			// Clearing the field marks the scroll as applied, so onSaveInstanceState then reads
			// the view directly.
			m_run_fname_scroll = null;
			m_sv_fname.scrollTo(m_x, 0);
		}
	}

	/**
	 * ツールバースクロールランナブル
	 */
	private class TBarScroll implements Runnable {
		/** 現在のスクロールバー位置 */
		private final int m_pos;

		/**
		 * コンストラクタ
		 * @param pos 現在のスクロールバー位置
		 */
		private TBarScroll(int pos) {
			m_pos = pos;
		}

		/**
		 * 実行
		 */
		@Override
		public void run() {
			// Clearing the field marks the scroll as applied; the offset is X in portrait and Y in
			// landscape.
			m_run_tbar_scroll = null;
			if (m_hsv_tbar != null)
				m_hsv_tbar.scrollTo(m_pos, 0);
			else
				m_sv_tbar.scrollTo(0, m_pos);
		}
	}

	/**
	 * リストスクロールランナブル
	 */
	private class ListScroll implements Runnable {
		/** 現在のスクロールバー位置...X */
		private final int m_x;
		/** 現在のスクロールバー位置...Y */
		private final int m_y;

		/**
		 * コンストラクタ
		 * @param x 現在のスクロールバー位置...X
		 * @param y 現在のスクロールバー位置...Y
		 */
		private ListScroll(int x, int y) {
			m_x = x;
			m_y = y;
		}

		/**
		 * 実行
		 */
		@Override
		public void run() {
			// Clearing the field marks the scroll as applied; it always targets page 0, the page
			// onCreate fills on restore.
			m_run_list_scroll = null;
			m_sv.get(0).scrollTo(m_x, m_y);
		}
	}
}

/*
 * Main screen of a diary app: it shows a summary list of diary entries held in the application's
 * data manager, with toolbar buttons for new, open, save, save as, detail, add, version and end.
 * File loads and saves run on worker threads that record their outcome in a numbered progress
 * state. Progress dialog fragments then build a ProgressTask from that number, with a main-looper
 * handler for success and a runnable for failure. One flag, m_is_dlg_opening, blocks new dialogs
 * or child activities while one is open; dialog buttons, cancels and activity results clear it.
 * Child results come back by request code to ConcretePauseOnResultHandler, and a SaveAfterMode
 * decides whether a save is followed by a new diary, opening a file, or finishing.
 */
package jp.fenroto.evenhead.diary;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import jp.fenroto.evenhead.common.DeprecationClass;
import jp.fenroto.evenhead.common.FileContract;
import jp.fenroto.evenhead.common.PauseOnResultHandler;
import jp.fenroto.evenhead.common.ProgressDlg;
import jp.fenroto.evenhead.common.ProgressTask;
import jp.fenroto.evenhead.common.SelFileDlg;
import jp.fenroto.evenhead.common.StateOfProgress;

/*
引数：Data URI(「開く」ダイアログ・ACTION_VIEWで使用・nullAllow)

requestCode：0=追加・1=編集・2=詳細・3=開く・4=保存・5=保存後新規作成・6=保存後開く・7=保存後終了
*/
public class DiaryActivity extends FragmentActivity {
	/**
	 * Set by load or the four-argument save while a progress dialog is showing, and cleared by the
	 * success handlers and error runnables. onPause stops its thread, and the progress fragment's
	 * onResume builds a fresh one.
	 */
	private ProgressTask       m_progress_task   = null;           // Data非同期処理スレッド
	/**
	 * Activity and permission results are forwarded here. onPause and onResume call pause and
	 * resume on it, and its overrides at the end of this class do the work for each result.
	 */
	private final
	ConcretePauseOnResultHandler
	                           m_on_result_handler = new ConcretePauseOnResultHandler(); // onActivityResult・onRequestPermissionResult
	/**
	 * Keeps dialogs and child activities from stacking. Each button, the back key and a long click
	 * return early when it is true, and set it before opening a dialog or child activity. Dialog
	 * buttons and cancels clear it, and so does every activity result. It is saved in the instance
	 * state so that a dialog surviving a rotation keeps blocking input.
	 */
	private boolean            m_is_dlg_opening  = false;          // ダイアログが開いているためVIEW無効化フラグ

	private TextView           m_txt_fname;        // [TextView]開いているファイル名
	private HorizontalScrollView m_sv_fname;       // [HorizontalScrollView]ファイル名スクロール
	/**
	 * Only one of the two toolbar scrollers exists. onCreate keeps the horizontal one in portrait
	 * and the vertical one otherwise, and every later use checks m_hsv_tbar for null to choose the
	 * axis.
	 */
	private HorizontalScrollView m_hsv_tbar;       // [HorizontalScrollView]ツールバー・横スクロール
	private ScrollView         m_sv_tbar;          // [ScrollView]ツールバー・縦スクロール
	private Button             m_btn_save;         // [Button]上書き保存
	private Button             m_btn_detail;       // [Button]詳細表示
	private ListView           m_lv_summary;       // [ListView]日記要約リスト
	/**
	 * List scroll state captured just before a child activity or dialog starts, so
	 * setSelectionFromTop can put the list back when the result arrives; 0 and 0 mean the top of
	 * the list.
	 */
	private int                m_lv_position;      // [int]ListView.FirstVisiblePosition
	private int                m_lv_y;             // [int]ListView.getChildAt(0).getTop()

	private final static int REQUEST_ADD = 0;    // 子Activity:EditActivity・日記追加
	private final static int REQUEST_EDIT = 1;   // 子Activity:EditActivity・日記編集
	private final static int REQUEST_DETAIL = 2; // 子Activity:DetailActivity

	/**
	 * The save codes 4 to 7 carry the SaveAfterMode through the file dialog: saveAs picks the code
	 * from the mode, and pauseOnActivityResult turns the code back into that mode.
	 */
	private final static int REQUEST_FILE_LOAD = 3;            // [子Activity:SelFileDlg]「開く」ダイアログ・読み込み
	private final static int REQUEST_FILE_SAVE_THEN_NONE = 4;  // [子Activity:SelFileDlg]「上書き保存」「名前を付けて保存」
	private final static int REQUEST_FILE_SAVE_THEN_NEW = 5;   // [子Activity:SelFileDlg]「新規作成」・保存処理
	private final static int REQUEST_FILE_SAVE_THEN_OPEN = 6;  // [子Activity:SelFileDlg]「開く」・保存処理
	private final static int REQUEST_FILE_SAVE_THEN_FINISH = 7;// [子Activity:SelFileDlg]「アプリ終了」・保存処理

	// ----------------------------------------------------------------------
	// onCreate
	// 開く
	//   param:savedInstanceState, getIntent().getData()
	// 復帰
	//   bundle:KEY_LV_POSITION, KEY_LV_Y, KEY_FNAME_SCROLL_X, KEY_TBAR_SCROLL_X, KEY_IS_DLG_OPENING
	// ----------------------------------------------------------------------
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A launcher start (ACTION_MAIN) that is not the root of its task finishes at once and
		// shows nothing, which leaves the task's existing screen in front.
		if ((Intent.ACTION_MAIN.equals(intent.getAction())) && (!isTaskRoot())) {
			finish();
			return;
		}
		setContentView(R.layout.main);

		// View取得
		m_txt_fname = (TextView)findViewById(R.id.txt_fname);
		// Portrait layouts provide hsv_tbar and landscape layouts provide sv_tbar. The other field
		// is set to null, and that null is what later code tests to pick the scroll axis.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			m_hsv_tbar = (HorizontalScrollView)findViewById(R.id.hsv_tbar);
			m_sv_tbar = null;
		}
		else {
			m_hsv_tbar = null;
			m_sv_tbar = (ScrollView)findViewById(R.id.sv_tbar);
		}
		m_sv_fname = (HorizontalScrollView)findViewById(R.id.sv_fname);
		Button btn_new = (Button)findViewById(R.id.btn_new);
		Button btn_open = (Button)findViewById(R.id.btn_open);
		m_btn_save = (Button)findViewById(R.id.btn_save);
		Button btn_save_as = (Button)findViewById(R.id.btn_save_as);
		m_btn_detail = (Button)findViewById(R.id.btn_detail);
		Button btn_add = (Button)findViewById(R.id.btn_add);
		m_lv_summary = (ListView)findViewById(R.id.lv_diary);
		Button btn_ver = (Button)findViewById(R.id.btn_version);
		Button btn_end = (Button)findViewById(R.id.btn_end);

		btn_new.setOnClickListener(new OnBtnNew());
		btn_open.setOnClickListener(new OnBtnOpen());
		m_btn_save.setOnClickListener(new OnBtnSave());
		btn_save_as.setOnClickListener(new OnBtnSaveAs());
		m_btn_detail.setOnClickListener(new OnBtnDetail());
		btn_add.setOnClickListener(new OnBtnAdd());
		btn_ver.setOnClickListener(new OnBtnVersion());
		btn_end.setOnClickListener(new OnBtnEnd());
		m_lv_summary.setOnItemClickListener(new OnSummaryClick());
		m_lv_summary.setOnItemLongClickListener(new OnSummaryLongClick());

		// [Event]ファイル名設定・パーミッションチェック・要約リスト表示
		m_txt_fname.setText("");
		// On API 23 to 32, when storage read permission is denied and no rationale is due, both
		// storage permissions are requested and onCreate stops here.
		// pauseOnRequestPermissionsResult later repeats the fresh-start branch below. Above API 32
		// the check is skipped entirely.
		if ((Build.VERSION.SDK_INT >= 23) && (Build.VERSION.SDK_INT <= 32) &&
				(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) &&
				(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
			return;
		}
		DiaryApp app = (DiaryApp)getApplication();
		// A fresh start branches on the intent action: no action finishes; any action other than
		// MAIN, such as VIEW, loads the intent's data URI; MAIN clears temporary files and reloads
		// the file the data manager last held, if there is one.
		if (savedInstanceState == null) {
			// [Event]リスト位置設定・ACTION_MAIN・ACTION_VIEW
			m_lv_position = 0;
			m_lv_y = 0;

			String act = intent.getAction();
			if (act == null) {
				// ACTION無し、終了
				finish();
			}
			else if (!Intent.ACTION_MAIN.equals(act)) {
				// ACTION_VIEW、ProgressDlg表示・非同期読込処理
				OpenTask progress = new OpenTask(FileContract.getInstance(this, intent.getData()));
				// The task takes its state number in its constructor, so the number passed to the
				// progress dialog is fixed before the thread runs. is_start is false here, so a
				// load error finishes the activity.
				progress.start();
				ProgressDlgFragment.show(getSupportFragmentManager(), progress.getStateNo(), false);
			}
			else {
				// ACTION_MAIN、一時ファイル削除
				DataMgr data = app.getData();
				// The current file is read before clear() so the reload target is still known
				// after the data is reset.
				data.clearTmp();
				FileContract file = data.getFile();
				data.clear();
				if (file != null) {
					// ProgressDlg表示・非同期読込処理
					OpenTask progress = new OpenTask(file);
					progress.start();
					// is_start is true here, so a failed reload shows the error but keeps the
					// activity open.
					ProgressDlgFragment.show(getSupportFragmentManager(), progress.getStateNo(), true);
				}
				else {
					// リスト表示・上書きボタン無効
					setFNameTitle(-1);
					// With no file to reload, the list is built from the cleared data, and the
					// title task sets the title and the overwrite button without restoring any
					// scroll.
					ArrayList<DiaryData> lst = app.getData().getData();
					DiaryListAdapter list_adp = new DiaryListAdapter(this, lst);
					m_lv_summary.setAdapter(list_adp);
					m_btn_detail.setEnabled(!(lst.isEmpty()));
				}
			}
		}
		else {
			// リスト設定・サマリ表示
			setFNameTitle(-1);
			// After recreation the data still lives in the application object, so the list is
			// rebuilt from it. The title refresh just above is cancelled by the second
			// setFNameTitle call below, which also restores the saved file-name scroll.
			ArrayList<DiaryData> lst = app.getData().getData();
			DiaryListAdapter list_adp = new DiaryListAdapter(this, lst);
			m_lv_summary.setAdapter(list_adp);
			// Example: if the list was saved with first visible item 12 whose top was at -30
			// pixels, setSelectionFromTop(12, -30) puts that row back, partly scrolled off the
			// top.
			m_lv_position = savedInstanceState.getInt(KEY_LV_POSITION);
			m_lv_y = savedInstanceState.getInt(KEY_LV_Y);
			m_lv_summary.setSelectionFromTop(m_lv_position, m_lv_y);
			m_btn_detail.setEnabled(!(lst.isEmpty()));

			// ファイル名・ツールバースクロール設定
			setFNameTitle(savedInstanceState.getInt(KEY_FNAME_SCROLL_X));
			// The toolbar scroll is posted so it runs after layout. Until it runs,
			// m_run_tbar_scroll holds the target, so onSaveInstanceState can save it even though
			// the view has not scrolled yet.
			m_run_tbar_scroll = new TBarScroll(savedInstanceState.getInt(KEY_TBAR_SCROLL_X));
			if (m_hsv_tbar != null)
				m_hsv_tbar.post(m_run_tbar_scroll);
			else
				m_sv_tbar.post(m_run_tbar_scroll);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request-code handling for these results is written in the pauseOnActivityResult
		// override of the handler class below.
		m_on_result_handler.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		m_on_result_handler.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onBackPressed() {
		// Back never finishes directly. It asks for confirmation through FinishCheckDlgFragment,
		// and it is ignored while another dialog holds the flag.
		if (m_is_dlg_opening)
			return;
		m_is_dlg_opening = true;
		FinishCheckDlgFragment.show(getSupportFragmentManager());
	}

	/**
	 * Instance-state keys. The file-name scroll entry may hold -1, which setFNameTitle treats as
	 * no scroll to restore.
	 */
	private final static String KEY_LV_POSITION  = "list view position";
	private final static String KEY_LV_Y         = "list view Y";
	private final static String KEY_FNAME_SCROLL_X = "file name scroll-x";
	private final static String KEY_TBAR_SCROLL_X= "tbar-scroll-x";
	private final static String KEY_IS_DLG_OPENING = "is dialog opening";
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// 復帰用設定
		if ((m_lv_summary != null) && (m_lv_summary.getAdapter() != null) && (!m_lv_summary.getAdapter().isEmpty()) &&
				(m_lv_summary.getChildAt(0) != null)) {
			// The live position is used only when the list has an adapter with items and a
			// laid-out first child. Otherwise the values captured before the last child activity
			// are saved, so a list that is not laid out yet is not reset to the top.
			outState.putInt(KEY_LV_POSITION, m_lv_summary.getFirstVisiblePosition());
			outState.putInt(KEY_LV_Y, m_lv_summary.getChildAt(0).getTop());
		}
		else {
			outState.putInt(KEY_LV_POSITION, m_lv_position);
			outState.putInt(KEY_LV_Y, m_lv_y);
		}
		// A pending scroll wins over the view's current offset. A running title task still holds
		// the position it will post, and a posted but unrun FNameScroll holds its target. Only
		// when neither exists is the current scroll read.
		if (m_title_task != null)
			outState.putInt(KEY_FNAME_SCROLL_X, m_title_task.m_pos);
		else if (m_run_fname_scroll != null)
			outState.putInt(KEY_FNAME_SCROLL_X, m_run_fname_scroll.m_x);
		else
			outState.putInt(KEY_FNAME_SCROLL_X, m_sv_fname.getScrollX());
		// The toolbar follows the same order: a pending TBarScroll's target first, otherwise the
		// current X offset in portrait or the current Y offset in landscape.
		if (m_run_tbar_scroll != null)
			outState.putInt(KEY_TBAR_SCROLL_X, m_run_tbar_scroll.m_pos);
		else if (m_hsv_tbar != null)
			outState.putInt(KEY_TBAR_SCROLL_X, m_hsv_tbar.getScrollX());
		else
			outState.putInt(KEY_TBAR_SCROLL_X, m_sv_tbar.getScrollY());
		outState.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only the dialog flag is restored here; the list and scroll values are read from the same
		// bundle in onCreate.
		super.onRestoreInstanceState(savedInstanceState);

		// 実行中フラグ
		m_is_dlg_opening = savedInstanceState.getBoolean(KEY_IS_DLG_OPENING);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The running progress thread is stopped here. When the progress fragment resumes, it
		// calls load or save again, which starts a new ProgressTask for the same state number.
		m_on_result_handler.pause();
		if (m_progress_task != null)
			m_progress_task.stopThread();
	}
	@Override
	protected void onResume() {
		super.onResume();
		m_on_result_handler.resume();
	}
	@Override
	protected void onDestroy() {
		// Pending work that touches views is cancelled before destruction: the title task's
		// message, and any queued file-name or toolbar scroll runnable on whichever toolbar view
		// exists.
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
		super.onDestroy();
	}

	//==========================================================
	// ツールバー・ファイル名スクロール
	//==========================================================
	private FNameScroll m_run_fname_scroll = null;
	/**
	 * Applies a restored file-name scroll after layout. run clears m_run_fname_scroll first, so
	 * onSaveInstanceState stops treating the position as pending.
	 */
	private class FNameScroll implements Runnable {
		private final int m_x;
		private FNameScroll(int x) {
			m_x = x;
		}
		public void run() {
			m_run_fname_scroll = null;
			m_sv_fname.scrollTo(m_x, 0);
		}
	}
	private TBarScroll m_run_tbar_scroll = null;
	/**
	 * Toolbar counterpart of FNameScroll; m_pos is an X offset in portrait and a Y offset in
	 * landscape.
	 */
	private class TBarScroll implements Runnable {
		private final int m_pos;
		private TBarScroll(int pos) {
			m_pos = pos;
		}
		public void run() {
			m_run_tbar_scroll = null;
			if (m_hsv_tbar != null)
				m_hsv_tbar.scrollTo(m_pos, 0);
			else
				m_sv_tbar.scrollTo(0, m_pos);
		}
	}

	//==========================================================
	// ファイル名表示
	//==========================================================
	private SetTitleTask       m_title_task  = null;   // ファイル名設定・非同期処理スレッド

	/**
	 * Refreshes the file-name title and the overwrite button on a worker thread. pos is the
	 * file-name scroll X to restore once the text is set, or -1 to leave the scroll alone.
	 * Example: setFNameTitle(120) sets the title and then posts a scroll to X=120.
	 */
	private void setFNameTitle(int pos) {
		// An earlier task still running is cancelled, so it cannot clear the newer one.
		if (m_title_task != null)
			m_title_task.cancel();
		m_title_task = new SetTitleTask(pos);
		m_title_task.start();
	}
	/**
	 * Worker that builds the title from the data manager and asks the file whether it can be
	 * written. It sends the result to the main looper as message 0, through a handler created in
	 * the constructor and bound to the main looper.
	 */
	private class SetTitleTask extends Thread {
		private final int m_pos;
		private final Handler m_handler;
		private boolean m_is_cancel = false;

		private SetTitleTask(int pos) {
			m_pos = pos;
			m_handler = new Handler(Looper.getMainLooper(), new SetTitleHandler(pos));
		}
		@Override
		public void run() {
			DataMgr data = ((DiaryApp)getApplication()).getData();
			FileContract file = data.getFile();
			// Example: with no file the title is "無題", and with unsaved changes it becomes "無題 *".
			// An open file gets the same " *" added to its display path.
			String fname = (file == null) ? "無題" : file.getDisplayPath();
			String title = data.isModify() ? fname + " *" : fname;
			Message msg = m_handler.obtainMessage(0);
			// arg1 is 1 only for an existing, writable file. A new diary or a read-only file gets
			// 0, which disables the overwrite button.
			msg.arg1 = (file != null) ? ((file.canWrite()) ? 1 : 0) : 0;
			msg.obj = title;
			// After cancel the send is skipped. cancel also removes message 0, so a message queued
			// just before the cancel is dropped as well.
			if (!m_is_cancel)
				m_handler.sendMessage(msg);
		}

		private void cancel() {
			m_is_cancel = true;
			m_handler.removeMessages(0);
		}
	}
	/**
	 * Main-thread side of SetTitleTask. It clears m_title_task so onSaveInstanceState reads the
	 * scroll from elsewhere, sets the text, posts the scroll only when pos is 0 or more, and
	 * enables the overwrite button from arg1.
	 */
	private class SetTitleHandler implements Handler.Callback {
		private final int m_pos;
		private SetTitleHandler(int pos) {
			m_pos = pos;
		}
		public boolean handleMessage(Message msg) {
			m_title_task = null;
			m_txt_fname.setText((String)msg.obj);
			if (m_pos >= 0) {
				m_run_fname_scroll = new FNameScroll(m_pos);
				m_sv_fname.post(m_run_fname_scroll);
			}
			m_btn_save.setEnabled(msg.arg1 == 1);
			return true;
		}
	}

	//==========================================================
	// ボタンイベント
	//==========================================================
	// 「新規作成」Event
	// 変更有りダイアログ
	//   dlg:SaveCheckDlgFragment show with "save after mode"=NEW_AFTER_SAVE
	// 変更無し
	//   non:clear, ファイル名表示
	private class OnBtnNew implements View.OnClickListener {
		/**
		 * Only the unsaved-changes branch checks and sets the dialog flag. The clean branch resets
		 * at once, leaving detail and overwrite disabled for the empty diary.
		 */
		public void onClick(View v) {
			// データ初期化・要約リスト初期化・詳細設定・上書き保存設定
			DataMgr data = ((DiaryApp)getApplication()).getData();
			if (data.isModify()) {
				if (m_is_dlg_opening)
					return;
				m_is_dlg_opening = true;
				// The NEW mode travels in the dialog arguments: yes saves and then starts a new
				// diary; no starts one without saving.
				SaveCheckDlgFragment.show(getSupportFragmentManager(), SaveAfterMode.NEW_AFTER_SAVE);
			}
			else {
				// ファイル名設定、リスト設定
				data.clear();
				setFNameTitle(-1);
				ArrayList<DiaryData> lst = data.getData();
				DiaryListAdapter list_adp = new DiaryListAdapter(DiaryActivity.this, lst);
				m_lv_summary.setAdapter(list_adp);
				m_btn_detail.setEnabled(false);
				m_btn_save.setEnabled(false);
			}
		}
	}
	// 「開く」Event
	// 変更有りダイアログ
	//   dlg:SaveCheckDlgFragment show with "save after mode"=OPEN_AFTER_SAVE
	// 変更無し
	//   SelFileDlg表示
	private class OnBtnOpen implements View.OnClickListener {
		/**
		 * With unsaved changes, the save check dialog takes over in OPEN mode. Otherwise the file
		 * dialog opens in load mode at the current file's URI, or null with no file, with filters
		 * for diary files (preselected, index 0) and all files.
		 */
		public void onClick(View v) {
			if (m_is_dlg_opening)
				return;
			m_is_dlg_opening = true;
			DataMgr data = ((DiaryApp)getApplication()).getData();
			if (data.isModify())
				SaveCheckDlgFragment.show(getSupportFragmentManager(), SaveAfterMode.OPEN_AFTER_SAVE);
			else {
				Intent intent = new Intent(DiaryActivity.this, SelFileDlg.class);
				intent.putExtra(getString(R.string.SelFileIntentMode), SelFileDlg.FMODE.LOAD);
				FileContract file = data.getFile();
				if (file == null)
					intent.putExtra(getString(R.string.SelFileIntentFile), (Parcelable)null);
				else
					intent.putExtra(getString(R.string.SelFileIntentFile), file.getUri());
				SelFileDlg.FilterList flt = new SelFileDlg.FilterList();
				flt.addFilter(new SelFileDlg.Filter("日記帳ファイル", "dly"));
				flt.addFilter(new SelFileDlg.Filter("全てのファイル", "*"));
				intent.putExtra(getString(R.string.SelFileIntentFilter), flt);
				intent.putExtra(getString(R.string.SelFileIntentFilterIndex), 0);
				startActivityForResult(intent, REQUEST_FILE_LOAD);
			}
		}
	}
	// 「上書き保存」Event
	private class OnBtnSave implements View.OnClickListener {
		/**
		 * Overwrites the current file when one is set; save falls back to the save-as file dialog
		 * when there is none.
		 */
		public void onClick(View v) {
			save(SaveAfterMode.NONE_AFTER_SAVE);
		}
	}
	// 「名前を付けて保存」Event
	private class OnBtnSaveAs implements View.OnClickListener {
		public void onClick(View v) {
			saveAs(SaveAfterMode.NONE_AFTER_SAVE);
		}
	}
	// 「詳細表示」Event
	private class OnBtnDetail implements View.OnClickListener {
		/**
		 * Opens the detail screen at entry 0. It passes the current toolbar and file-name scroll
		 * offsets, and the REQUEST_DETAIL result hands them back so they can be restored.
		 */
		public void onClick(View v) {
			if (m_is_dlg_opening)
				return;
			m_is_dlg_opening = true;
			// Captures the list position to restore after returning; an empty list, or one not
			// laid out yet, falls back to the top.
			if ((m_lv_summary != null) && (m_lv_summary.getAdapter() != null) && (!m_lv_summary.getAdapter().isEmpty()) &&
					(m_lv_summary.getChildAt(0) != null)) {
				m_lv_position = m_lv_summary.getFirstVisiblePosition();
				m_lv_y = m_lv_summary.getChildAt(0).getTop();
			}
			else {
				m_lv_position = 0;
				m_lv_y = 0;
			}
			Intent intent = new Intent(DiaryActivity.this, DetailActivity.class);
			intent.putExtra(getString(R.string.DetailIntentExtraIndex), 0);
			if (m_hsv_tbar != null)
				intent.putExtra(getString(R.string.DetailIntentExtraTBarScrollPos), m_hsv_tbar.getScrollX());
			else
				intent.putExtra(getString(R.string.DetailIntentExtraTBarScrollPos), m_sv_tbar.getScrollY());
			intent.putExtra(getString(R.string.DetailIntentExtraFNameScrollX), m_sv_fname.getScrollX());
			startActivityForResult(intent, REQUEST_DETAIL);
		}
	}
	// 「追加」Event
	// 変更有り・無し 共通
	//   non:日記追加画面表示
	private class OnBtnAdd implements View.OnClickListener {
		/**
		 * Starts the editor for a new entry with the current date and time and empty text. No
		 * selection index is put in this intent, and the result arrives as REQUEST_ADD.
		 */
		public void onClick(View v) {
			if (m_is_dlg_opening)
				return;
			m_is_dlg_opening = true;
			if ((m_lv_summary != null) && (m_lv_summary.getAdapter() != null) && (!m_lv_summary.getAdapter().isEmpty()) &&
					(m_lv_summary.getChildAt(0) != null)) {
				m_lv_position = m_lv_summary.getFirstVisiblePosition();
				m_lv_y = m_lv_summary.getChildAt(0).getTop();
			}
			else {
				m_lv_position = 0;
				m_lv_y = 0;
			}
			Intent intent = new Intent(DiaryActivity.this, EditActivity.class);
			intent.putExtra(getString(R.string.IntentExtraDate), Calendar.getInstance());
			intent.putExtra(getString(R.string.IntentExtraData), "");
			intent.putExtra(getString(R.string.IntentExtraNew), true);
			startActivityForResult(intent, REQUEST_ADD);
		}
	}
	// 「バージョン」Event
	private class OnBtnVersion implements View.OnClickListener {
		public void onClick(View v) {
			if (m_is_dlg_opening)
				return;
			m_is_dlg_opening = true;
			// Opens the version dialog; its cancel clears the flag.
			VersionDlgFragment.show(getSupportFragmentManager());
		}
	}
	// 「終了」Event
	// 変更有りダイアログ
	//   dlg:SaveCheckDlgFragment show with "save after mode"=FINISH_AFTER_SAVE
	// 変更無し
	//   non:finish
	private class OnBtnEnd implements View.OnClickListener {
		/**
		 * With unsaved changes, finishing waits for the save check dialog in FINISH mode;
		 * otherwise the activity finishes at once.
		 */
		public void onClick(View v) {
			if (m_is_dlg_opening)
				return;
			m_is_dlg_opening = true;
			if (((DiaryApp)getApplication()).getData().isModify())
				SaveCheckDlgFragment.show(getSupportFragmentManager(), SaveAfterMode.FINISH_AFTER_SAVE);
			else
				finish();
		}
	}

	//==========================================================
	// サマリークリック
	//==========================================================
	private class OnSummaryClick implements AdapterView.OnItemClickListener {
		/**
		 * Works like the detail button, but opens the detail screen at the tapped row's position
		 * instead of 0.
		 */
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			if (m_is_dlg_opening)
				return;
			m_is_dlg_opening = true;
			if ((m_lv_summary != null) && (m_lv_summary.getAdapter() != null) && (!m_lv_summary.getAdapter().isEmpty()) &&
					(m_lv_summary.getChildAt(0) != null)) {
				m_lv_position = m_lv_summary.getFirstVisiblePosition();
				m_lv_y = m_lv_summary.getChildAt(0).getTop();
			}
			else {
				m_lv_position = 0;
				m_lv_y = 0;
			}
			Intent intent = new Intent(DiaryActivity.this, DetailActivity.class);
			intent.putExtra(getString(R.string.DetailIntentExtraIndex), position);
			if (m_hsv_tbar != null)
				intent.putExtra(getString(R.string.DetailIntentExtraTBarScrollPos), m_hsv_tbar.getScrollX());
			else
				intent.putExtra(getString(R.string.DetailIntentExtraTBarScrollPos), m_sv_tbar.getScrollY());
			intent.putExtra(getString(R.string.DetailIntentExtraFNameScrollX), m_sv_fname.getScrollX());
			startActivityForResult(intent, REQUEST_DETAIL);
		}
	}

	//==========================================================
	// サマリー・ロングクリック
	//==========================================================
	private class OnSummaryLongClick implements AdapterView.OnItemLongClickListener {
		/**
		 * Returns true on both paths, so the long press is consumed. The menu dialog receives the
		 * row position.
		 */
		public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
			if (m_is_dlg_opening)
				return true;
			m_is_dlg_opening = true;
			OperationMenuDlgFragment.show(getSupportFragmentManager(), position);
			return true;
		}
	}

	//----------------------------------------------------------------------
	// DiaryData削除
	// 引数：position
	//----------------------------------------------------------------------
	private void del(int position) {
		// The scroll offset is read before the adapter is replaced, because a new adapter puts the
		// list back at its top; the pair is applied again afterwards. The entry is removed by the
		// id of the adapter item at position, not by the position itself. getChildAt(0) is read
		// directly, so this expects to be reached from a row's menu while rows are visible.
		int pos0 = m_lv_summary.getFirstVisiblePosition();
		int y0 = m_lv_summary.getChildAt(0).getTop();

		// データ削除・サマリ表示・ファイル名表示
		final DiaryListAdapter list_adp = (DiaryListAdapter)m_lv_summary.getAdapter();
		DataMgr data = ((DiaryApp)getApplication()).getData();
		final DiaryData del_data = (DiaryData)list_adp.getItem(position);
		if (del_data != null) {
			data.delData(del_data.m_id);
			final DiaryListAdapter new_adp = new DiaryListAdapter(this, data.getData());
			m_lv_summary.setAdapter(new_adp);
			m_lv_summary.setSelectionFromTop(pos0, y0);
			m_btn_detail.setEnabled(!(data.getData().isEmpty()));
			// Refreshes the title so it shows the data manager's modified state after the delete.
			setFNameTitle(-1);
		}
	}

//==========================================================
// 非同期ファイル処理
//==========================================================
	public static class ProgressDlgFragment extends DialogFragment {
		/**
		 * Non-cancelable "読込中" progress dialog for a load. Its arguments carry the state number
		 * and is_start, so after recreation onResume can attach a new ProgressTask to the same
		 * load through load().
		 */
		private final static String KEY_STATE_NO = "state_no";
		private final static String KEY_IS_START = "is start";
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDlg dlg = new ProgressDlg(getActivity());
			dlg.setMessage("読込中");
			setCancelable(false);
			return dlg;
		}
		@Override
		public void onResume() {
			super.onResume();
			Bundle args = getArguments();
			((DiaryActivity)getActivity()).load((ProgressDlg)getDialog(), args.getInt(KEY_STATE_NO), args.getBoolean(KEY_IS_START));
		}
		private static void show(FragmentManager fm, int state_no, boolean is_start) {
			ProgressDlgFragment dlg = new ProgressDlgFragment();
			Bundle args = new Bundle();
			args.putInt(KEY_STATE_NO, state_no);
			args.putBoolean(KEY_IS_START, is_start);
			dlg.setArguments(args);
			dlg.show(fm, ProgressDlgFragment.class.getSimpleName());
		}
	}
	// 非同期Open処理
	// 引数：state_no  Open失敗時ErrMsgで使用
	//---------------------------------------------------------------------------
	/** 読込進捗ダイアログ */
	private void load(ProgressDlg dlg, int state_no, boolean is_start) {
		StateOfProgress state = ((DiaryApp)getApplication()).getData().getStateOfProgress();
		m_progress_task = new ProgressTask(dlg, state_no, state,
				new Handler(Looper.getMainLooper(), new DisplayHandler()), new OpenErrRunnable(state_no, is_start));
		m_progress_task.start();
	}
	// 非同期OpenTask処理
	// getStateNo:非同期処理番号
	//---------------------------------------------------------------------------
	/** 開く非同期処理クラス */
	private class OpenTask extends Thread {
		/**
		 * Loader thread. The constructor runs on the caller's thread and takes a new state number
		 * from state.clear(), so callers can pass that number to the progress dialog right after
		 * start.
		 */
		private final FileContract m_file;
		private final int m_no;
		private OpenTask(FileContract file) {
			m_file = file;
			StateOfProgress state = ((DiaryApp)getApplication()).getData().getStateOfProgress();
			m_no = state.clear();
		}
		/** 非同期番号取得 */
		private int getStateNo() {
			return m_no;
		}

		// 開く非同期処理
		public void run() {
			// 開く処理
			DataMgr data = ((DiaryApp)getApplication()).getData(); // スレッド内で呼び直す
			StateOfProgress state = data.getStateOfProgress();
			try {
				// On ControlException, the error text (the file's display path followed by the
				// exception message) is stored under this load's number, and the thread returns
				// without calling end. On success, end marks completion and a final message with
				// no object is set.
				data.load(m_file, m_no);
			} catch (ControlException e) {
				state.setError(m_no, m_file.getDisplayPath() + e.getMessage());
				return;
			}
			state.end(m_no);
			state.setMessage(m_no, 0, 0, null);
		}
	}
	/**
	 * Main-thread success path of a load. It drops the finished task, rebuilds the list from the
	 * loaded data and selects the last entry. Example: 30 loaded entries select index 29. Detail
	 * is enabled only when entries exist.
	 */
	private class DisplayHandler implements Handler.Callback {
		public boolean handleMessage(Message msg) {
			// サマリー表示・ファイル名表示
			m_progress_task = null;
			DiaryApp app = (DiaryApp)getApplication();
			ArrayList<DiaryData> lst = app.getData().getData();
			DiaryListAdapter list_adp = new DiaryListAdapter(DiaryActivity.this, lst);
			m_lv_summary.setAdapter(list_adp);
			m_lv_summary.setSelection(lst.size() - 1);
			m_btn_detail.setEnabled(!(lst.isEmpty()));
			setFNameTitle(-1);
			return true;
		}
	}
	/**
	 * Failure path of a load. It sets the dialog flag and shows the error stored for this state
	 * number; is_start decides in ShowMsgDlgFragment whether the activity stays open.
	 */
	private class OpenErrRunnable implements Runnable {
		private final int m_no;
		private final boolean m_is_start;
		private OpenErrRunnable(int no, boolean is_start) {
			m_no = no;
			m_is_start = is_start;
		}
		public void run() {
			// AlertDialogでエラー表示
			m_progress_task = null;
			DiaryApp app = (DiaryApp)getApplication();
			StateOfProgress state = app.getData().getStateOfProgress();
			m_is_dlg_opening = true;
			ShowMsgDlgFragment.show(getSupportFragmentManager(), "エラー", state.getErrorMessage(m_no), m_is_start);
		}
	}
	/**
	 * Error dialog for a failed load. OK and cancel both clear the dialog flag, finish the
	 * activity when is_start is false (as for a load from a VIEW intent), and refresh the title.
	 */
	public static class ShowMsgDlgFragment extends DialogFragment {
		private final static String KEY_TITLE = "title";
		private final static String KEY_MESSAGE = "message";
		private final static String KEY_IS_START = "is start";
		private boolean m_is_start;
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(args.getString(KEY_TITLE));
			builder.setMessage(args.getString(KEY_MESSAGE));
			// m_is_start is set here from the arguments, so after recreation both OnMsgOk and
			// onCancel see the right value.
			m_is_start = args.getBoolean(KEY_IS_START);
			builder.setPositiveButton("OK", new OnMsgOk());
			return builder.create();
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			DiaryActivity activity = (DiaryActivity)getActivity();
			activity.m_is_dlg_opening = false;
			if (!m_is_start)
				activity.finish();
			activity.setFNameTitle(-1);
		}
		private static void show(FragmentManager fm, String title, String message, boolean is_start) {
			ShowMsgDlgFragment dlg = new ShowMsgDlgFragment();
			Bundle args = new Bundle();
			args.putString(KEY_TITLE, title);
			args.putString(KEY_MESSAGE, message);
			args.putBoolean(KEY_IS_START, is_start);
			dlg.setArguments(args);
			dlg.show(fm, ShowMsgDlgFragment.class.getSimpleName());
		}
		private class OnMsgOk implements DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int which) {
				DiaryActivity activity = (DiaryActivity)getActivity();
				activity.m_is_dlg_opening = false;
				if (!m_is_start)
					activity.finish();
				activity.setFNameTitle(-1);
			}
		}
	}

//==========================================================
// ダイアログ
//==========================================================
	public static class FinishCheckDlgFragment extends DialogFragment {
		/**
		 * Exit confirmation shown from the back key. Yes finishes at once when nothing changed;
		 * otherwise it opens the save check in FINISH mode and leaves the dialog flag set for that
		 * next dialog. No and cancel clear the flag.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("確認");
			builder.setMessage("終了しますか？");
			builder.setPositiveButton("はい", new OnFinishOk());
			builder.setNeutralButton("いいえ", new OnFinishNo());
			return builder.create();
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			((DiaryActivity)getActivity()).m_is_dlg_opening = false;
			super.onCancel(dialog);
		}
		public static void show(FragmentManager fm) {
			FinishCheckDlgFragment dlg = new FinishCheckDlgFragment();
			dlg.show(fm, FinishCheckDlgFragment.class.getSimpleName());
		}
		private class OnFinishOk implements DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int which) {
				DiaryActivity activity = (DiaryActivity)getActivity();
				if (((DiaryApp)activity.getApplication()).getData().isModify())
					SaveCheckDlgFragment.show(activity.getSupportFragmentManager(), SaveAfterMode.FINISH_AFTER_SAVE);
				else {
					activity.m_is_dlg_opening = false;
					activity.finish();
				}
			}
		}
		private class OnFinishNo implements DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int which) {
				((DiaryActivity)getActivity()).m_is_dlg_opening = false;
			}
		}
	}
	/**
	 * Edit and delete menu for a long-pressed row, titled with the entry's date taken from the
	 * data manager's list at the stored position. Example: an entry whose Calendar.MONTH is 2
	 * shows month 3, because months count from zero.
	 */
	public static class OperationMenuDlgFragment extends DialogFragment {
		private final static String KEY_SELECT_POSITION = "select position";
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			int index = getArguments().getInt(KEY_SELECT_POSITION);
			DiaryData item = ((DiaryApp)getActivity().getApplication()).getData().getData().get(index);
			Calendar date = item.m_date;
			builder.setTitle(date.get(Calendar.YEAR) + "/" + (date.get(Calendar.MONTH) + 1) + "/" +
					date.get(Calendar.DAY_OF_MONTH) + "のデータ");
			builder.setItems(new String[]{"編集", "削除"}, new OnMenuClick(index));
			builder.setNegativeButton("キャンセル", new OnMenuCancel());
			return builder.create();
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			((DiaryActivity)getActivity()).m_is_dlg_opening = false;
			super.onCancel(dialog);
		}
		private static void show(FragmentManager fm, int select_pos) {
			OperationMenuDlgFragment dlg = new OperationMenuDlgFragment();
			Bundle args = new Bundle();
			args.putInt(KEY_SELECT_POSITION, select_pos);
			dlg.setArguments(args);
			dlg.show(fm, OperationMenuDlgFragment.class.getSimpleName());
		}
		private class OnMenuClick implements DialogInterface.OnClickListener {
			private final int m_sel_pos;
			private OnMenuClick(int sel_pos) {
				m_sel_pos = sel_pos;
			}
			public void onClick(DialogInterface dialog, int which) {
				// Edit starts the editor, and the dialog flag stays set until its result arrives.
				// Delete hands off to a confirmation dialog, which also keeps the flag set.
				switch (which) {
					case 0: // 編集
						((DiaryActivity)getActivity()).edit(m_sel_pos);
						break;
					case 1: // 削除
						DelCheckDlgFragment.show(getActivity().getSupportFragmentManager(), m_sel_pos);
						break;
				}
			}
		}
		private class OnMenuCancel implements DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int which) {
				((DiaryActivity)getActivity()).m_is_dlg_opening = false;
			}
		}
	}
	/** 項目選択時編集 */
	private void edit(int item_pos) {
		// Captures the list scroll, then opens the editor for an existing entry with its position,
		// date and text. The REQUEST_EDIT result uses the position to find the entry's id in the
		// adapter.
		if ((m_lv_summary != null) && (m_lv_summary.getAdapter() != null) && (!m_lv_summary.getAdapter().isEmpty()) &&
				(m_lv_summary.getChildAt(0) != null)) {
			m_lv_position = m_lv_summary.getFirstVisiblePosition();
			m_lv_y = m_lv_summary.getChildAt(0).getTop();
		}
		else {
			m_lv_position = 0;
			m_lv_y = 0;
		}

		DataMgr data = ((DiaryApp)getApplication()).getData();
		DiaryData item = data.getData().get(item_pos);
		Intent intent = new Intent(this, EditActivity.class);
		intent.putExtra(getString(R.string.IntentExtraSelPos), item_pos);
		intent.putExtra(getString(R.string.IntentExtraDate), item.m_date);
		intent.putExtra(getString(R.string.IntentExtraData), item.m_str);
		intent.putExtra(getString(R.string.IntentExtraNew), false);
		startActivityForResult(intent, REQUEST_EDIT);
	}
	/**
	 * Delete confirmation. Yes clears the flag and deletes the entry at the stored position
	 * through del; no and cancel only clear the flag.
	 */
	public static class DelCheckDlgFragment extends DialogFragment {
		private final static String KEY_SELECT_POSITION = "select position";
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("確認");
			builder.setMessage("削除していいですか？");
			int index = getArguments().getInt(KEY_SELECT_POSITION);
			builder.setPositiveButton("はい", new OnDel(index));
			builder.setNegativeButton("いいえ", new OnDelNo());
			return builder.create();
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			((DiaryActivity)getActivity()).m_is_dlg_opening = false;
			super.onCancel(dialog);
		}
		private static void show(FragmentManager fm, int select_pos) {
			DelCheckDlgFragment dlg = new DelCheckDlgFragment();
			Bundle args = new Bundle();
			args.putInt(KEY_SELECT_POSITION, select_pos);
			dlg.setArguments(args);
			dlg.show(fm, DelCheckDlgFragment.class.getSimpleName());
		}
		private class OnDel implements DialogInterface.OnClickListener {
			private final int m_sel_pos;
			private OnDel(int sel_pos) {
				m_sel_pos = sel_pos;
			}
			public void onClick(DialogInterface dialog, int which) {
				DiaryActivity activity = (DiaryActivity)getActivity();
				activity.m_is_dlg_opening = false;
				activity.del(m_sel_pos);
			}
		}
		private class OnDelNo implements DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int which) {
				((DiaryActivity)getActivity()).m_is_dlg_opening = false;
			}
		}
	}
	/**
	 * Wraps VersionDlg in a fragment; cancel clears the dialog flag.
	 */
	public static class VersionDlgFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new VersionDlg(getActivity());
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			((DiaryActivity)getActivity()).m_is_dlg_opening = false;
			super.onCancel(dialog);
		}
		private static void show(FragmentManager fm) {
			VersionDlgFragment dlg = new VersionDlgFragment();
			dlg.show(fm, VersionDlgFragment.class.getSimpleName());
		}
	}
	/**
	 * What follows a save: nothing, a new diary, opening another file, or finishing. The mode
	 * travels as a Serializable in dialog arguments, as the object of SaveTask's final message,
	 * and as request codes 4 to 7 through the file dialog.
	 */
	private enum SaveAfterMode {NONE_AFTER_SAVE, NEW_AFTER_SAVE, OPEN_AFTER_SAVE, FINISH_AFTER_SAVE}
	/**
	 * Failure path of a save. It shows the stored error with retry and cancel, passing on the mode
	 * and the target file so a retry saves to the same URI.
	 */
	private class SaveErrRunnable implements Runnable {
		private final int m_no;
		private final SaveAfterMode m_mode;
		private final FileContract m_file;
		private SaveErrRunnable(int no, SaveAfterMode mode, FileContract file) {
			m_no = no;
			m_mode = mode;
			m_file = file;
		}
		public void run() {
			// AlertDialogでエラー表示
			m_progress_task = null;
			DiaryApp app = (DiaryApp)getApplication();
			StateOfProgress state = app.getData().getStateOfProgress();
			m_is_dlg_opening = true;
			ShowSaveMsgDlgFragment.show(getSupportFragmentManager(), "エラー", state.getErrorMessage(m_no), m_mode, m_file);
		}
	}

	/** 上書き保存・名前を付けて保存 */
	private void save(SaveAfterMode mode) {
		// Overwrite goes straight to the background save when a file is set. With no file, the
		// save-as dialog is shown, and that path checks the dialog flag.
		FileContract file = ((DiaryApp)getApplication()).getData().getFile();
		if (file == null)
			saveAs(mode);
		else
			save(file, mode);
	}
	/** save・Saveタスク表示 */
	private void save(final FileContract file, final SaveAfterMode mode) {
		// Starts the save thread, then shows the progress dialog with the thread's state number,
		// the mode and the file URI in its arguments, so all three survive recreation.
		SaveTask progress = new SaveTask(file, mode);
		progress.start();
		SaveProgressDlgFragment.show(getSupportFragmentManager(), progress.m_no, mode, file);
	}

	/**
	 * Non-cancelable "保存中" dialog. Each onResume rebuilds the mode and the file from the arguments
	 * and calls the four-argument save to attach a new ProgressTask.
	 */
	public static class SaveProgressDlgFragment extends DialogFragment {
		private final static String KEY_STATE_NO = "state no";
		private final static String KEY_SAVE_AFTER_MODE = "save after mode";
		private final static String KEY_FILE = "file";
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDlg dlg = new ProgressDlg(getActivity());
			dlg.setMessage("保存中");
			setCancelable(false);
			return dlg;
		}
		@Override
		public void onResume() {
			super.onResume();
			Bundle args = getArguments();
			SaveAfterMode mode = (SaveAfterMode)DeprecationClass.getSerializable(args, KEY_SAVE_AFTER_MODE);
			FileContract file = FileContract.getInstance(getActivity(), DeprecationClass.getUri(args, KEY_FILE));
			((DiaryActivity)getActivity()).save((ProgressDlg)getDialog(), args.getInt(KEY_STATE_NO), mode, file);
		}

		private static void show(FragmentManager fm, int state_no, SaveAfterMode mode, FileContract file) {
			SaveProgressDlgFragment dlg = new SaveProgressDlgFragment();
			Bundle args = new Bundle();
			args.putInt(KEY_STATE_NO, state_no);
			args.putSerializable(KEY_SAVE_AFTER_MODE, mode);
			args.putParcelable(KEY_FILE, file.getUri());
			dlg.setArguments(args);
			dlg.show(fm, SaveProgressDlgFragment.class.getSimpleName());
		}
	}
	/**
	 * Wires the progress task for a save: SavedHandler for success, and SaveErrRunnable with the
	 * same mode and file for failure.
	 */
	private void save(ProgressDlg dlg, int state_no, SaveAfterMode mode, FileContract file) {
		StateOfProgress state = ((DiaryApp)getApplication()).getData().getStateOfProgress();
		m_progress_task = new ProgressTask(dlg, state_no, state,
				new Handler(Looper.getMainLooper(), new SavedHandler()), new SaveErrRunnable(state_no, mode, file));
		m_progress_task.start();
	}

	// 非同期Save処理
	// 引数：file  保存先
	//       mode  保存後処理
	//---------------------------------------------------------------------------
	/** 上書き保存・名前を付けて保存非同期処理 */
	private class SaveTask extends Thread {
		/**
		 * Save thread that takes its state number in the constructor, as OpenTask does. run writes
		 * the data to the file and records any ControlException as an error under that number. On
		 * success it ends the state and hands the mode over as the message object, which
		 * SavedHandler reads from msg.obj as a SaveAfterMode.
		 */
		private final FileContract m_file;
		private final SaveAfterMode m_mode;
		private final int m_no;
		private SaveTask(FileContract file, SaveAfterMode mode) {
			m_file = file;
			m_mode = mode;
			StateOfProgress state = ((DiaryApp)getApplication()).getData().getStateOfProgress();
			m_no = state.clear();
		}
		// 保存非同期処理
		public void run() {
			// 保存処理
			DataMgr data = ((DiaryApp)getApplication()).getData(); // スレッド内で呼び直す
			StateOfProgress state = data.getStateOfProgress();
			try {
				data.save(m_file);
			} catch (ControlException e) {
				state.setError(m_no, m_file.getDisplayPath() + e.getMessage());
				return;
			}
			state.end(m_no);
			state.setMessage(m_no, 0, 0, m_mode);
		}
	}
	// 後続処理
	// 引数：mode  NONE_AFTER_SAVE・NEW_AFTER_SAVE=新規作成・OPEN_AFTER_SAVE=開く・FINISH_AFTER_SAVE=アプリ終了
	//---------------------------------------------------------------------------
	/** 保存後処理:新規作成・開く・アプリ終了 */
	private void execAfterSave(SaveAfterMode mode) {
		// Carries out the step chosen before saving. NEW resets to an empty diary, as the new
		// button's clean branch does; OPEN shows the load file dialog, as the open button does;
		// FINISH ends the activity. NONE_AFTER_SAVE matches no case and does nothing. This also
		// runs after a declined or failed save.
		switch (mode) {
			case NEW_AFTER_SAVE: // 新規作成
				// データ初期化・要約リスト初期化・詳細設定・上書き保存設定
				DataMgr data = ((DiaryApp)getApplication()).getData();
				data.clear();
				setFNameTitle(-1);
				ArrayList<DiaryData> lst = data.getData();
				DiaryListAdapter list_adp = new DiaryListAdapter(DiaryActivity.this, lst);
				m_lv_summary.setAdapter(list_adp);
				m_btn_detail.setEnabled(false);
				m_btn_save.setEnabled(false);
				break;
			case OPEN_AFTER_SAVE: // 開く
				Intent intent = new Intent(DiaryActivity.this, SelFileDlg.class);
				intent.putExtra(getString(R.string.SelFileIntentMode), SelFileDlg.FMODE.LOAD);
				FileContract file = ((DiaryApp)getApplication()).getData().getFile();
				if (file == null)
					intent.putExtra(getString(R.string.SelFileIntentFile), (Parcelable)null);
				else
					intent.putExtra(getString(R.string.SelFileIntentFile), file.getUri());
				SelFileDlg.FilterList flt = new SelFileDlg.FilterList();
				flt.addFilter(new SelFileDlg.Filter("日記帳ファイル", "dly"));
				flt.addFilter(new SelFileDlg.Filter("全てのファイル", "*"));
				intent.putExtra(getString(R.string.SelFileIntentFilter), flt);
				intent.putExtra(getString(R.string.SelFileIntentFilterIndex), 0);
				startActivityForResult(intent, REQUEST_FILE_LOAD);
				break;
			case FINISH_AFTER_SAVE: // アプリ終了
				finish();
				break;
		}
	}
	/**
	 * Asks whether to save unsaved changes before a new, open or finish step. Yes clears the flag
	 * and saves with the mode, which may open save-as; no runs the step without saving. Cancel and
	 * dismissal only clear the flag.
	 */
	public static class SaveCheckDlgFragment extends DialogFragment {
		private final static String KEY_SAVE_AFTER_MODE = "save after mode";
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("確認");
			builder.setMessage("変更があります。保存しますか？");
			SaveAfterMode mode = (SaveAfterMode)DeprecationClass.getSerializable(getArguments(), KEY_SAVE_AFTER_MODE);
			builder.setPositiveButton("はい", new OnSaveOk(mode));
			builder.setNeutralButton("いいえ", new OnSaveNo(mode));
			builder.setNegativeButton("キャンセル", new OnSaveCancel());
			return builder.create();
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			((DiaryActivity)getActivity()).m_is_dlg_opening = false;
			super.onCancel(dialog);
		}
		private static void show(FragmentManager fm, SaveAfterMode mode) {
			SaveCheckDlgFragment dlg = new SaveCheckDlgFragment();
			Bundle args = new Bundle();
			args.putSerializable(KEY_SAVE_AFTER_MODE, mode);
			dlg.setArguments(args);
			dlg.show(fm, SaveCheckDlgFragment.class.getSimpleName());
		}
		private class OnSaveOk implements DialogInterface.OnClickListener {
			private final SaveAfterMode m_mode;
			private OnSaveOk(SaveAfterMode mode) {
				m_mode = mode;
			}
			public void onClick(DialogInterface dialog, int which) {
				DiaryActivity activity = (DiaryActivity)getActivity();
				activity.m_is_dlg_opening = false;
				activity.save(m_mode);
			}
		}
		private class OnSaveNo implements DialogInterface.OnClickListener {
			private final SaveAfterMode m_mode;
			private OnSaveNo(SaveAfterMode mode) {
				m_mode = mode;
			}
			public void onClick(DialogInterface dialog, int which) {
				DiaryActivity activity = (DiaryActivity)getActivity();
				activity.m_is_dlg_opening = false;
				activity.execAfterSave(m_mode);
			}
		}
		private class OnSaveCancel implements DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int which) {
				((DiaryActivity)getActivity()).m_is_dlg_opening = false;
			}
		}
	}
	/**
	 * Save error dialog. Retry saves again to the same URI with the same mode. Cancel, by button
	 * or by dismissal, runs the after-save step anyway, so a pending new, open or finish goes
	 * ahead even though the save failed.
	 */
	public static class ShowSaveMsgDlgFragment extends DialogFragment {
		private final static String KEY_TITLE = "title";
		private final static String KEY_MESSAGE = "message";
		private final static String KEY_SAVE_AFTER_MODE = "save after mode";
		private final static String KEY_FILE = "file";
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			FragmentActivity activity = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			Bundle args = getArguments();
			builder.setTitle(args.getString(KEY_TITLE));
			builder.setMessage(args.getString(KEY_MESSAGE));
			builder.setPositiveButton("再試行", new OnSaveMsgOk());
			builder.setNegativeButton("キャンセル", new OnSaveMsgNo());
			return builder.create();
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			DiaryActivity activity = (DiaryActivity)getActivity();
			Bundle args = getArguments();
			activity.m_is_dlg_opening = false;
			activity.execAfterSave((SaveAfterMode)DeprecationClass.getSerializable(args, KEY_SAVE_AFTER_MODE));
			super.onCancel(dialog);
		}
		private static void show(FragmentManager fm, String title, String message, SaveAfterMode mode, FileContract file) {
			ShowSaveMsgDlgFragment dlg = new ShowSaveMsgDlgFragment();
			Bundle args = new Bundle();
			args.putString(KEY_TITLE, title);
			args.putString(KEY_MESSAGE, message);
			args.putSerializable(KEY_SAVE_AFTER_MODE, mode);
			args.putParcelable(KEY_FILE, file.getUri());
			dlg.setArguments(args);
			dlg.show(fm, ShowSaveMsgDlgFragment.class.getSimpleName());
		}
		private class OnSaveMsgOk implements DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int which) {
				final DiaryActivity activity = (DiaryActivity)getActivity();
				activity.m_is_dlg_opening = false;
				Bundle args = getArguments();
				SaveAfterMode mode = (SaveAfterMode)DeprecationClass.getSerializable(args, KEY_SAVE_AFTER_MODE);
				activity.save(FileContract.getInstance(activity, DeprecationClass.getUri(args, KEY_FILE)), mode);
			}
		}
		private class OnSaveMsgNo implements DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int which) {
				DiaryActivity activity = (DiaryActivity)getActivity();
				activity.m_is_dlg_opening = false;
				activity.execAfterSave((SaveAfterMode)DeprecationClass.getSerializable(getArguments(), KEY_SAVE_AFTER_MODE));
			}
		}
	}
	/**
	 * Main-thread success path of a save: it drops the task, refreshes the title and runs the
	 * after-save step for the mode in msg.obj.
	 */
	private class SavedHandler implements Handler.Callback {
		public boolean handleMessage(Message msg) {
			// ファイル名設定・保存後処理
			m_progress_task = null;
			setFNameTitle(-1);
			execAfterSave((SaveAfterMode)msg.obj);
			return true;
		}
	}

	/** 名前を付けて保存 */
	private void saveAs(SaveAfterMode mode) {
		// Opens the file dialog in save mode at the current file, using the request code for the
		// mode. Example: OPEN_AFTER_SAVE starts request 6, and pauseOnActivityResult answers
		// request 6 by saving to the chosen URI with OPEN_AFTER_SAVE.
		if (m_is_dlg_opening)
			return;
		m_is_dlg_opening = true;
		Intent intent = new Intent(this, SelFileDlg.class);
		intent.putExtra(getString(R.string.SelFileIntentMode), SelFileDlg.FMODE.SAVE);
		FileContract file = ((DiaryApp)getApplication()).getData().getFile();
		if (file == null)
			intent.putExtra(getString(R.string.SelFileIntentFile), (Parcelable)null);
		else
			intent.putExtra(getString(R.string.SelFileIntentFile), file.getUri());
		SelFileDlg.FilterList flt = new SelFileDlg.FilterList();
		flt.addFilter(new SelFileDlg.Filter("日記帳ファイル", "dly"));
		flt.addFilter(new SelFileDlg.Filter("全てのファイル", "*"));
		intent.putExtra(getString(R.string.SelFileIntentFilter), flt);
		intent.putExtra(getString(R.string.SelFileIntentFilterIndex), 0);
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

	////////////////////////////////////////////////////////////
	// 復帰処理
	// 引数：requestCode・resultCode・intent
	//
	//   requestCode:REQUEST_ADD=EditActivity(追加)・REQUEST_EDIT=EditActivity(修正)
	//               REQUEST_DETAIL=DetailActivity
	//               REQUEST_FILE_LOAD=SelFileDlg・読み込み開始
	//               REQUEST_FILE_SAVE_THEN_NONE=SelFileDlg・保存
	//               REQUEST_FILE_SAVE_THEN_NEW=SelFileDlg・保存後新規作成
	//               REQUEST_FILE_SAVE_THEN_OPEN=SelFileDlg・保存後開く
	//               REQUEST_FILE_SAVE_THEN_FINISH=SelFileDlg・保存後終了
	////////////////////////////////////////////////////////////
	private class ConcretePauseOnResultHandler extends PauseOnResultHandler {

		/**
		 * Handles child results by request code. The dialog flag is cleared for every result,
		 * cancelled ones included, before a result other than RESULT_OK returns.
		 */
		@Override
		protected void pauseOnActivityResult(int requestCode, int resultCode, Intent intent) {
			m_is_dlg_opening = false;
			if (resultCode != RESULT_OK)
				return;

			switch (requestCode) {
				case REQUEST_ADD: // EditActivity(追加)
				case REQUEST_EDIT: { // EditActivity(修正)
					DataMgr data = ((DiaryApp)getApplication()).getData();
					DiaryListAdapter list_adp = (DiaryListAdapter)m_lv_summary.getAdapter();
					// The selection index comes from the editor's reply and defaults to 0 when it
					// is absent.
					int index = intent.getIntExtra(getString(R.string.IntentExtraSelPos), 0);
					Calendar date = (Calendar)DeprecationClass.getSerializable(intent, getString(R.string.IntentExtraDate));
					String str = intent.getStringExtra(getString(R.string.IntentExtraData));
					// id stays 0 when the edited row is not found in the adapter.
					int id = 0;
					switch (requestCode) {
						case REQUEST_ADD: // EditActivity(追加)
							id = data.addData(date, str);
							break;
						case REQUEST_EDIT: { // EditActivity(修正)
							DiaryData edit_data = (DiaryData)list_adp.getItem(index);
							if (edit_data != null) {
								id = data.editData(edit_data.m_id, date, str);
							}
							break;
						}
					}
					ArrayList<DiaryData> new_lst = data.getData();
					DiaryListAdapter new_adp = new DiaryListAdapter(DiaryActivity.this, new_lst);
					m_lv_summary.setAdapter(new_adp);
					// pos is where the added or edited entry now sits, found with indexOf against
					// a ChkDiaryData for the returned id (-1 when not found). Example: an edit at
					// row 4 that moves to row 7 jumps to row 7; if the entry stays at row 4, the
					// scroll captured before editing is restored.
					int pos = new_lst.indexOf(new ChkDiaryData(id));
					if (index != pos)
						m_lv_summary.setSelection(pos);
					else
						m_lv_summary.setSelectionFromTop(m_lv_position, m_lv_y);
					m_btn_detail.setEnabled(true);
					setFNameTitle(-1);
					break;
				}
				case REQUEST_DETAIL: // DetailActivity
					// The detail screen reports whether the data changed, and only then is the
					// list rebuilt. It jumps to the last entry when ChangeData is set; otherwise
					// it restores the scroll captured before opening the detail screen. The
					// toolbar and file-name scrolls are always taken back from the result.
					if (intent.getBooleanExtra(getString(R.string.DetailIntentExtraModify), false)) {
						ArrayList<DiaryData> lst = ((DiaryApp)getApplication()).getData().getData();
						DiaryListAdapter post_adp = new DiaryListAdapter(DiaryActivity.this, lst);
						m_lv_summary.setAdapter(post_adp);
						if (intent.getBooleanExtra(getString(R.string.DetailIntentExtraChangeData), false))
							m_lv_summary.setSelection(lst.size() - 1);
						else
							m_lv_summary.setSelectionFromTop(m_lv_position, m_lv_y);
						m_btn_detail.setEnabled(!(lst.isEmpty()));
						setFNameTitle(-1);
					}
					m_sv_fname.scrollTo(intent.getIntExtra(getString(R.string.DetailIntentExtraFNameScrollX), 0), 0);
					if (m_hsv_tbar != null)
						m_hsv_tbar.scrollTo(intent.getIntExtra(getString(R.string.DetailIntentExtraTBarScrollPos), 0), 0);
					else
						m_sv_tbar.scrollTo(0, intent.getIntExtra(getString(R.string.DetailIntentExtraTBarScrollPos), 0));
					break;
				// A file chosen in load mode is opened with is_start true, so a load error keeps
				// the activity open.
				case REQUEST_FILE_LOAD: { // SelFileDlg・開く
					Uri uri = DeprecationClass.getUri(intent, getString(R.string.SelFileIntentFile));
					FileContract file = FileContract.getInstance(DiaryActivity.this, uri);
					OpenTask task = new OpenTask(file);
					task.start();
					ProgressDlgFragment.show(getSupportFragmentManager(), task.getStateNo(), true);
					break;
				}
				// The four save codes differ only in the SaveAfterMode handed to save with the
				// chosen file.
				case REQUEST_FILE_SAVE_THEN_NONE: { // SelFileDlg・保存
					Uri uri = DeprecationClass.getUri(intent, getString(R.string.SelFileIntentFile));
					FileContract file = FileContract.getInstance(DiaryActivity.this, uri);
					save(file, SaveAfterMode.NONE_AFTER_SAVE);
					break;
				}
				case REQUEST_FILE_SAVE_THEN_NEW: { // SelFileDlg・保存後新規作成
					Uri uri = DeprecationClass.getUri(intent, getString(R.string.SelFileIntentFile));
					FileContract file = FileContract.getInstance(DiaryActivity.this, uri);
					save(file, SaveAfterMode.NEW_AFTER_SAVE);
					break;
				}
				case REQUEST_FILE_SAVE_THEN_OPEN: { // SelFileDlg・保存後開く
					Uri uri = DeprecationClass.getUri(intent, getString(R.string.SelFileIntentFile));
					FileContract file = FileContract.getInstance(DiaryActivity.this, uri);
					save(file, SaveAfterMode.OPEN_AFTER_SAVE);
					break;
				}
				case REQUEST_FILE_SAVE_THEN_FINISH: { // SelFileDlg・保存後終了
					Uri uri = DeprecationClass.getUri(intent, getString(R.string.SelFileIntentFile));
					FileContract file = FileContract.getInstance(DiaryActivity.this, uri);
					save(file, SaveAfterMode.FINISH_AFTER_SAVE);
					break;
				}
			}
		}

		/**
		 * Repeats the fresh-start branch of onCreate, which was skipped while the permission
		 * request was pending. It runs whenever grantResults has any entry, granted or denied, and
		 * resets the list scroll to the top.
		 */
		@Override
		protected void pauseOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			if (grantResults.length > 0) {
				m_lv_position = 0;
				m_lv_y = 0;

				Intent intent = getIntent();
				DiaryApp app = (DiaryApp)getApplication();
				String act = intent.getAction();
				if (act == null) {
					// ACTION無し、終了
					finish();
				}
				else if (!Intent.ACTION_MAIN.equals(act)) {
					// ACTION_VIEW、ProgressDlg表示・非同期読込処理
					OpenTask progress = new OpenTask(FileContract.getInstance(DiaryActivity.this, intent.getData()));
					progress.start();
					ProgressDlgFragment.show(getSupportFragmentManager(), progress.getStateNo(), false);
				}
				else {
					// ACTION_MAIN、一時ファイル削除
					DataMgr data = app.getData();
					data.clearTmp();
					FileContract file = data.getFile();
					data.clear();
					if (file != null) {
						// ProgressDlg表示・非同期読込処理
						OpenTask progress = new OpenTask(file);
						progress.start();
						ProgressDlgFragment.show(getSupportFragmentManager(), progress.getStateNo(), true);
					}
					else {
						// リスト設定・上書きボタン無効
						setFNameTitle(-1);
						ArrayList<DiaryData> lst = app.getData().getData();
						DiaryListAdapter list_adp = new DiaryListAdapter(DiaryActivity.this, lst);
						m_lv_summary.setAdapter(list_adp);
						m_btn_detail.setEnabled(!(lst.isEmpty()));
					}
				}
			}
		}

	}

}

/*
 * Runs between an outside request to open a diary file and DiaryActivity, deciding whether the
 * loaded diary must be saved first. onCreate finishes when that file is already loaded, asks
 * through SaveCheckPreDataDlgFragment when there are unsaved changes, and otherwise forwards the
 * intent. A save runs SaveTask on its own thread, which reports to StateOfProgress under a fresh
 * state number. SaveProgressDlgFragment then starts a ProgressTask on that number, with
 * SavedHandler, which forwards to DiaryActivity, and FileErrRunnable, which shows the retry
 * dialog. Without a current file, saveAs asks SelFileDlg for one and the result returns through
 * ConcretePauseOnResultHandler.
 */
package jp.fenroto.evenhead.diary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import jp.fenroto.evenhead.common.DeprecationClass;
import jp.fenroto.evenhead.common.FileContract;
import jp.fenroto.evenhead.common.PauseOnResultHandler;
import jp.fenroto.evenhead.common.ProgressDlg;
import jp.fenroto.evenhead.common.ProgressTask;
import jp.fenroto.evenhead.common.SelFileDlg;
import jp.fenroto.evenhead.common.StateOfProgress;

@SuppressWarnings("EmptyMethod")
public class TranslucentActivity extends FragmentActivity{
    /**
     * Request code for the SelFileDlg save request; results with other codes are ignored.
     */
    private static final int REQUEST_FILE_SAVE = 0;
    /**
     * onActivityResult passes results to it, and onPause and onResume pause and resume it; its
     * pauseOnActivityResult override does the work.
     */
    private final ConcretePauseOnResultHandler m_on_result_handler = new ConcretePauseOnResultHandler();
    /**
     * The task watching the current save. It is set by save(ProgressDlg, int, FileContract), set
     * back to null by SavedHandler and FileErrRunnable, and stopped in onPause.
     */
    private ProgressTask m_progress_task = null;

    /**
     * Error dialog shown when a save fails. The file goes into the arguments as its Uri so the
     * dialog can rebuild it after re-creation. The positive button saves to the same file again,
     * the negative button opens DiaryActivity without saving, and cancelling moves the task back
     * and finishes.
     */
    public static class ShowSaveMsgDlgFragment extends DialogFragment{
        private static final String KEY_MESSAGE = "message";
        private static final String KEY_TITLE = "title";
        private static final String KEY_FILE = "file";

        private static void show(FragmentManager fm, FileContract file, String str){
            final ShowSaveMsgDlgFragment dlg = new ShowSaveMsgDlgFragment();
            final Bundle args = new Bundle();
            args.putString(KEY_MESSAGE, str);
            args.putString(KEY_TITLE, "エラー");
            // file must not be null here, since its Uri is read at once.
            args.putParcelable(KEY_FILE, file.getUri());
            dlg.setArguments(args);
            dlg.show(fm, ShowSaveMsgDlgFragment.class.getSimpleName());
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final Bundle args = getArguments();
            builder.setTitle(args.getString(KEY_TITLE));
            builder.setMessage(args.getString(KEY_MESSAGE));
            FileContract file = FileContract.getInstance(activity, DeprecationClass.getUri(args, KEY_FILE));
            builder.setPositiveButton("再試行", new OnSaveMsgOk(file));
            builder.setNegativeButton("キャンセル", new OnSaveMsgNo());
            return builder.create();
        }

        /**
         * Giving up the save still opens the requested file in DiaryActivity.
         */
        private class OnSaveMsgNo implements DialogInterface.OnClickListener{
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((TranslucentActivity)getActivity()).openDiaryActivity();
            }
        }

        private class OnSaveMsgOk implements DialogInterface.OnClickListener{
            private final FileContract m_file;

            OnSaveMsgOk(FileContract file){
                m_file = file;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((TranslucentActivity)getActivity()).save(m_file);
            }
        }

        /**
         * Dismissing with Back moves the task behind others and finishes without opening the
         * requested file.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            final Activity activity = getActivity();
            activity.moveTaskToBack(true);
            activity.finish();
        }
    }

    /**
     * Runs through a Handler on the main looper, so the next activity is started on the UI thread;
     * it forgets the finished task before forwarding.
     */
    private class SavedHandler implements Handler.Callback{
        @Override
        public boolean handleMessage(Message msg) {
            m_progress_task = null;
            openDiaryActivity();
            return true;
        }
    }

    /**
     * Given to ProgressTask as its error action: it fetches the error text stored for its state
     * number and shows ShowSaveMsgDlgFragment for the same file.
     */
    private class FileErrRunnable implements Runnable{
        private final int m_no;
        private final FileContract m_file;

        private FileErrRunnable(int no, FileContract file){
            m_no = no;
            m_file = file;
        }

        @Override
        public void run() {
            m_progress_task = null;
            final StateOfProgress progress = ((DiaryApp)getApplication()).getData().getStateOfProgress();
            ShowSaveMsgDlgFragment.show(getSupportFragmentManager(), m_file, progress.getErrorMessage(m_no));
        }
    }

    /**
     * Progress dialog for a running save. Its arguments hold the state number and file, and
     * onResume starts a fresh ProgressTask on each resume. After onPause has stopped the previous
     * watcher, or after re-creation, the current dialog is therefore attached to the same run.
     */
    public static class SaveProgressDlgFragment extends DialogFragment{
        private static final String KEY_STATE_NO = "state_no";
        private static final String KEY_FILE = "file";

        private static void show(FragmentManager fm, int no, FileContract file){
            final SaveProgressDlgFragment dlg = new SaveProgressDlgFragment();
            final Bundle args = new Bundle();
            args.putInt(KEY_STATE_NO, no);
            args.putParcelable(KEY_FILE, file.getUri());
            dlg.setArguments(args);
            dlg.show(fm, SaveProgressDlgFragment.class.getSimpleName());
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ProgressDlg dlg = new ProgressDlg(getActivity());
            dlg.setMessage("保存中");
            setCancelable(false);
            return dlg;
        }

        @Override
        public void onResume() {
            super.onResume();
            final Bundle args = getArguments();
            final TranslucentActivity activity = (TranslucentActivity) getActivity();
            FileContract file = FileContract.getInstance(activity, DeprecationClass.getUri(args, KEY_FILE));
            // getDialog is cast to ProgressDlg because onCreateDialog returned one.
            activity.save((ProgressDlg) getDialog(), args.getInt(KEY_STATE_NO), file);
        }
    }

    /**
     * Writes the diary to m_file off the UI thread. The constructor runs on the calling thread and
     * takes a new state number from StateOfProgress.clear before start, so save(FileContract) can
     * hand that number to the dialog at once.
     */
    private class SaveTask extends Thread{
        private final int m_no;
        private final FileContract m_file;

        private SaveTask(FileContract file){
            m_file = file;
            m_no = ((DiaryApp)getApplication()).getData().getStateOfProgress().clear();
        }

        private int getStateNo(){
            return m_no;
        }

        @Override
        public void run() {
            final DataMgr data = ((DiaryApp)getApplication()).getData();
            final StateOfProgress progress = data.getStateOfProgress();
            try {
                data.save(m_file);
            }catch (ControlException err){
                // The error text is the display path followed directly by the exception message,
                // and run returns without calling end.
                progress.setError(m_no, m_file.getDisplayPath()+err.getMessage());
                return;
            }
            // On success the run is ended and an empty message (0, 0, null) is set for the same
            // number.
            progress.end(m_no);
            progress.setMessage(m_no, 0, 0, null);
        }
    }

    /**
     * Asks whether to save a loaded diary with unsaved changes before another file opens. The
     * positive answer saves, going through saveAs when there is no file yet; the negative one
     * opens DiaryActivity without saving; cancelling moves the task back and finishes.
     */
    public static class SaveCheckPreDataDlgFragment extends DialogFragment{
        private static void show(FragmentManager fm){
            final SaveCheckPreDataDlgFragment dlg = new SaveCheckPreDataDlgFragment();
            dlg.show(fm, SaveCheckPreDataDlgFragment.class.getSimpleName());
        }

        private class OnSavePreDataOk implements DialogInterface.OnClickListener{
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((TranslucentActivity)getActivity()).save();
            }
        }

        private class OnSavePreDataNo implements DialogInterface.OnClickListener{
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((TranslucentActivity)getActivity()).openDiaryActivity();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("確認");
            builder.setMessage("保存していないデータが開かれています。保存しますか？");
            builder.setPositiveButton("はい", new OnSavePreDataOk());
            builder.setNegativeButton("いいえ", new OnSavePreDataNo());
            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            final Activity activity = getActivity();
            activity.moveTaskToBack(true);
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this activity is the root of its task, no file check is made and the intent is
        // forwarded directly.
        if(isTaskRoot()){
            openDiaryActivity();
            return;
        }
        // After re-creation the restored dialog or save carries on, so nothing is asked again.
        if(savedInstanceState != null){
            return;
        }
        FileContract cur_file = FileContract.getInstance(this, getIntent().getData());
        DataMgr data = ((DiaryApp)getApplication()).getData();
        // If the same file is already loaded, this just finishes so whatever lies below shows
        // again; otherwise unsaved changes are asked about first.
        if(cur_file.equals(data.getFile())){
            finish();
        }else if(data.isModify()){
            SaveCheckPreDataDlgFragment.show(getSupportFragmentManager());
        }else{
            openDiaryActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        m_on_result_handler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        m_on_result_handler.pause();
        // Only the watching ProgressTask is stopped; SaveTask keeps writing, and
        // SaveProgressDlgFragment.onResume starts a new watcher on return.
        if(m_progress_task != null) {
            m_progress_task.stopThread();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_on_result_handler.resume();
    }

    /**
     * Forwards the original action, data and only the URI grant flags to DiaryActivity. CLEAR_TOP
     * brings an existing DiaryActivity forward by clearing the activities above it, and this
     * activity finishes.
     */
    private void openDiaryActivity(){
        final Intent intent = getIntent();
        final Intent newActivity = new Intent(this, DiaryActivity.class);
        newActivity.setAction(intent.getAction());
        newActivity.setData(intent.getData());
        newActivity.addFlags(intent.getFlags() & (Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                Intent.FLAG_GRANT_READ_URI_PERMISSION));
        newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newActivity.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(newActivity);
        finish();
    }

    /**
     * Saves to the current file, or asks for one first through saveAs when none is set.
     */
    private void save(){
        final FileContract cur_file = ((DiaryApp)getApplication()).getData().getFile();
        if(cur_file == null){
            saveAs();
        }else{
            save(cur_file);
        }
    }

    /**
     * The state number is fixed in SaveTask's constructor, so the dialog gets the same number the
     * thread reports under even though the thread is already running.
     */
    private void save(FileContract file){
        SaveTask task = new SaveTask(file);
        task.start();
        SaveProgressDlgFragment.show(getSupportFragmentManager(), task.getStateNo(), file);
    }

    /**
     * Called from SaveProgressDlgFragment.onResume; it replaces m_progress_task, whose previous
     * value onPause stops.
     */
    private void save(ProgressDlg dlg, int no, FileContract file){
        final StateOfProgress progress = ((DiaryApp)getApplication()).getData().getStateOfProgress();
        m_progress_task = new ProgressTask(dlg, no, progress, new Handler(Looper.getMainLooper(), new SavedHandler()), new FileErrRunnable(no, file));
        m_progress_task.start();
    }

    /**
     * Opens SelFileDlg in save mode with a diary-file filter on extension dly and an all-files
     * filter; index 0 preselects the first.
     */
    private void saveAs(){
        final Intent intent = new Intent(this, SelFileDlg.class);
        intent.putExtra(getString(R.string.SelFileIntentMode), SelFileDlg.FMODE.SAVE);
        final SelFileDlg.FilterList filter = new SelFileDlg.FilterList();
        filter.addFilter(new SelFileDlg.Filter("日記帳ファイル", "dly"));
        filter.addFilter(new SelFileDlg.Filter("全てのファイル", "*"));
        intent.putExtra(getString(R.string.SelFileIntentFilter), filter);
        intent.putExtra(getString(R.string.SelFileIntentFilterIndex), 0);
        startActivityForResult(intent, REQUEST_FILE_SAVE);
    }

    /**
     * For REQUEST_FILE_SAVE, OK saves to the chosen file through the progress dialog, and any
     * other result moves the task back and finishes without opening DiaryActivity.
     */
    private class ConcretePauseOnResultHandler extends PauseOnResultHandler {

        @Override
        protected void pauseOnActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode){
                case REQUEST_FILE_SAVE:
                    if (resultCode == Activity.RESULT_OK) {
                        Uri uri = DeprecationClass.getUri(data, getString(R.string.SelFileIntentFile));
                        final FileContract file = FileContract.getInstance(TranslucentActivity.this, uri);
                        save(file);
                    }else{
                        moveTaskToBack(true);
                        finish();
                    }
                    break;
            }
        }
    }
}

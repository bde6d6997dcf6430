/*
 * Runs a full-screen picker that returns a file to open, a name to save under, or a folder, across
 * plain paths and Storage Access Framework (SAF) grants. The intent's mode picks one SelectFile
 * strategy, which sets the layout and fills the view fields. Every navigation goes through
 * showFileList, which stops and joins the running ShowFileTask and then starts a new one; that
 * thread lists the folder and posts adapter and button updates through m_handler. The m_is_clicked
 * and m_is_dlg_opening flags stop taps and dialogs from firing twice, and the nested dialog
 * fragments clear them. The chosen Uri goes back through setResult.
 */
package jp.fenroto.evenhead.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class SelFileDlg extends FragmentActivity {
    /**
     * Bundle keys for the state that onSaveInstanceState writes and that onCreate and
     * onRestoreInstanceState read back.
     */
    private static final String KEY_LV_POSITION = "list view position";
    private static final String KEY_LV_Y = "list view Y";
    private static final String KEY_PATH_SCROLL_X = "path scroll-x";
    private static final String KEY_CMB_FKIND_POPUP = "popup for combo file kind";
    private static final String KEY_CMB_FKIND = "combo file kind";
    private static final String KEY_URI = "current uri";
    private static final String KEY_IS_CLICKED = "is clicked";
    private static final String KEY_IS_DLG_OPENING = "is dialog opening";

    /**
     * Request codes given to startActivityForResult by the SAF launchers and matched again in
     * ConcretePauseOnResultHandler.
     */
    private static final int REQUEST_ACTION_OPEN_DOCUMENT_TREE = 0;
    private static final int REQUEST_ACTION_OPEN_DOCUMENT = 1;
    private static final int REQUEST_ACTION_CREATE_DOCUMENT = 2;

    /**
     * The caller picks the mode through the SelFileIntentMode extra, and onCreate maps each value
     * to one SelectFile strategy.
     */
    public enum FMODE{ LOAD, SAVE, FOLDER }

    /**
     * Strategy for the current mode. It is set once in onCreate and then read by taps, by OK and
     * by the listing thread.
     */
    private SelectFile m_state = null;

    /**
     * The SelectFile constructor fills these fields for its layout. A mode whose layout lacks a
     * widget leaves that field null, which is why m_edit_fname, m_cmb_fkind, m_btn_new_folder and
     * m_btn_ok are null-checked throughout.
     */
    private HorizontalScrollView m_sv_path;
    private TextView m_txt_path;
    private ProgressBar m_pbar;
    private ListView m_lv_file;
    private ExtendEditText m_edit_fname;
    private ExtendSpinner m_cmb_fkind;
    private Button m_btn_up_folder;
    private Button m_btn_new_folder;
    private Button m_btn_ok;

    /**
     * Filters from the SelFileIntentFilter extra, indexed in step with the spinner items. It is
     * only read when the spinner exists, and null or empty means no filtering.
     */
    private FilterList m_filter;
    private FileListAdapter m_adapter;
    /**
     * The spinner position last acted on. OnCmbFKind compares against it, so a selection callback
     * for the position already listed does not start a second listing.
     */
    private int m_fkind = -1;	// 選択されているファイルの種類

    /**
     * Main-looper handler. The listing thread posts every view change through it, so the changes
     * run on the UI thread in the order they were posted.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    /**
     * Null means the root listing, which shows "/" and the persisted SAF grants instead of a
     * directory. showFileList sets it on the UI thread before the worker thread starts.
     */
    private DocumentFile m_cur_path;	// ディレクトリだけでいい
    /**
     * Listing thread for the current folder. showFileList stops and joins it before starting
     * another one, and FinishShowFileList sets it back to null once a listing has run to the end.
     */
    private ShowFileTask m_task = null;
    /**
     * Directories that can be read and written, found by getWritable along with their canonical
     * forms. addWritablePath uses them to add path steps that a folder listing does not return.
     */
    private ArrayList<File> m_writable_list;

    /**
     * Built by the worker thread in m_adapter's order, so a list position maps to the same entry
     * in both once the posted rows are in; taps read the adapter. A null entry is the "Storage
     * Access Framework" launcher row.
     */
    private ArrayList<DocumentFile> m_file_list;	// ファイルだけとは限らない

    /**
     * Document built from the SelFileIntentFile extra, or null when the caller passed none.
     * onCreate starts the listing from it, and OnFileLongClick keeps the grant that holds it from
     * being removed.
     */
    private DocumentFile m_ini_path;

    /**
     * OK and Cancel set this so a second tap is ignored. The message and overwrite dialogs clear
     * it so the user can try again.
     */
    private boolean m_is_clicked = false;
    /**
     * True while one of this activity's dialogs or the spinner popup is up, so a second one is not
     * stacked on top. The dialogs' close paths and the spinner's closeDialog reset it.
     */
    private boolean m_is_dlg_opening = false;

    /**
     * Receives activity results through PauseOnResultHandler. onPause and onResume pause and
     * resume it, and its override below does the actual handling.
     */
    private final ConcretePauseOnResultHandler m_on_result_handler =
            new ConcretePauseOnResultHandler();

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        Intent intent = getIntent();
        // The mode extra must be present: if it is missing, mode is null and switching on it
        // throws a NullPointerException.
        FMODE mode = FMODE.class.cast(getSerializableExtra(intent,
                getString(R.string.SelFileIntentMode)));
        // Each strategy's constructor calls setContentView and fills the view fields. This must
        // therefore run before any view is used below, starting with m_lv_file.
        switch( mode ) {
            case LOAD:
                m_state = new SelectLoadFile();
                break;
            case SAVE:
                m_state = new SelectSaveFile();
                break;
            case FOLDER:
                m_state = new SelectFolder();
                break;
        }
        // Stretches the activity's window to fill the screen in both directions.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );
        getWindow().setLayout( lp.width, lp.height );

        m_adapter = new FileListAdapter( this );
        m_lv_file.setAdapter( m_adapter );
        m_lv_file.setOnItemClickListener( new OnFileClick() );
        m_lv_file.setOnItemLongClickListener( new OnFileLongClick() );

        // Built before any listing starts, because the listing thread's addWritablePath reads
        // m_writable_list.
        getWritable();

        Serializable filters = getSerializableExtra(intent,
                getString(R.string.SelFileIntentFilter));
        // Only the load and save layouts have the kind spinner, so the filters are read only when
        // it exists.
        if( m_cmb_fkind != null ) {
            m_filter = FilterList.class.cast(filters);

            ArrayList<String> items = new ArrayList<>();
            // With no filters, one catch-all entry is shown and the listing thread applies no
            // filter.
            if( m_filter == null || m_filter.isEmpty() ) {
                items.add( "全てのファイル" );
            } else {
                for( Filter filter : m_filter.getList() ) {
                    items.add(filter.getName());
                }
            }
            ArrayAdapter<String> aa = new ArrayAdapter<>( this,
                    android.R.layout.simple_spinner_item, items );
            aa.setDropDownViewResource( R.layout.simple_spinner_dropdown_item );
            m_cmb_fkind.setAdapter(aa );
            m_cmb_fkind.setOnItemSelectedListener( new OnCmbFKind() );
            // Starts on the index the caller passed, or 0 if none was passed. showFileList then
            // reads this position to pick the filter.
            m_cmb_fkind.setSelection(intent.getIntExtra(
                    getString(R.string.SelFileIntentFilterIndex),
                    0));
            // Lets the spinner share m_is_dlg_opening with the activity's own dialogs.
            m_cmb_fkind.setClickCheckListener(new SpinnerClickCheckListener());
        }

        // An optional file or folder to start from. Below, a folder is listed as it is, and a file
        // has its parent listed with the name prefilled.
        Uri file = getUri(intent,
                getString(R.string.SelFileIntentFile));
        m_ini_path = null;
        if( file != null ) {
            m_ini_path = FileContract.buildDocumentFileFromUri(this, file);
        }

        // A fresh start picks the first folder to list. A recreated activity instead relists the
        // saved folder and scrolls back to the saved position.
        if( savedInstanceState == null ) {
            if( m_ini_path == null ) {
                // Falls back one step at a time until it finds a folder that exists and can be
                // written: public external storage first, then the app's external files folder,
                // then, on API 19 and up, the first usable per-volume app folder, then internal
                // app files, and finally the filesystem root if even that is null.
                File dir = Environment.getExternalStoragePublicDirectory( "" );
                if( dir == null || !dir.exists() || !dir.canWrite() ) {
                    dir = getExternalFilesDir( "" );
                }
                if( ( dir == null || !dir.exists() || !dir.canWrite() ) && Build.VERSION.SDK_INT >= 19 ) {
                    File[] dirs = ExternalFilesDirs.getDirs(this, null);
                    for( File f : dirs ) {
                        if( f != null && f.exists() && f.canWrite() ) {
                            dir = f;
                            break;
                        }
                    }
                }
                if( dir == null || !dir.exists() || !dir.canWrite() ) {
                    dir = getFilesDir();
                }
                if( dir == null ) {
                    dir = new File( "/" );
                }
                // The name field is cleared because a folder start has no file name to suggest.
                showFileList( DocumentFile.fromFile(dir), 0, 0 );
                if( m_edit_fname != null ) {
                    m_edit_fname.setText( "" );
                }
            } else {
                if( m_ini_path.isDirectory() ) {
                    showFileList(m_ini_path, 0, 0);
                    if( m_edit_fname != null ) {
                        m_edit_fname.setText( "" );
                    }
                } else {
                    // For an initial file, the file name is prefilled with the cursor placed at
                    // its end, and then the parent folder is listed; the listing thread enables
                    // OK from the name, so the name is set before it starts.
                    if( m_edit_fname != null ) {
                        String fname = m_ini_path.getName();
                        m_edit_fname.setText(fname);
                        m_edit_fname.setSelection(fname.length());
                    }
                    // An initial file with no known parent gives null here, which shows the root
                    // listing.
                    showFileList(getParentPath(m_ini_path), 0, 0);
                }
            }
        } else {
            // The saved kind is written into m_fkind before setSelection. The spinner's callback
            // then sees no change and does not start a second listing.
            if( m_cmb_fkind != null )
            {
                m_fkind = savedInstanceState.getInt(KEY_CMB_FKIND);
                m_cmb_fkind.setSelection( m_fkind );
            }

            // A saved null URI stands for the root listing and is passed on as null, so the root
            // view comes back.
            Uri cur_uri = getUri(savedInstanceState, KEY_URI);
            showFileList(cur_uri != null ? FileContract.buildDocumentFileFromUri(this, cur_uri) : null,
                    savedInstanceState.getInt(KEY_LV_POSITION),
                    savedInstanceState.getInt(KEY_LV_Y));
        }
        // Cancelled is the default result. Only the success paths replace it with RESULT_OK and a
        // data intent.
        setResult( RESULT_CANCELED );
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results are handed to m_on_result_handler. onPause and onResume pause and resume it, and
        // its pauseOnActivityResult does the work.
        super.onActivityResult(requestCode, resultCode, intent);
        m_on_result_handler.onActivityResult(requestCode, resultCode, intent);
    }
    @Override
    public void onBackPressed() {
        // Back climbs one folder and never closes the activity; only Cancel or a result does that.
        // At the root listing it does nothing. At a top folder it goes to the root listing only
        // when the mode offers SAF, and otherwise it stays where it is.
        if( m_cur_path == null ) {
            return;
        }
        DocumentFile parent = getParentPath(m_cur_path);
        if( parent != null || m_state.hasStorageAccessFramework() ) {
            showFileList( parent, 0, 0 );
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        m_on_result_handler.pause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        m_on_result_handler.resume();
    }
    @Override
    protected void onDestroy() {
        // Closes the spinner's popup before the activity is torn down.
        if( m_cmb_fkind != null ) {
            m_cmb_fkind.closeDialog();
        }
        super.onDestroy();
    }
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);

        if( m_cur_path == null ) {
            // Null is stored for the root listing, and onCreate reads it back as null.
            outState.putParcelable(KEY_URI, null);
        } else {
            outState.putParcelable(KEY_URI, m_cur_path.getUri());
        }

        // When nothing is listed, the list is restored to the top.
        if( m_file_list == null || m_file_list.isEmpty() ) {
            outState.putInt( KEY_LV_POSITION, 0 );
            outState.putInt( KEY_LV_Y, 0 );
        } else {
            outState.putInt( KEY_LV_POSITION, m_lv_file.getFirstVisiblePosition() );
            // The list is non-empty, but child 0 can still be null if it has not been laid out
            // yet; the list then starts at the top.
            View child = m_lv_file.getChildAt(0);
            outState.putInt( KEY_LV_Y, child == null ? 0 : child.getTop() );
        }
        if( m_cmb_fkind != null )
        {
            // Saves the spinner's own popup state so restoreManagedDialogs can reopen it.
            outState.putBundle( KEY_CMB_FKIND_POPUP, m_cmb_fkind.saveManagedDialogs() );
            outState.putInt( KEY_CMB_FKIND, m_cmb_fkind.getSelectedItemPosition() );
        }
        // The path bar's horizontal scroll, which PathScroll applies again after restore.
        outState.putInt( KEY_PATH_SCROLL_X, m_sv_path.getScrollX() );
        outState.putBoolean( KEY_IS_CLICKED, m_is_clicked );
        outState.putBoolean( KEY_IS_DLG_OPENING, m_is_dlg_opening );
    }
    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );

        if( m_cmb_fkind != null ) {
            m_cmb_fkind.restoreManagedDialogs(
                    savedInstanceState.getBundle(KEY_CMB_FKIND_POPUP));
        }
        // Posted so the scroll runs on a later pass of the UI thread, after the current restore
        // step.
        m_sv_path.post( new PathScroll( savedInstanceState.getInt( KEY_PATH_SCROLL_X ) ) );
        m_is_clicked = savedInstanceState.getBoolean( KEY_IS_CLICKED );
        m_is_dlg_opening = savedInstanceState.getBoolean( KEY_IS_DLG_OPENING );
    }

    /**
     * Per-mode behaviour: whether SAF is offered and how it is launched, whether files are listed
     * as well as folders, what a file tap does and what OK does. Each implementation's constructor
     * also sets the layout and fills the shared view fields.
     */
    interface SelectFile {
        boolean hasStorageAccessFramework();
        void doStorageAccessFramework();
        boolean isDisplayFile();
        void onFileClick(DocumentFile file);
        void onOk();
    }
    /**
     * Open mode. A tap on a file returns it at once; the layout has no OK button, so onOk is left
     * empty.
     */
    private class SelectLoadFile implements SelectFile {
        SelectLoadFile() {
            setContentView( R.layout.sel_file_load );
            m_sv_path = (HorizontalScrollView)findViewById( R.id.sv_sfl_path );
            m_txt_path = (TextView)findViewById( R.id.txt_sfl_path );
            m_pbar = (ProgressBar)findViewById( R.id.pbar_sfl );
            m_lv_file = (ListView)findViewById( R.id.lv_sfl_file );
            m_cmb_fkind = (ExtendSpinner)findViewById( R.id.cmb_sfl_file_kind );
            m_btn_up_folder = (Button)findViewById( R.id.btn_sfl_up_folder );

            Button btn_cancel = (Button)findViewById(R.id.btn_sfl_cancel);

            m_btn_up_folder.setOnClickListener(new OnBtnUpFolder() );
            btn_cancel.setOnClickListener( new OnCancel() );

            setTitle( "開く" );
        }
        @Override
        public boolean hasStorageAccessFramework() {
            // SAF is offered from API 19 onward, and the root listing then gets a launcher row.
            return Build.VERSION.SDK_INT >= 19;
        }
        @Override
        public void doStorageAccessFramework() {
            // On API 21 and up, a whole folder tree is picked. On 19 and 20, a single openable
            // file of any type is picked instead.
            if( Build.VERSION.SDK_INT >= 21 ) {
                Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT_TREE );
                startActivityForResult( intent, REQUEST_ACTION_OPEN_DOCUMENT_TREE );
            } else if( Build.VERSION.SDK_INT >= 19 ) {
                Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT );
                intent.addCategory( Intent.CATEGORY_OPENABLE );
                intent.setType( "*/*" );
                startActivityForResult( intent, REQUEST_ACTION_OPEN_DOCUMENT );
            }
        }
        @Override
        public void onFileClick(DocumentFile file) {
            // The listing thread is stopped and joined first, so no listing is still running when
            // the result is set and the activity finishes.
            if( m_task != null ) {
                m_task.stopTask();
                try {
                    m_task.join();
                } catch( InterruptedException e) {
                    // ignore
                }
            }
            Intent data = new Intent();
            data.putExtra(getString(R.string.SelFileIntentFile), file.getUri());
            setResult(RESULT_OK, data);
            finish();
        }
        @Override
        public boolean isDisplayFile() {
            return true;
        }
        @Override
        public void onOk() {
        }
    }
    /**
     * Save mode. A file tap copies its name into the name field, and OK resolves that name against
     * the current folder. It then either creates the file or asks before overwriting an existing
     * one.
     */
    private class SelectSaveFile implements SelectFile {
        SelectSaveFile() {
            setContentView(R.layout.sel_file_save);
            m_sv_path = (HorizontalScrollView) findViewById( R.id.sv_sfs_path );
            m_txt_path = (TextView)findViewById( R.id.txt_sfs_path );
            m_pbar = (ProgressBar)findViewById( R.id.pbar_sfs );
            m_lv_file = (ListView)findViewById( R.id.lv_sfs_file );
            m_edit_fname = (ExtendEditText)findViewById( R.id.edit_sfs_fname );
            m_btn_up_folder = (Button)findViewById( R.id.btn_sfs_up_folder );
            m_btn_new_folder = (Button)findViewById( R.id.btn_sfs_add_folder );
            m_cmb_fkind = (ExtendSpinner)findViewById( R.id.cmb_sfs_file_kind );
            m_btn_ok = (Button)findViewById(R.id.btn_sfs_save);

            Button btn_cancel = (Button)findViewById( R.id.btn_sfs_cancel );

            m_edit_fname.addTextChangedListener( new OnEditFName() );
            m_edit_fname.requestFocus();
            m_btn_ok.setOnClickListener( new OnOk() );
            btn_cancel.setOnClickListener( new OnCancel() );
            m_btn_up_folder.setOnClickListener(new OnBtnUpFolder() );
            m_btn_new_folder.setOnClickListener( new OnBtnNewFolder() );

            setTitle("名前をつけて保存");
        }
        @Override
        public boolean hasStorageAccessFramework() {
            return Build.VERSION.SDK_INT >= 19;
        }
        @Override
        public void doStorageAccessFramework() {
            // Uses the same tree picker on API 21 and up. On 19 and 20 the system create-document
            // screen picks the target file.
            if( Build.VERSION.SDK_INT >= 21 ) {
                Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT_TREE );
                startActivityForResult( intent, REQUEST_ACTION_OPEN_DOCUMENT_TREE );
            } else if( Build.VERSION.SDK_INT >= 19 ) {
                Intent intent = new Intent( Intent.ACTION_CREATE_DOCUMENT );
                intent.addCategory( Intent.CATEGORY_OPENABLE );
                intent.setType( "*/*" );
                startActivityForResult( intent, REQUEST_ACTION_CREATE_DOCUMENT );
            }
        }
        @Override
        public void onFileClick(DocumentFile file) {
            // Copies the tapped name into the field with the cursor at its end. The user still has
            // to press OK.
            String fname = file.getName();
            m_edit_fname.setText( fname );
            m_edit_fname.setSelection( fname.length() );
        }
        @Override
        public boolean isDisplayFile() {
            return true;
        }
        @Override
        public void onOk() {
            String fname;
            if( m_filter == null || m_filter.isEmpty() ) {
                fname = m_edit_fname.getText().toString();
            } else {
                fname = m_filter.get( m_cmb_fkind.getSelectedItemPosition() ).getFileName(m_edit_fname.getText().toString());
            }

            // An existing name leads to the overwrite question. A new name is created as an empty
            // document with any MIME type, and that new document is what gets returned.
            DocumentFile file = m_cur_path.findFile( fname );
            if( file == null ) {
                file = m_cur_path.createFile( "*/*", fname );
                if( file == null ) {
                    // On failure only the error dialog is shown. m_is_clicked stays set until that
                    // dialog clears it, so OK is blocked in the meantime.
                    if( m_is_dlg_opening ) {
                        return;
                    }
                    m_is_dlg_opening = true;
                    MsgDlgFragment.show( getSupportFragmentManager(), "エラー", "保存できません" );
                    return;
                }
                // Stops and joins any listing before the activity finishes with the new file.
                if( m_task != null ) {
                    m_task.stopTask();
                    try {
                        m_task.join();
                    } catch( InterruptedException e) {
                        // ignore
                    }
                }
                Intent data = new Intent();
                data.putExtra(getString(R.string.SelFileIntentFile), file.getUri());
                // The position of the chosen kind is returned along with the file.
                data.putExtra(getString(R.string.SelFileIntentFilterIndex),
                        m_cmb_fkind.getSelectedItemPosition());
                setResult(RESULT_OK, data);
                finish();
            } else {
                if( m_is_dlg_opening ) {
                    return;
                }
                m_is_dlg_opening = true;

                // The overwrite dialog takes the file URI and the kind, so it can return both
                // itself once the user agrees.
                OverwriteConfirmDlgFlagment.show(
                        getSupportFragmentManager(),
                        file,
                        m_cmb_fkind.getSelectedItemPosition());
            }
        }

        /**
         * Keeps OK enabled only while the current folder is writable and the name is not empty.
         * The listing thread applies the same rule when a folder opens.
         */
        class OnEditFName implements TextWatcher {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
                // ignore
            }
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
                // ignore
            }
            @Override
            public void afterTextChanged( Editable s ) {
                if( m_btn_ok == null ) {
                    return;
                }
                if( m_cur_path == null || !m_cur_path.canWrite() ) {
                    m_btn_ok.setEnabled( false );
                } else {
                    m_btn_ok.setEnabled( m_edit_fname == null || !m_edit_fname.getText().toString().isEmpty() );
                }
            }
        }
    }
    /**
     * Folder mode. Only directories are listed, file taps do nothing, and OK returns the folder
     * being shown.
     */
    private class SelectFolder implements SelectFile {
        SelectFolder() {
            setContentView(R.layout.sel_dir);
            m_sv_path = (HorizontalScrollView)findViewById(R.id.sv_sd_path);
            m_txt_path = (TextView)findViewById(R.id.txt_sd_path);
            m_pbar = (ProgressBar)findViewById(R.id.pbar_sd);
            m_lv_file = (ListView)findViewById(R.id.lv_sd_file);
            m_btn_up_folder = (Button)findViewById(R.id.btn_sd_up_folder);
            m_btn_new_folder = (Button)findViewById( R.id.btn_sd_add_folder );
            m_btn_ok = (Button)findViewById(R.id.btn_sd_ok);
            Button btn_cancel = (Button)findViewById(R.id.btn_sd_cancel);

            m_btn_ok.setOnClickListener(new OnOk() );
            btn_cancel.setOnClickListener(new OnCancel() );
            m_btn_up_folder.setOnClickListener( new OnBtnUpFolder() );
            m_btn_new_folder.setOnClickListener( new OnBtnNewFolder() );

            setTitle("フォルダ選択");
        }
        @Override
        public boolean hasStorageAccessFramework() {
            // Folder trees need API 21. Below that, the up button stays disabled at a top folder
            // and back does nothing there.
            return Build.VERSION.SDK_INT >= 21;
        }
        @Override
        public void doStorageAccessFramework() {
            if( Build.VERSION.SDK_INT >= 21 ) {
                Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT_TREE );
                startActivityForResult( intent, REQUEST_ACTION_OPEN_DOCUMENT_TREE );
            }
        }
        @Override
        public boolean isDisplayFile() {
            return false;
        }
        @Override
        public void onFileClick(DocumentFile file) {
            // do nothing
        }
        @Override
        public void onOk() {
            Intent data = new Intent();
            // Returns the URI of the listed folder. The listing thread disables OK at the root
            // listing and in folders that cannot be written.
            data.putExtra(getString(R.string.SelFileIntentFile), m_cur_path.getUri());
            setResult(RESULT_OK, data);
            finish();
        }
    }
    /**
     * Handles the SAF picker results: a picked tree is shown in the list, and a picked single file
     * is returned to the caller. A result that is not OK is ignored, and the current view stays as
     * it was.
     */
    private class ConcretePauseOnResultHandler extends PauseOnResultHandler {
        @Override
        protected void pauseOnActivityResult( int requestCode, int resultCode, Intent intent ) {
            if( resultCode != RESULT_OK ) {
                return;
            }
            switch( requestCode ) {
                case REQUEST_ACTION_OPEN_DOCUMENT_TREE: {
                    if( Build.VERSION.SDK_INT < 21 ) {
                        return;
                    }
                    Uri uri = intent.getData();
                    ContentResolver cr = getContentResolver();
                    // A picked tree that lies inside an existing grant is opened through that
                    // grant, and no new grant is taken. Older grants that lie inside the picked
                    // tree are released in favour of the new one.
                    List<UriPermission> perms = cr.getPersistedUriPermissions();

                    for( UriPermission perm : perms ) {
                        Uri parent = perm.getUri();
                        if( FileContract.isParent( SelFileDlg.this, parent, uri ) ) {
                            // The document is built from the covering grant together with the
                            // picked URI.
                            showFileList(FileContract.buildDocumentFile(SelFileDlg.this,
                                    parent, uri), 0, 0);
                            return;
                        } else if( FileContract.isParent( SelFileDlg.this, uri, parent ) ) {
                            // the new tree covers an older grant, so the older one is released
                            cr.releasePersistableUriPermission( parent,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
                        }
                    }
                    // The new tree is kept with read and write access that persists beyond this
                    // activity, and is then listed from its top.
                    cr.takePersistableUriPermission( uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
                    showFileList( DocumentFile.fromTreeUri( SelFileDlg.this, uri ), 0, 0 );
                }
                break;
                case REQUEST_ACTION_OPEN_DOCUMENT: {
                    if( Build.VERSION.SDK_INT < 19 ) {
                        return;
                    }
                    ContentResolver cr = getContentResolver();

                    Uri uri = intent.getData();

                    // A file that already has a persisted grant is returned as it is. Otherwise a
                    // read and write grant is taken first, so the access outlasts this activity.
                    List<UriPermission> perms = cr.getPersistedUriPermissions();
                    for( UriPermission perm : perms ) {
                        Uri old_uri = perm.getUri();
                        if( FileContract.equals( SelFileDlg.this, old_uri, uri ) ) {
                            Intent data = new Intent();
                            data.putExtra(getString(R.string.SelFileIntentFile), uri);
                            setResult(RESULT_OK, data);
                            finish();
                            return;
                        }
                    }
                    cr.takePersistableUriPermission( uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
                    Intent data = new Intent();
                    data.putExtra(getString(R.string.SelFileIntentFile), uri);
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
                // Same as the open case: the created document is returned, and a persisted grant
                // is taken only if the document does not have one yet.
                case REQUEST_ACTION_CREATE_DOCUMENT: {
                    if( Build.VERSION.SDK_INT < 19 ) {
                        return;
                    }
                    ContentResolver cr = getContentResolver();

                    Uri uri = intent.getData();

                    List<UriPermission> perms = cr.getPersistedUriPermissions();
                    for( UriPermission perm : perms ) {
                        Uri old_uri = perm.getUri();
                        if( FileContract.equals( SelFileDlg.this, old_uri, uri ) ) {
                            Intent data = new Intent();
                            data.putExtra(getString(R.string.SelFileIntentFile), uri);
                            setResult(RESULT_OK, data);
                            finish();
                            return;
                        }
                    }
                    cr.takePersistableUriPermission( uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
                    Intent data = new Intent();
                    data.putExtra(getString(R.string.SelFileIntentFile), uri);
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Collects the app's own folders, the shared storage root under several fixed spellings and,
     * on API 19 and up, each per-volume app folder. addWritable drops any that do not exist or
     * cannot be both read and written.
     */
    private void getWritable() {
        m_writable_list = new ArrayList<>();

        addWritable( getFilesDir() );
        addWritable( getExternalFilesDir( "" ) );
        addWritable( Environment.getExternalStoragePublicDirectory( "" ) );

        addWritable( Environment.getExternalStorageDirectory() );
        addWritable( new File( "/sdcard" ) );
        addWritable( new File( "/storage/self/primary" ) );
        addWritable( new File( "/mnt/user/0/primary" ) );

        if( Build.VERSION.SDK_INT >= 19 ) {
            for( File path : ExternalFilesDirs.getDirs(this, null) ) {
                addWritable(path);
            }
        }
    }

    /**
     * Adds a path and its canonical form, skipping duplicates by File equality. For example, if a
     * given path resolves through a link to another directory, both spellings are kept, so either
     * spelling of the current folder matches. The canonical form is checked only when the given
     * path was new.
     */
    private void addWritable( File path ) {
        if( path == null || !path.exists() || !path.canRead() || !path.canWrite() ) {
            return;
        }
        if( !m_writable_list.contains( path ) ) {
            m_writable_list.add( path );

            File can_path;
            try {
                can_path = path.getCanonicalFile();
            } catch( IOException e ) {
                return;
            }
            if( can_path != null && can_path.exists() && can_path.canRead() && can_path.canWrite() && !m_writable_list.contains( can_path ) ) {
                m_writable_list.add( can_path );
            }
        }
    }

    /**
     * Lists one folder, or the root view when the path is null, off the UI thread. Every view
     * change is posted to m_handler, so it runs on the UI thread in order. m_is_run is checked
     * between steps, so stopTask ends a run early; a stopped run can leave the list half-filled
     * until a later run clears it.
     */
    private class ShowFileTask extends Thread {
        private final DocumentFile m_path;
        /**
         * The row and pixel offset to scroll back to once the rows are posted.
         */
        private final int m_pos;
        private final int m_y;

        /**
         * stopTask clears this from the UI thread, and run polls it between steps.
         */
        private boolean m_is_run = true;

        private ShowFileTask( DocumentFile path, int pos, int y ) {
            m_path = path;
            m_pos = pos;
            m_y = y;
        }
        @Override
        public void run() {
            // showFileList has already set m_cur_path on the UI thread after joining the previous
            // task, so this only sets the same value again.
            m_cur_path = m_path;
            m_handler.post( new ShowProgressBar() );

            // Root view: a "/" entry, then one row per persisted grant, then a null row that opens
            // the SAF picker. The up, new folder and OK buttons are all disabled here.
            if( m_cur_path == null ) {
                m_handler.post( new ShowListFile() );

                // The clear is posted after the progress switch and before every add, so the
                // handler applies them in that order.
                m_handler.post( new AdapterClearRunnable() );
                if( !m_is_run ) {
                    return;
                }
                m_file_list = new ArrayList<>();

                DocumentFile file = DocumentFile.fromFile( new File( "/" ) );
                // The root row's label is its URI text. The same document goes into m_file_list so
                // that both lists keep the same order.
                m_handler.post( new AdapterAddRunnable( new FileList( file.getUri().toString(), file ) ) );
                m_file_list.add( file );

                if( !m_is_run ) {
                    return;
                }
                // API 21 and up keeps tree grants, which are shown as folders that can be browsed.
                // API 19 and 20 keep single-file grants, which are shown as files that a tap
                // returns.
                if( Build.VERSION.SDK_INT >= 21 ) {
                    List<UriPermission> perms = getContentResolver().getPersistedUriPermissions();
                    for( UriPermission p : perms ) {
                        if( !m_is_run ) {
                            return;
                        }
                        Uri uri = p.getUri();
                        // The label is FileContract's display name for the grant URI.
                        m_handler.post( new AdapterAddRunnable( new FileList( FileContract.getDisplayName(SelFileDlg.this, uri), DocumentFile.fromTreeUri( SelFileDlg.this, uri) ) ) );
                        m_file_list.add( DocumentFile.fromTreeUri( SelFileDlg.this, uri ) );
                    }
                    if( !m_is_run ) {
                        return;
                    }
                    m_handler.post( new AdapterAddRunnable( new FileList( "ストレージアクセスフレームワーク（フォルダ）", null ) ) );
                    m_file_list.add( null );
                } else if( Build.VERSION.SDK_INT >= 19 ) {
                    List<UriPermission> perms = getContentResolver().getPersistedUriPermissions();
                    for( UriPermission p : perms ) {
                        if( !m_is_run ) {
                            return;
                        }
                        Uri uri = p.getUri();
                        m_handler.post( new AdapterAddRunnable( new FileList( FileContract.getDisplayName(SelFileDlg.this, uri), DocumentFile.fromSingleUri( SelFileDlg.this, uri ) ) ) );
                        m_file_list.add( DocumentFile.fromSingleUri( SelFileDlg.this, uri ) );
                    }
                    if( !m_is_run ) {
                        return;
                    }
                    m_handler.post( new AdapterAddRunnable( new FileList( "ストレージアクセスフレームワーク（ファイル）", null ) ) );
                    m_file_list.add( null );
                    if( !m_is_run ) {
                        return;
                    }
                }

                if( !m_is_run ) {
                    return;
                }
                m_handler.post( new SetEnableBtnUpFolder( false ) );
                if( m_btn_new_folder != null ) {
                    m_handler.post( new SetEnabledBtnNewFolder( false ) );
                }
                if( m_btn_ok != null ) {
                    m_handler.post( new SetEnabledBtnOk( false ) );
                }
                // Restores the saved scroll position, which is 0 and 0 for a fresh root listing.
                m_handler.post( new LvFileSelectionRunnable() );
            } else {
                // At a top folder, up stays enabled only when the mode offers SAF, because going
                // up from there leads to the root view.
                DocumentFile parent = getParentPath( m_cur_path );
                if( parent == null ) {
                    m_handler.post( new SetEnableBtnUpFolder( m_state.hasStorageAccessFramework() ) );
                } else {
                    m_handler.post( new SetEnableBtnUpFolder( true ) );
                }
                if( !m_is_run ) {
                    return;
                }
                // New folder and OK both depend on write access. OK also needs a non-empty name in
                // save mode; in folder mode m_edit_fname is null, so a writable folder enables OK.
                if( m_cur_path.canWrite() ) {
                    if( m_btn_new_folder != null ) {
                        m_handler.post( new SetEnabledBtnNewFolder( true ) );
                    }
                    if( m_btn_ok != null ) {
                        m_handler.post( new SetEnabledBtnOk( m_edit_fname == null || !m_edit_fname.getText().toString().isEmpty() ) );
                    }
                } else {
                    if( m_btn_new_folder != null ) {
                        m_handler.post( new SetEnabledBtnNewFolder( false ) );
                    }
                    if( m_btn_ok != null ) {
                        m_handler.post( new SetEnabledBtnOk( false ) );
                    }
                }
                if( !m_is_run ) {
                    return;
                }
                // A null result from listFiles is treated as an empty folder.
                DocumentFile[] files = m_cur_path.listFiles();
                ArrayList<DocumentFile> list = new ArrayList<>();
                if( files != null ) {
                    list.addAll( Arrays.asList( files ) );
                }
                // Adds the next step toward each writable directory below this folder that the
                // listing did not return.
                addWritablePath( list );
                if( !m_is_run ) {
                    return;
                }
                // An empty folder shows an empty list. m_file_list becomes null, which saving
                // state and the kind spinner read as nothing listed. FinishShowFileList is not
                // posted on this path, so m_task keeps the finished thread and the next
                // showFileList joins it.
                if( list.isEmpty() ) {
                    m_handler.post( new AdapterClearRunnable() );
                    m_handler.post( new ShowListFile() );
                    m_file_list = null;
                    return;
                }
                files = list.toArray( new DocumentFile[list.size()] );
                // Sorted with CmpFile so folders come first. m_file_list and the adapter are then
                // filled in this order.
                Arrays.sort( files, new CmpFile() );

                if( !m_is_run ) {
                    return;
                }
                m_handler.post( new AdapterClearRunnable() );
                m_handler.post( new ShowListFile() );

                if( !m_is_run ) {
                    return;
                }
                m_file_list = new ArrayList<>();

                Filter filter = null;
                // The filter is taken from the spinner position at listing time, which is why
                // changing the kind relists the folder.
                if( m_cmb_fkind != null && m_filter != null && !m_filter.isEmpty() ) {
                    filter = m_filter.get(m_cmb_fkind.getSelectedItemPosition());
                }

                if( !m_is_run ) {
                    return;
                }
                for( DocumentFile file : files ) {
                    if( !m_is_run ) {
                        return;
                    }
                    // Folders are listed with a trailing slash in every mode. Files are listed
                    // only in modes that show files, and only when they match the filter. Entries
                    // that are neither files nor folders are dropped.
                    if( file.isDirectory() ) {
                        String name = file.getName() + "/";
                        m_handler.post( new AdapterAddRunnable( new FileList( name, file ) ) );
                        m_file_list.add( file );
                    } else if( m_state.isDisplayFile() ) {
                        if( file.isFile() ) {
                            String name = file.getName();
                            if( filter == null || filter.isFilterFile( name ) ) {
                                m_handler.post( new AdapterAddRunnable( new FileList( name, file ) ) );
                                m_file_list.add( file );
                            }
                        }
                    }
                }
                // Posted after every add, so the scroll applies to the full list.
                m_handler.post( new LvFileSelectionRunnable() );
                // Clears m_task on the UI thread once all the posts above have run.
                m_handler.post( new FinishShowFileList() );
            }
        }
        /**
         * Only asks the thread to stop. Callers join the thread to wait for it to end.
         */
        private void stopTask() {
            m_is_run = false;
        }

        /**
         * Shown while a listing loads; the list stays hidden until ShowListFile is posted.
         */
        private class ShowProgressBar implements Runnable {
            @Override
            public void run() {
                m_pbar.setVisibility( View.VISIBLE );
                m_lv_file.setVisibility( View.INVISIBLE );
            }
        }
        private class ShowListFile implements Runnable {
            @Override
            public void run() {
                m_pbar.setVisibility( View.INVISIBLE );
                m_lv_file.setVisibility( View.VISIBLE );
            }
        }
        private class AdapterClearRunnable implements Runnable {
            @Override
            public void run() {
                m_adapter.clear();
            }
        }
        private class AdapterAddRunnable implements Runnable {
            private final FileList m_file_info;
            private AdapterAddRunnable( FileList file_info ) {
                m_file_info = file_info;
            }
            @Override
            public void run() {
                m_adapter.add( m_file_info );
            }
        }
        private class SetEnableBtnUpFolder implements Runnable {
            private final boolean m_enabled;
            private SetEnableBtnUpFolder( boolean enabled ) {
                m_enabled = enabled;
            }
            @Override
            public void run() {
                m_btn_up_folder.setEnabled( m_enabled );
            }
        }
        private class SetEnabledBtnNewFolder implements Runnable {
            private final boolean m_enabled;
            private SetEnabledBtnNewFolder( boolean enabled ) {
                m_enabled = enabled;
            }
            @Override
            public void run() {
                m_btn_new_folder.setEnabled( m_enabled );
            }
        }
        private class SetEnabledBtnOk implements Runnable {
            private final boolean m_enabled;
            private SetEnabledBtnOk( boolean enabled ) {
                m_enabled = enabled;
            }
            @Override
            public void run() {
                m_btn_ok.setEnabled( m_enabled );
            }
        }
        private class LvFileSelectionRunnable implements Runnable {
            @Override
            public void run() {
                m_lv_file.setSelectionFromTop( m_pos, m_y );
            }
        }
    }

    /**
     * For plain file paths only, adds the child that leads from the current folder toward each
     * writable directory below it, when listFiles did not return that child. For example, in
     * /storage with /storage/emulated/0 writable, the parts are ["", "storage"] and ["",
     * "storage", "emulated", "0"]. Part 2, "emulated", is appended, and /storage/emulated is
     * added.
     */
    private void addWritablePath(ArrayList<DocumentFile> file_list) {
        if( m_cur_path.getUri().getScheme() == null ) {
            return;
        }
        if( !m_cur_path.getUri().getScheme().equals("file") ) {
            return;
        }
        if( m_cur_path.getUri().getPath() == null ) {
            return;
        }
        String[] path_datas = m_cur_path.getUri().getPath().split( "/" );
        // Splitting "/" gives no parts, so the root is treated as one empty part, and part 1 of a
        // writable path then names the child; for example, "/sdcard" gives "sdcard".
        if( path_datas.length == 0 ) {
            path_datas = new String[]{ "" };
        }

        for( File write : m_writable_list ) {
            if( FileContract.isParent( SelFileDlg.this, m_cur_path.getUri(), Uri.fromFile( write ) ) ) {
                String[] write_datas = write.getPath().split( "/" );
                if( write_datas.length == 0 ) {
                    write_datas = new String[]{ "" };
                }
                // A writable path at the same depth as the current folder, or above it, adds
                // nothing.
                if( write_datas.length > path_datas.length ) {
                    Uri uri = Uri.withAppendedPath( m_cur_path.getUri(), write_datas[path_datas.length] );
                    // findUriFromFileList skips the step when the listing already has that exact
                    // URI, so the step is not shown twice.
                    if( uri.getPath() != null && !findUriFromFileList( file_list, uri ) ) {
                        file_list.add( DocumentFile.fromFile( new File( uri.getPath() ) ) );
                    }
                }
            }
        }
    }

    /**
     * Compares with Uri.equals, so only the same URI string counts as found.
     */
    private boolean findUriFromFileList(ArrayList<DocumentFile> file_list, Uri uri) {
        for( DocumentFile file : file_list ) {
            if( file.getUri().equals( uri ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posted after the last row of a listing. m_task therefore becomes null only once a listing
     * has finished, and later OK or Cancel taps skip the join.
     */
    private class FinishShowFileList implements Runnable {
        @Override
        public void run() {
            m_task = null;
        }
    }

    /**
     * Starts listing path, with null meaning the root view, and restores row pos at y pixels. It
     * records the spinner kind, then stops and joins the previous thread so two threads never fill
     * the lists at once, then sets the path label. It runs on the UI thread and blocks until the
     * old thread notices the stop.
     */
    private void showFileList( DocumentFile path, int pos, int y ) {
        // Recording the current kind makes the spinner's callback for this same position return
        // early.
        m_fkind = 0;
        if( m_cmb_fkind != null ) {
            m_fkind = m_cmb_fkind.getSelectedItemPosition();
        }
        if( m_task != null ) {
            m_task.stopTask();
            try {
                m_task.join();
            } catch( InterruptedException e) {
                // ignore
            }
        }
        m_txt_path.setText( path == null ? "" : FileContract.getDisplayName(this, path.getUri()) );
        // Set here, so up and back read the folder just chosen even before the worker runs.
        m_cur_path = path;
        m_task = new ShowFileTask( path, pos, y );
        m_task.start();
    }

    private DocumentFile getParentPath( DocumentFile path ) {
        DocumentFile res = null;
        if( path != null ) {
            if( path.getUri().getScheme() == null ) {
                return null;
            }
            if( path.getUri().getScheme().equals("file") ) {
                if( path.getUri().getPath() == null ) {
                    return null;
                }
                File parent = new File( path.getUri().getPath() ).getParentFile();
                if( parent != null ) {
                    res = DocumentFile.fromFile(parent);
                }
            } else {
                res = path.getParentFile();
            }
        }
        return res;
    }

    /**
     * Shows each row's label with a folder or file icon. A row with no document, the SAF launcher,
     * gets no icon.
     */
    private static class FileListAdapter extends ArrayAdapter<FileList> {
        FileListAdapter( Context con ) {
            super( con, android.R.layout.simple_list_item_1 );
        }
        @Override
        public View getView( int pos, View convertView, ViewGroup parent ) {
            View v = convertView;
            // Reuses the recycled row view when the list supplies one, and inflates a new row only
            // when it does not.
            if( v == null ) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                v = vi.inflate( android.R.layout.simple_list_item_1, parent, false );
            }
            TextView text = (TextView)v.findViewById(android.R.id.text1);
            FileList item = getItem(pos);
            text.setText( item.getText() );
            DocumentFile info = item.getFile();
            if( info != null ) {
                if( info.isDirectory() ) {
                    // Each icon is set explicitly, because a recycled row may still carry the icon
                    // of its previous entry.
                    text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tb_folder, 0, 0, 0);
                } else {
                    text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tb_file, 0, 0, 0);
                }
            } else {
                text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            return v;
        }
    }
    /**
     * One list row: its label and the document it opens, or null for the SAF launcher row.
     */
    private static class FileList {
        private final String m_text;
        private final DocumentFile m_file;

        private FileList( String text, DocumentFile file ) {
            m_text = text;
            m_file = file;
        }
        private String getText() {
            return m_text;
        }
        private DocumentFile getFile() {
            return m_file;
        }
    }

    /**
     * Opens the folder name dialog unless another dialog is already up. The dialog's OK then calls
     * makeFolder.
     */
    private class OnBtnNewFolder implements View.OnClickListener {
        @Override
        public void onClick( View v ) {
            if( m_is_dlg_opening ) {
                return;
            }
            m_is_dlg_opening = true;
            FolderNameDlgFragment.show( getSupportFragmentManager() );
        }
    }
    private class OnBtnUpFolder implements View.OnClickListener {
        @Override
        public void onClick( View v ) {
            // At a top folder the parent is null, which lists the root view. The listing thread
            // enables this button there only when SAF is offered.
            showFileList( getParentPath(m_cur_path), 0, 0 );
        }
    }
    
    private class OnFileClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick( AdapterView parent, View v, int pos, long id ) {
            // The row is read from the adapter, which only the UI thread changes, so it is the row
            // shown even while a reload fills m_file_list; a null entry launches the SAF picker.
            DocumentFile file = m_adapter.getItem(pos).getFile();
            if( file == null ) {
                m_state.doStorageAccessFramework();
                return;
            }
            // Folders are entered in every mode; only files go on to the mode's handler.
            if( file.isDirectory() ) {
                showFileList(file, 0, 0 );
                return;
            }

            m_state.onFileClick(file);
        }
    }
    /**
     * On the root view, a long press on a grant row offers to remove that grant. The "/" row and
     * the SAF row are left alone, as is the grant holding the starting document: one covering it
     * on API 21 and up, or one equal to it on 19 and 20. The press then falls through as
     * unhandled.
     */
    private class OnFileLongClick implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id) {
            // Folder listings ignore long presses; only the root view lists grants.
            if( m_cur_path != null ) {
                return false;
            }
            DocumentFile file = m_adapter.getItem( position ).getFile();
            if( file == null ) {
                return false;
            }
            if( file.getUri().getScheme() == null ) {
                return false;
            }
            if( file.getUri().getScheme().equals("file") ) {
                return false;
            }
            // With no starting document, every grant row can be removed.
            if( m_ini_path == null ) {
                if( m_is_dlg_opening ) {
                    return true;
                }
                m_is_dlg_opening = true;
                // The adapter position is passed on, and delStorageAccessFramework reads
                // m_file_list at that same position.
                OpeMenuDlgFragment.show( getSupportFragmentManager(), position );
                return true;
            }
            if( Build.VERSION.SDK_INT >= 21 ) {
                if( FileContract.isParent( SelFileDlg.this, file.getUri(), m_ini_path.getUri() ) ) {
                    return false;
                }
            } else if( Build.VERSION.SDK_INT >= 19 ) {
                if( FileContract.equals( SelFileDlg.this, file.getUri(), m_ini_path.getUri() ) ) {
                    return false;
                }
            } else {
                // Below API 19 there are no persisted grants to remove.
                return false;
            }
            if( m_is_dlg_opening ) {
                return true;
            }
            m_is_dlg_opening = true;
            OpeMenuDlgFragment.show( getSupportFragmentManager(), position );
            return true;
        }
    }
    /**
     * Finishes with the default cancelled result after stopping and joining any listing thread.
     * m_is_clicked blocks a repeated tap.
     */
    private class OnCancel implements View.OnClickListener {
        @Override
        public void onClick( View v ) {
            if( m_is_clicked ) {
                return;
            }
            m_is_clicked = true;
            if( m_task != null ) {
                m_task.stopTask();
                try {
                    m_task.join();
                } catch( InterruptedException e) {
                    // ignore
                }
            }
            finish();
        }
    }
    /**
     * Blocks double taps, then runs the mode's OK step. The dialogs that a save can open clear
     * m_is_clicked again.
     */
    private class OnOk implements View.OnClickListener {
        @Override
        public void onClick( View v ) {
            if( m_is_clicked ) {
                return;
            }
            m_is_clicked = true;
            m_state.onOk();
        }
    }
    /**
     * Relists the current folder with the newly chosen filter. It keeps the scroll position when
     * rows are shown and starts at the top otherwise.
     */
    private class OnCmbFKind implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected( AdapterView<?> parent, View v, int pos, long id ) {
            if( m_fkind == pos ) {
                return;
            }
            m_fkind = pos;
            if( m_file_list == null || m_file_list.isEmpty() ) {
                showFileList( m_cur_path, 0, 0 );
            } else {
                // With rows listed but none laid out yet, there is no offset to keep.
                if( m_lv_file.getChildAt(0) == null ) {
                    showFileList( m_cur_path, 0, 0 );
                } else {
                    showFileList( m_cur_path, m_lv_file.getFirstVisiblePosition(), m_lv_file.getChildAt(0).getTop() );
                }
            }
        }
        @Override
        public void onNothingSelected( AdapterView<?> parent ) {
            // do nothing
        }
    }
    // directories first, then files, then the rest; names compared case-insensitively
    private static class CmpFile implements Comparator<DocumentFile> {
        @Override
        public int compare(DocumentFile x, DocumentFile y) {
            if( x.isDirectory() ) {
                if( !y.isDirectory() ) {
                    return -1;
                }
            } else if( x.isFile() ) {
                if( y.isDirectory() ) {
                    return 1;
                } else if( !y.isFile() ) {
                    return -1;
                }
            } else {
                if( y.isDirectory() || y.isFile() ) {
                    return 1;
                }
            }
            // Names are upper-cased with the default locale, so names that differ only by case
            // compare as equal. Because the object sort is stable, such names keep the order
            // listFiles gave them.
            String a = x.getName().toUpperCase();
            String b = y.getName().toUpperCase();
            return a.compareTo( b );
        }
    }

    /**
     * Folder name dialog built from an AlertDialog holding a single-line text field. OK stays
     * disabled while the name is empty, and both buttons clear m_is_dlg_opening. Its show method
     * creates a FolderNameDlgFragment.
     */
    @SuppressWarnings( "deprecation" )
    public static class FolderNameDlgFragmentOld extends DialogFragment {
        private ExtendEditText m_edit_folder_name;
        public FolderNameDlgFragmentOld() {

        }
        @Override
        public Dialog onCreateDialog( Bundle savedInstanceState ) {
            FragmentActivity act = getActivity();
            m_edit_folder_name = new ExtendEditText( act );
            // A fixed id lets the field's text be restored along with the dialog.
            m_edit_folder_name.setId( R.id.edit_cmn_folder_name );
            m_edit_folder_name.setSingleLine();

            AlertDialog.Builder builder = new AlertDialog.Builder( act );
            builder.setTitle( "新フォルダ名" );
            builder.setView(m_edit_folder_name);
            builder.setPositiveButton( "OK", new OnMakeNewFolder() );
            builder.setNegativeButton( "キャンセル", new OnCancelClickListener() );
            AlertDialog dlg = builder.create();
            m_edit_folder_name.addTextChangedListener( new OnEditFolderName( dlg ) );
            return dlg;
        }
        @Override
        public void onStart() {
            super.onStart();
            // An AlertDialog's buttons exist only once it is shown, so the first enable check runs
            // here and not in onCreateDialog.
            AlertDialog dlg = (AlertDialog)getDialog();
            Button btn_ok = dlg.getButton( AlertDialog.BUTTON_POSITIVE );
            if( btn_ok != null ) {
                btn_ok.setEnabled( !m_edit_folder_name.getText().toString().isEmpty() );
            }
        }
        @Override
        public void onCancel(DialogInterface dialog) {
            SelFileDlg sfd = (SelFileDlg)getActivity();
            sfd.m_is_dlg_opening = false;
            super.onCancel( dialog );
        }
        public static void show( FragmentManager manager ) {
            DialogFragment dlg = new FolderNameDlgFragment();
            dlg.show( manager, FolderNameDlgFragment.class.getSimpleName() );
        }
        private class OnCancelClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                SelFileDlg sfd = (SelFileDlg)getActivity();
                sfd.m_is_dlg_opening = false;
            }
        }
        private class OnMakeNewFolder implements DialogInterface.OnClickListener {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                SelFileDlg sfd = (SelFileDlg)getActivity();
                // The flag is cleared before makeFolder, since makeFolder shows its error dialog
                // only when no dialog is marked open.
                sfd.m_is_dlg_opening = false;
                sfd.makeFolder( m_edit_folder_name.getText().toString() );
            }
        }

        class OnEditFolderName implements TextWatcher {
            private final AlertDialog m_dlg;
            OnEditFolderName( AlertDialog dlg ) {
                m_dlg = dlg;
            }
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
                // ignore
            }
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
                // ignore
            }
            @Override
            public void afterTextChanged( Editable s ) {
                Button btn_ok = m_dlg.getButton( AlertDialog.BUTTON_POSITIVE );
                if( btn_ok != null ) {
                    btn_ok.setEnabled( !m_edit_folder_name.getText().toString().isEmpty() );
                }
            }
        }
    }
    /**
     * Asks for a new folder name through NewFolderNameDlg, and OK creates the folder under the
     * current one. The dialog's cancel check opens a child confirmation dialog: declining it
     * closes only the child, while applying it closes both dialogs.
     */
    public static class FolderNameDlgFragment extends DialogFragment implements CancelCheckDlgFragment.CloseCancelDialog {
        public FolderNameDlgFragment() {

        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            NewFolderNameDlg dlg = new NewFolderNameDlg( getActivity() );
            dlg.setOnOkClickListener( new OnOkClickListener() );
            dlg.setShowCancelCheckListener( new ShowCancelCheckDialogListener() );
            return dlg;
        }
        @Override
        public void onCancel(DialogInterface dialog) {
            SelFileDlg sfd = (SelFileDlg)getActivity();
            sfd.m_is_dlg_opening = false;
            super.onCancel( dialog );
        }
        @Override
        public void cancelCancelDialog() {
            // Called when the cancel check is declined. Only the child dialog closes, and name
            // entry carries on.
            NewFolderNameDlg dlg = (NewFolderNameDlg)getDialog();
            dlg.closeChildDialog();
        }
        @Override
        public void applyCancelDialog() {
            // Called when cancelling is confirmed. It closes the child, then the name dialog, and
            // frees the dialog flag.
            NewFolderNameDlg dlg = (NewFolderNameDlg)getDialog();
            dlg.closeChildDialog();
            dlg.dismiss();
            SelFileDlg sfd = (SelFileDlg)getActivity();
            sfd.m_is_dlg_opening = false;
        }
        public static void show( FragmentManager manager ) {
            DialogFragment dlg = new FolderNameDlgFragment();
            dlg.show( manager, FolderNameDlgFragment.class.getSimpleName() );
        }
        private class OnOkClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                NewFolderNameDlg dlg = (NewFolderNameDlg)getDialog();
                // Ignores the tap when the dialog reports an earlier click.
                if( dlg.isClicked() ) {
                    return;
                }
                SelFileDlg sfd = (SelFileDlg)getActivity();
                // Cleared before makeFolder so a failure there can still show its error dialog.
                sfd.m_is_dlg_opening = false;
                sfd.makeFolder( dlg.getName() );
                dlg.dismiss();
            }
        }
        private class ShowCancelCheckDialogListener implements CancelCheckDlgFragment.ShowCancelCheckListener {
            @Override
            public void show() {
                CancelCheckDlgFragment.show( getChildFragmentManager() );
            }
        }
    }
    /**
     * Creates the folder inside the current one and opens it; on failure it shows an error unless
     * a dialog is already up. It needs a non-null m_cur_path, and the listing thread keeps the new
     * folder button disabled at the root listing.
     */
    private void makeFolder( String folder_name ) {
        DocumentFile new_folder = m_cur_path.createDirectory( folder_name );
        if( new_folder == null ) {
            if( m_is_dlg_opening ) {
                return;
            }
            m_is_dlg_opening = true;
            MsgDlgFragment.show( getSupportFragmentManager(), "エラー", "フォルダを作成できません。" );
        } else {
            showFileList( new_folder, 0, 0 );
        }
    }
    /**
     * Long-press menu for a grant row, with a single delete item. The row position travels in the
     * fragment arguments so that it survives recreation.
     */
    public static class OpeMenuDlgFragment extends DialogFragment {
        private static final String KEY_SELECT_POSITION = "select position";

        public OpeMenuDlgFragment() {

        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("メニュー");
            String[] item_list = new String[]{
                "削除"
            };
            Bundle b = getArguments();
            // The position is read back from the arguments, so a recreated menu still acts on the
            // same row.
            builder.setItems( item_list, new OnMenuClick( b.getInt( KEY_SELECT_POSITION ) ) );
            builder.setNegativeButton( "キャンセル", new OnCancelClickListener() );
            return builder.create();
        }
        @Override
        public void onCancel(DialogInterface dialog) {
            SelFileDlg sfd = (SelFileDlg)getActivity();
            sfd.m_is_dlg_opening = false;
            super.onCancel( dialog );
        }
        public static void show( FragmentManager manager, int sel_pos ) {
            DialogFragment dlg = new OpeMenuDlgFragment();
            Bundle b = new Bundle();
            b.putInt( KEY_SELECT_POSITION, sel_pos );
            dlg.setArguments( b );
            dlg.show(manager, OpeMenuDlgFragment.class.getSimpleName());
        }
        private class OnMenuClick implements DialogInterface.OnClickListener {
            private final int m_sel_pos;
            private OnMenuClick( int sel_pos ) {
                m_sel_pos = sel_pos;
            }
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                SelFileDlg sfd = (SelFileDlg)getActivity();
                sfd.m_is_dlg_opening = false;
                // Clears the flag first, then releases the grant and removes the row.
                sfd.delStorageAccessFramework( m_sel_pos );
            }
        }

        private class OnCancelClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                SelFileDlg sfd = (SelFileDlg)getActivity();
                sfd.m_is_dlg_opening = false;
            }
        }
    }

    /**
     * Releases the first persisted grant that matches the row's URI. It then removes the row from
     * both the adapter and m_file_list at the same position, keeping the two aligned.
     */
    private void delStorageAccessFramework( int pos ) {
        if( Build.VERSION.SDK_INT < 19 ) {
            return;
        }
        // pos is the long-pressed adapter row, and m_file_list holds the same entry at that
        // position once the root listing is complete.
        Uri uri = m_file_list.get( pos ).getUri();
        ContentResolver cr = getContentResolver();
        List<UriPermission> perms = cr.getPersistedUriPermissions();
        for( UriPermission perm : perms ) {
            Uri perm_uri = perm.getUri();
            if( FileContract.equals( this, uri, perm_uri ) ) {
                cr.releasePersistableUriPermission( perm_uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
                break;
            }
        }
        m_adapter.remove( m_adapter.getItem( pos ) );
        m_file_list.remove( pos );
    }

    /**
     * Error message dialog. OK or cancel clears both guard flags, so a failed save or folder
     * creation can be tried again.
     */
    public static class MsgDlgFragment extends DialogFragment {
        private static final String KEY_TITLE = "title";
        private static final String KEY_MESSAGE = "message";

        @Override
        public Dialog onCreateDialog( Bundle savedInstanceState ) {
            AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
            Bundle b = getArguments();
            builder.setTitle( b.getString( KEY_TITLE ) );
            builder.setMessage( b.getString( KEY_MESSAGE ) );
            builder.setPositiveButton( "OK", new OnOkClickListener() );
            return builder.create();
        }
        @Override
        public void onCancel( DialogInterface dialog ) {
            SelFileDlg act = (SelFileDlg)getActivity();
            act.m_is_dlg_opening = false;
            act.m_is_clicked = false;
            super.onCancel( dialog );
        }
        public static void show( FragmentManager manager, String title, String message ) {
            DialogFragment dlg = new MsgDlgFragment();
            Bundle b = new Bundle();
            b.putString( KEY_TITLE, title );
            b.putString( KEY_MESSAGE, message );
            dlg.setArguments( b );
            dlg.show( manager, MsgDlgFragment.class.getSimpleName() );
        }
        private class OnOkClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                SelFileDlg act = (SelFileDlg)getActivity();
                act.m_is_dlg_opening = false;
                act.m_is_clicked = false;
            }
        }
    }
    /**
     * Asks before overwriting an existing file. Yes stops the listing and returns the file's URI
     * and kind; no or cancel clears both flags so another name can be chosen.
     */
    public static class OverwriteConfirmDlgFlagment extends DialogFragment {
        private static final String KEY_URI = "uri";
        private static final String KEY_FILTER_INDEX = "filter index";

        private Uri m_uri;
        private int m_filter_index;

        public OverwriteConfirmDlgFlagment() {
            //
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            SelFileDlg act = (SelFileDlg)getActivity();
            Bundle b = getArguments();
            // The values are read from the arguments each time the dialog is built, so they
            // survive recreation.
            m_uri = act.getUri(b, KEY_URI);
            m_filter_index = b.getInt(KEY_FILTER_INDEX);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // dialog title
            builder.setTitle("名前をつけて保存");
            builder.setMessage(m_uri.toString() + "は既に存在します。上書きしますか？");
            builder.setPositiveButton( "はい", new OnOverwriteOk() );
            builder.setNegativeButton( "いいえ", new OnOverwriteNo() );
            return builder.create();
        }
        @Override
        public void onCancel(DialogInterface dialog) {
            SelFileDlg act = (SelFileDlg)getActivity();
            act.m_is_dlg_opening = false;
            act.m_is_clicked = false;
            super.onCancel( dialog );
        }
        public static void show( FragmentManager manager, DocumentFile file, int filter_index ) {
            Bundle b = new Bundle();
            DialogFragment dlg = new OverwriteConfirmDlgFlagment();

            b.putParcelable(KEY_URI, file.getUri());
            b.putInt(KEY_FILTER_INDEX, filter_index);
            dlg.setArguments( b );
            dlg.show( manager, OverwriteConfirmDlgFlagment.class.getSimpleName() );
        }
        class OnOverwriteOk implements DialogInterface.OnClickListener {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                SelFileDlg act = (SelFileDlg)getActivity();
                // Stops and joins any listing before the activity finishes with the chosen file.
                if( act.m_task != null ) {
                    act.m_task.stopTask();
                    try {
                        act.m_task.join();
                    } catch( InterruptedException e) {
                        // ignore
                    }
                }
                act.m_is_dlg_opening = false;
                act.m_is_clicked = false;
                Intent data = new Intent();
                data.putExtra(getString(R.string.SelFileIntentFile), m_uri);
                data.putExtra(getString(R.string.SelFileIntentFilterIndex),
                        m_filter_index);
                act.setResult( RESULT_OK, data );
                act.finish();
            }
        }
        private class OnOverwriteNo implements DialogInterface.OnClickListener {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                SelFileDlg act = (SelFileDlg)getActivity();
                act.m_is_dlg_opening = false;
                act.m_is_clicked = false;
            }
        }
    }

    /**
     * Serializable list of filters passed in the intent. Position i here is spinner item i, and
     * the listing thread and save both index by the spinner position.
     */
    public static class FilterList implements Serializable {
        private final ArrayList<Filter> m_list;

        public FilterList() {
            m_list = new ArrayList<>();
        }
        public void addFilter( Filter filter ) {
            m_list.add( filter );
        }
        private boolean isEmpty() {
            return m_list.isEmpty();
        }
        private ArrayList<Filter> getList() {
            return m_list;
        }
        private Filter get( int pos ) {
            return m_list.get( pos );
        }
    }
    /**
     * A named extension filter. A match needs m_ext in lower case, because it is compared against
     * the lower-cased extension of the name, and "*" matches every name.
     */
    public static class Filter implements Serializable {
        private final String m_name;
        private final String m_ext;

        public Filter( String name, String ext ) {
            m_name = name;
            m_ext = ext;
        }
        public String getName() {
            return m_name;
        }
        /**
         * With "txt": "a.TXT" matches; "a.txt.bak" does not, since only the text after the last
         * dot counts; "README" has no dot and does not match either.
         */
        private boolean isFilterFile( String file ) {
            if( m_ext.equals( "*" ) ) {
                return true;
            }

            int pos = file.lastIndexOf( '.' );
            if( pos == -1 ) {
                return false;
            }
            String ext = file.substring( pos + 1 );
            return ext.toLowerCase().equals( m_ext );
        }
        /**
         * Appends the extension unless the name already ends with it. For example, with "txt": "a"
         * gives "a.txt", "a." gives "a.txt", "a.TXT" is kept as it is, and an empty name gives
         * ".txt".
         */
        private String getFileName( String file ) {
            if( m_ext.equals( "*" ) ) {
                return file;
            }

            int pos = file.lastIndexOf( '.' );
            if( pos != -1 ) {
                String ext = file.substring( pos + 1 );
                if( ext.toLowerCase().equals( m_ext ) ) {
                    return file;
                }
            }
            if( file.endsWith( "." ) ) {
                return file + m_ext;
            }
            return file + "." + m_ext;
        }
    }

    /**
     * These read an extra or bundle entry by key, giving null when the key is absent.
     */
    private Serializable getSerializableExtra(Intent intent, String key) {
        return intent.getSerializableExtra( key );
    }

    private Uri getUri( Intent intent, String key ) {
        return intent.getParcelableExtra( key );
    }

    private Uri getUri( Bundle bundle, String key ) {
        return bundle.getParcelable( key );
    }

    /**
     * Lets the spinner mark its popup in m_is_dlg_opening, so the popup and this activity's
     * dialogs are not opened over each other.
     */
    private class SpinnerClickCheckListener implements ExtendSpinner.ClickCheckListener {

        @Override
        public void openDialog() {
            m_is_dlg_opening = true;
        }

        @Override
        public boolean isDialogOpening() {
            return m_is_dlg_opening;
        }

        @Override
        public void closeDialog() {
            m_is_dlg_opening = false;
        }
    }
    /**
     * Restores the path bar's horizontal scroll when posted from onRestoreInstanceState.
     */
    private class PathScroll implements Runnable {
        private final int m_x;

        private PathScroll( int x ) {
            m_x = x;
        }
        public void run() {
            m_sv_path.scrollTo(m_x, 0);
        }
    }
}

/*
 * Keeps the diary entries in an SQLite table and keeps the current file name, a modified flag and
 * the progress-dialog state in the default SharedPreferences. The single-entry insert, update and
 * remove set the modified flag, clear and setFile reset it, and the bulk insert leaves it alone.
 * Every StateHolder method that takes a state number compares it with the stored one first. On a
 * mismatch it writes nothing or returns a default, so only the latest run is read or changed.
 * getFile prefers a temporary name, which setFile stores for content URIs lacking a persisted
 * grant.
 */
package jp.fenroto.evenhead.diary;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.fenroto.evenhead.common.FileContract;
import jp.fenroto.evenhead.common.StateHolder;
import jp.fenroto.evenhead.common.StateOfProgress;
import jp.fenroto.evenhead.common.Util;

class Holder implements StateHolder {
    // SharedPrefアクセス用キー
    private static final String KEY_FNAME = "fname";
    /**
     * Name of a file opened without a persisted URI grant. getFile reads it before KEY_FNAME, and
     * setFile with a granted file, or clearTmp, empties it so the stored main name shows through
     * again.
     */
    private static final String KEY_TMP_FNAME = "temporary fname";
    /**
     * Set true by the single-entry insert, update and remove, and set false by clear and setFile;
     * isModify reads it with false as default.
     */
    private static final String KEY_MODIFY = "modify";
    //ProgressDlg用キー
    private static final String KEY_STATE_MAX = "max";
    private static final String KEY_STATE_VALUE = "value";
    private static final String KEY_MESSAGE_ARG1 = "arg1";
    private static final String KEY_MESSAGE_ARG2 = "arg2";
    private static final String KEY_MESSAGE_OBJ = "obj";
    private static final String KEY_HAS_MESSAGE = "has message";
    private static final String KEY_IS_CANCELED = "is canceled";
    private static final String KEY_ERROR = "error state";
    private static final String KEY_ERROR_MESSAGE = "error message";
    /**
     * Number of the current progress run: clearState increments it, clearStateAll resets it to 0,
     * and calls carrying any other number are ignored.
     */
    private static final String KEY_STATE_NO = "state number";
    private final Context m_context;
    private final DBHelper m_helper;

    Holder(Context context) {
        m_context = context;
        m_helper = new DBHelper(context);
    }

    /**
     * Empties the table and the sequence row so ids start again at 1, then blanks the main file
     * name and clears the modified flag. The temporary name is left, so getFile can still return
     * it.
     */
    void clear() {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        db.delete(DIARY_TABLE_NAME, null, null);
        db.delete(SQLITE_SEQUENCE_TABLE_NAME, null, null);
        final SharedPreferences pref = getSharedPreferences();
        final SharedPreferences.Editor edt = pref.edit();
        edt.putString(KEY_FNAME, "");
        edt.putBoolean(KEY_MODIFY, false);
        edt.apply();
    }

    /**
     * Replaces the whole table with the given list inside one transaction, reporting each row to
     * progress under state number no. If any step throws, setTransactionSuccessful is skipped and
     * endTransaction rolls back, so the previous rows stay. File name and modified flag are not
     * touched.
     */
    void insert(int no, ArrayList<DiaryData> list, StateOfProgress progress) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(DIARY_TABLE_NAME, null, null);
            // With the table empty and the sequence row gone, autoincrement restarts, so the
            // loaded entries get ids from 1 upward in list order.
            db.delete(SQLITE_SEQUENCE_TABLE_NAME, null, null);
            // Compiled once and rebound for each row; the id column is left out so SQLite assigns
            // it.
            SQLiteStatement stmt = db.compileStatement("insert into " + DIARY_TABLE_NAME + "(" + COLUMN_DATE + ", " + COLUMN_STRING + ") values(?, ?)");
            for (DiaryData val : list) {
                stmt.bindLong(1, val.m_date.getTimeInMillis());
                stmt.bindString(2, val.m_str);
                stmt.execute();
                progress.incrementBy(no, 1);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds one entry and returns its id, read back from the table's sqlite_sequence row, which
     * AUTOINCREMENT sets to the largest id handed out. Right after clear, the first entry gets id
     * 1 and returns 1. If no sequence row is found, the result is -1.
     */
    int insert(Calendar date, String str) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues val = new ContentValues();
        val.put(COLUMN_DATE, date.getTimeInMillis());
        val.put(COLUMN_STRING, str);
        db.insert(DIARY_TABLE_NAME, null, val);
        Cursor cursor = db.query(SQLITE_SEQUENCE_TABLE_NAME, new String[]{"seq"}, "name = '" + DIARY_TABLE_NAME + "'", null, null, null, null);
        int id = -1;
        if (cursor.moveToNext()) {
            id = cursor.getInt(cursor.getColumnIndexOrThrow("seq"));
        }
        cursor.close();
        final SharedPreferences pref = getSharedPreferences();
        final SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean(KEY_MODIFY, true);
        edt.apply();
        return id;
    }

    /**
     * Replaces only the text of the entry with the given id; the date stays. The modified flag is
     * set even when no row matches.
     */
    void update(int id, String str) {
        final SQLiteDatabase db = m_helper.getWritableDatabase();
        final ContentValues val = new ContentValues();
        val.put(COLUMN_STRING, str);
        db.update(DIARY_TABLE_NAME, val, COLUMN_ID + " = " + id, null);
        final SharedPreferences pref = getSharedPreferences();
        final SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean(KEY_MODIFY, true);
        edt.apply();
    }

    /**
     * Deletes the entry with the given id and sets the modified flag whether or not a row matched.
     */
    void remove(int id) {
        SQLiteDatabase db = m_helper.getWritableDatabase();
        db.delete(DIARY_TABLE_NAME, COLUMN_ID + " = " + id, null);
        final SharedPreferences pref = getSharedPreferences();
        final SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean(KEY_MODIFY, true);
        edt.apply();
    }

    /**
     * Records the file as current and clears the modified flag; null is ignored. On API 19 and
     * later, a content URI counts as current only if a persisted permission covers it or one of
     * its parents. Otherwise it is stored under the temporary key and the previous main name is
     * kept.
     */
    void setFile(FileContract file) {
        if (file == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 19 &&
                file.getUri() != null && file.getUri().getScheme() != null &&
                file.getUri().getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            List<UriPermission> list = m_context.getContentResolver().getPersistedUriPermissions();
            boolean isPersist = false;
            for (UriPermission permission : list) {
                Uri uri = permission.getUri();
                if (FileContract.isParent(m_context, uri, file.getUri())
                        || FileContract.equals(m_context, uri, file.getUri())) {
                    isPersist = true;
                    break;
                }
            }
            // Without a covering grant only the temporary name is written; after clearTmp, getFile
            // returns the older main file again.
            if (!isPersist) {
                final SharedPreferences.Editor edt = getSharedPreferences().edit();
                edt.putString(KEY_TMP_FNAME, file.toString());
                edt.putBoolean(KEY_MODIFY, false);
                edt.apply();
                return;
            }
        }
        // A granted or non-content file becomes the main name, and any temporary name is dropped
        // so getFile returns this one.
        final SharedPreferences.Editor edt = getSharedPreferences().edit();
        edt.putString(KEY_TMP_FNAME, "");
        edt.putString(KEY_FNAME, file.toString());
        edt.putBoolean(KEY_MODIFY, false);
        edt.apply();
    }

    void clearTmp() {
        final SharedPreferences.Editor edt = getSharedPreferences().edit();
        edt.putString(KEY_TMP_FNAME, "");
        edt.apply();
    }

    /**
     * Resets the progress fields and sets the state number back to 0, with max at 1 and value at
     * 0.
     */
    @Override
    public void clearStateAll() {
        final SharedPreferences.Editor edt = getSharedPreferences().edit();
        edt.putInt(KEY_STATE_MAX, 1);
        edt.putInt(KEY_STATE_VALUE, 0);
        edt.putInt(KEY_MESSAGE_ARG1, 0);
        edt.putInt(KEY_MESSAGE_ARG2, 0);
        edt.putString(KEY_MESSAGE_OBJ, "");
        edt.putBoolean(KEY_HAS_MESSAGE, false);
        edt.putBoolean(KEY_IS_CANCELED, false);
        edt.putBoolean(KEY_ERROR, false);
        edt.putInt(KEY_STATE_NO, 0);
        edt.apply();
    }

    /**
     * Starts a new progress run: the stored number plus one is written along with the reset fields
     * and returned. Example: a stored 3 gives 4, after which calls still carrying 3 are ignored.
     */
    @Override
    public int clearState() {
        int no;
        final SharedPreferences pref = getSharedPreferences();
        final SharedPreferences.Editor edt = pref.edit();
        no = pref.getInt(KEY_STATE_NO, 0) + 1;
        edt.putInt(KEY_STATE_MAX, 1);
        edt.putInt(KEY_STATE_VALUE, 0);
        edt.putInt(KEY_MESSAGE_ARG1, 0);
        edt.putInt(KEY_MESSAGE_ARG2, 0);
        edt.putString(KEY_MESSAGE_OBJ, "");
        edt.putBoolean(KEY_HAS_MESSAGE, false);
        edt.putBoolean(KEY_IS_CANCELED, false);
        edt.putBoolean(KEY_ERROR, false);
        edt.putInt(KEY_STATE_NO, no);
        edt.apply();
        return no;
    }

    /**
     * Stores a message for run no, with obj turned into a Base64 string by Util so it fits in a
     * preference string; hasMessage then reports true for that run.
     */
    @Override
    public void setMessage(int no, int arg1, int arg2, Serializable obj) {
        final SharedPreferences pref = getSharedPreferences();
        final SharedPreferences.Editor edt = pref.edit();
        if (pref.getInt(KEY_STATE_NO, 0) != no) {
            return;
        }
        edt.putInt(KEY_MESSAGE_ARG1, arg1);
        edt.putInt(KEY_MESSAGE_ARG2, arg2);
        edt.putString(KEY_MESSAGE_OBJ, Util.SerializableToBase64(obj));
        edt.putBoolean(KEY_HAS_MESSAGE, true);
        edt.apply();
    }

    @Override
    public void cancel(int no) {
        final SharedPreferences pref = getSharedPreferences();
        final SharedPreferences.Editor edt = pref.edit();
        if (pref.getInt(KEY_STATE_NO, 0) != no) {
            return;
        }
        edt.putBoolean(KEY_IS_CANCELED, true);
        edt.apply();
    }

    @Override
    public void setErrorMessage(int no, String str) {
        final SharedPreferences pref = getSharedPreferences();
        final SharedPreferences.Editor edt = pref.edit();
        if (pref.getInt(KEY_STATE_NO, 0) != no) {
            return;
        }
        edt.putBoolean(KEY_ERROR, true);
        edt.putString(KEY_ERROR_MESSAGE, str);
        edt.apply();
    }

    /**
     * Returns the temporary file if one is set, else the main file, else null when both names are
     * empty; the stored name is parsed back as a Uri.
     */
    FileContract getFile() {
        final SharedPreferences pref = getSharedPreferences();
        String name = pref.getString(KEY_TMP_FNAME, "");
        if (name.isEmpty()) {
            name = pref.getString(KEY_FNAME, "");
        }
        return !name.isEmpty() ? FileContract.getInstance(m_context, Uri.parse(name)) : null;
    }

    boolean isModify() {
        final SharedPreferences pref = getSharedPreferences();
        return pref.getBoolean(KEY_MODIFY, false);
    }

    /**
     * Reads all entries ordered by date and then by id, so entries with equal dates keep their
     * insertion order; an empty table gives an empty list.
     */
    ArrayList<DiaryData> getData() {
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        Cursor cursor = db.query(DIARY_TABLE_NAME, null, null, null, null, null, COLUMN_DATE + ", " + COLUMN_ID);
        ArrayList<DiaryData> data = new ArrayList<>();
        while (cursor.moveToNext()) {
            DiaryData val = new DiaryData();
            val.m_id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
            val.m_date = Calendar.getInstance();
            val.m_date.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DATE)));
            val.m_str = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STRING));
            data.add(val);
        }
        cursor.close();
        return data;
    }

    /**
     * Returns the entry with the given id, or null if none matches.
     */
    DiaryData getData(int id) {
        final SQLiteDatabase db = m_helper.getReadableDatabase();
        DiaryData val = null;
        Cursor cursor = db.query(DIARY_TABLE_NAME, null, COLUMN_ID + " = " + id, null, null, null, null);
        if (cursor.moveToNext()) {
            val = new DiaryData();
            val.m_id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
            val.m_date = Calendar.getInstance();
            val.m_date.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DATE)));
            val.m_str = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STRING));
        }
        cursor.close();
        return val;
    }

    @Override
    public boolean hasMessage(int no) {
        final SharedPreferences pref = getSharedPreferences();
        if (pref.getInt(KEY_STATE_NO, 0) != no) {
            return false;
        }
        return pref.getBoolean(KEY_HAS_MESSAGE, false);
    }

    @Override
    public int getArg1(int no) {
        final SharedPreferences pref = getSharedPreferences();
        if (pref.getInt(KEY_STATE_NO, 0) != no) {
            return 0;
        }
        return pref.getInt(KEY_MESSAGE_ARG1, 0);
    }

    @Override
    public int getArg2(int no) {
        final SharedPreferences pref = getSharedPreferences();
        if (pref.getInt(KEY_STATE_NO, 0) != no) {
            return 0;
        }
        return pref.getInt(KEY_MESSAGE_ARG2, 0);
    }

    /**
     * For a mismatched run an empty String is returned, not null; otherwise Util turns the stored
     * Base64 back into an object.
     */
    @Override
    public Serializable getObj(int no) {
        final SharedPreferences pref = getSharedPreferences();
        if (pref.getInt(KEY_STATE_NO, 0) != no) {
            return "";
        }
        return Util.SerializableFromBase64(pref.getString(KEY_MESSAGE_OBJ, ""));
    }

    @Override
    public boolean isCanceled(int no) {
        final SharedPreferences pref = getSharedPreferences();
        if (pref.getInt(KEY_STATE_NO, 0) != no) {
            return false;
        }
        return pref.getBoolean(KEY_IS_CANCELED, false);
    }

    @Override
    public boolean isError(int no) {
        final SharedPreferences pref = getSharedPreferences();
        if (pref.getInt(KEY_STATE_NO, 0) != no) {
            return false;
        }
        return pref.getBoolean(KEY_ERROR, false);
    }

    @Override
    public String getErrorMessage(int no) {
        final SharedPreferences pref = getSharedPreferences();
        if (pref.getInt(KEY_STATE_NO, 0) != no) {
            return "";
        }
        return pref.getString(KEY_ERROR_MESSAGE, "");
    }

    /**
     * All keys live in the default preferences of the context, so the file names, flag and
     * progress state outlast the process.
     */
    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(m_context);
    }

    /**
     * Creates the table on first open; onUpgrade does nothing, so a version change keeps the
     * existing schema and rows.
     */
    private static class DBHelper extends SQLiteOpenHelper {
        private DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT makes SQLite keep the sqlite_sequence row that insert(Calendar,
            // String) reads and that clear and the bulk insert delete.
            db.execSQL("create table " + DIARY_TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_DATE + " integer, " + COLUMN_STRING + " text)");
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static final String DATABASE_NAME = "diary.db";
    private static final int DATABASE_VERSION = 100;
    private static final String DIARY_TABLE_NAME = "diary";
    private static final String SQLITE_SEQUENCE_TABLE_NAME = "sqlite_sequence";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_DATE = "date";
    private static final String COLUMN_STRING = "string";
}

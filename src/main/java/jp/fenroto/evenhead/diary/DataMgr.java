/*
 * Loads and saves the diary book and passes every read and edit on to a shared Holder, which
 * answers for the entries, the remembered file and the modify flag. load reads the whole file into
 * a big-endian buffer, checks the "DLY" tag and the version, and decodes each entry. It then hands
 * the list, together with a started StateOfProgress, to the holder. save writes the same layout
 * back. Both remember the file only after success, so a failed call leaves the previously
 * remembered file in place.
 */
package jp.fenroto.evenhead.diary;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;

import jp.fenroto.evenhead.common.FileContract;
import jp.fenroto.evenhead.common.FileUtil;
import jp.fenroto.evenhead.common.StateOfProgress;

/**
 * データ管理クラス
 */
class DataMgr {
    /** データ保持クラス */
    private final Holder m_holder;
    /** 進捗状態 */
    private final StateOfProgress m_state;

    /**
     * コンストラクタ
     *
     * @param holder データ保持クラス
     */
    DataMgr(final Holder holder) {
        m_holder = holder;
        // The progress state is built over the same holder and is started again by each load.
        m_state = new StateOfProgress(holder);
    }
    /**
     * データをクリアする
     */
    void clear() {
        m_holder.clear();
    }
    /**
     * 編集データクリア
     */
    void clearTmp() {
        m_holder.clearTmp();
    }
    /**
     * 日記帳ファイル読み込み
     *
     * @param file ファイル
     * @param no 処理番号
     * @throws FileOpenErrException ファイルオープンエラー
     * @throws DataKindErrException ファイル種別エラー
     * @throws VerErrException バージョンエラー
     * @throws FileErrException ファイル異常
     */
    void load(final FileContract file, final int no) throws FileOpenErrException, DataKindErrException, VerErrException, FileErrException {
        ByteBuffer bytes;
        // ファイルを読み込む
        try (final InputStream is = file.openInputStream()) {
            // The buffer is sized from available() and filled by a single read into its backing
            // array; its position stays at 0, so the reads below start at the tag.
            bytes = ByteBuffer.allocate(is.available());
            bytes.order(ByteOrder.BIG_ENDIAN);
            // A read that returns 0 bytes counts as an open failure. Because the catch below takes
            // every Exception, this throw is itself caught and rethrown as a new
            // FileOpenErrException.
            if (is.read(bytes.array()) == 0) {
                throw new FileOpenErrException();
            }
        } catch (final Exception e) {
            throw new FileOpenErrException();
        }

        // データを読み込む
        final ArrayList<DiaryData> diary = new ArrayList<>();
        String str;
        // ファイルの種別を確認する
        try {
            // The first 3 bytes are the kind tag. Running out of data here is reported as a kind
            // error, not as a broken file.
            str = FileUtil.getFixString(bytes, 3);
        } catch (final Exception e) {
            throw new DataKindErrException();
        }
        if (!str.equals("DLY")) {
            throw new DataKindErrException();
        }
        // バージョンを読み込む
        short version;
        short subver;
        try {
            // Two big-endian shorts follow the tag: the version, then the sub-version. A file
            // shorter than that is reported as broken.
            version = bytes.getShort();
            subver = bytes.getShort();
        } catch (final Exception e) {
            throw new FileErrException();
        }
        // save always writes version 100, so files it writes pass this check. Version 101 or
        // higher is refused, and the sub-version read from the file goes into the error.
        if (version > 100) {
            throw new VerErrException(subver);
        }
        // 日記の数を読み込む
        try {
			// The entry count is a signed short; a count of 0 or below runs no iteration and
			// yields an empty list. Each entry is a date followed by a string, read in the same
			// order save writes them, and any decode failure aborts the whole load.
			final short dNum = bytes.getShort();
            for (int i = 0; i < dNum; i++) {
                final DiaryData data = new DiaryData();
                data.m_date = FileUtil.getDate(bytes);
                data.m_str = FileUtil.getString(bytes, 2);
                diary.add(data);
            }
        } catch (final Exception e) {
            throw new FileErrException();
        }
        // 読み込み完了
        m_state.start(no, diary.size());
        // The progress state is started with the entry count before the list and the state go to
        // the holder. Nothing reaches the holder unless the whole file parsed.
        m_holder.insert(no, diary, m_state);
        // ファイルを記憶する
        m_holder.setFile(file);
    }
    /**
     * 日記帳を保存する
     *
     * @param file ファイル
     * @throws FileOpenErrException ファイルが開けない
     * @throws FileErrException ファイルが異常
     */
    void save(final FileContract file) throws FileOpenErrException, FileErrException {
        // ファイルをオープンする
        final DataOutputStream os;
        try {
            // If the stream cannot be opened, nothing is written and the remembered file is
            // unchanged.
            os = new DataOutputStream(file.openOutputStream());
        } catch (final Exception e) {
            throw new FileOpenErrException();
        }
        // データを書き込む
        try {
            // ファイル種別を書き込む
            os.write('D');
            os.write('L');
            os.write('Y');
            // バージョンを書き込む
            os.writeShort(100);
            // サブバージョンを書き込む
            os.writeShort(100);
            // 日記の数を書き込む
            ArrayList<DiaryData> diary = m_holder.getData();
            // The header mirrors what load checks: "DLY", version 100, sub-version 100, then the
            // entry count as a short, then each entry as a date and a 2-argument string.
            os.writeShort(diary.size());
            // 日記を書き込む
            for (DiaryData data : diary) {
                FileUtil.writeDate(os, data.m_date);
                FileUtil.writeString(os, data.m_str, 2);
            }
            // ファイルを閉じる
            os.close();
        } catch (final Exception e) {
            // A failure midway leaves a partly written file; the stream is closed and the file is
            // not remembered then.
            try {
                os.close();
            } catch (final Exception ignored) {
                // 閉じられなくても保存の失敗として扱う
            }
            throw new FileErrException();
        }
        // ファイルを記憶する
        m_holder.setFile(file);
    }
    // *****************************************
    // データアクセスメソッド
    // *****************************************
    StateOfProgress getStateOfProgress() {
        return m_state;
    }
    boolean isModify() {
        return m_holder.isModify();
    }
    FileContract getFile() {
        return m_holder.getFile();
    }
    ArrayList<DiaryData> getData() {
        return m_holder.getData();
    }
    DiaryData getData(int id) {
        return m_holder.getData(id);
    }
    /**
     * 新しい日記をリスト追加する
     *
     * @param date 追加日記の日付
     * @param str 追加日記の内容
     * @return 追加した日記のID
     */
    int addData(final Calendar date, final String str) {
        return m_holder.insert(date, str);
    }
    /**
     * 日記内容を更新する
     *
     * @param id 更新する日記のID
     * @param date 更新後の日付
     * @param str 更新後の内容
     * @return 更新後の日記のID
     */
    int editData(final int id, final Calendar date, final String str) {
        // Only year, month and day are compared, so a new date that differs only in time of day
        // counts as unchanged.
        final DiaryData data = m_holder.getData(id);
        // 日付が変更されていないとき
        if (data.m_date.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                && data.m_date.get(Calendar.MONTH) == date.get(Calendar.MONTH)
                && data.m_date.get(Calendar.DATE) == date.get(Calendar.DATE)) {
            // For a same-day edit, the text is updated in place and the caller keeps the same ID.
            m_holder.update(id, str);

            return id;
        }
        // 日付が変更されているとき
        m_holder.remove(id);

        // For a day change, the entry is removed and inserted again through the holder, and the ID
        // returned is the new one from insert, not the old ID.
        return addData(date, str);
    }
    /**
     * 日記削除
     *
     * @param id 削除する日記のID
     */
    void delData(final int id) {
        m_holder.remove(id);
    }

}

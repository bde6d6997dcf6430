/*
 * Covers save as, save and open against real files under the Robolectric external storage root,
 * checking the chooser screens, the DLY layout on disk and the error and retry dialogs. Each flow
 * starts from the list, takes the chooser as a child with Robo.startChild, and hands its result
 * back with Robo.returnResult. The list's title then turns into the file URI, with a trailing " *"
 * while there are unsaved changes. Saving and loading finish on another thread, so checks that
 * follow them poll through waitTitle or Robo.waitFor.
 */
package jp.fenroto.evenhead.diary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;

import jp.fenroto.evenhead.common.FileContract;
import jp.fenroto.evenhead.common.NewFolderNameDlg;
import jp.fenroto.evenhead.common.SelFileDlg;

/** 名前を付けて保存・上書き保存・開く */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    /**
     * Root of the shadowed external storage; every file and folder these tests create sits
     * directly under it.
     */
    static File top() {
        return Environment.getExternalStoragePublicDirectory("");
    }

    /**
     * Reads the text of a TextView in the chooser, such as the current folder path.
     */
    static String path(SelFileDlg dlg, int id) {
        return ((TextView) dlg.findViewById(id)).getText().toString();
    }

    /**
     * Polls until the list's file-name label equals title, failing after Robo.waitFor's ten
     * seconds.
     */
    static void waitTitle(DiaryActivity act, String title) throws InterruptedException {
        Robo.waitFor(() -> ListJobsTest.title(act).equals(title));
    }

    @Test
    public void saveAsThroughChooser() throws Exception {
        ActivityController<DiaryActivity> ctl = Robo.launch();
        ListJobsTest.add(ctl, "保存する日記\n二行目");
        Robo.click(ctl.get(), R.id.btn_save_as);
        SelFileDlg dlg = Robo.startChild(ctl.get(), SelFileDlg.class).get();
        // The chooser lists its folder on another thread, so settle before reading the path.
        Robo.settle();
        assertEquals("file://" + top().getPath(), path(dlg, R.id.txt_sfs_path));
        Spinner kind = dlg.findViewById(R.id.cmb_sfs_file_kind);
        assertEquals("日記帳ファイル", kind.getSelectedItem());
        assertEquals("全てのファイル", kind.getAdapter().getItem(1));
        // Save stays disabled while the name box is empty.
        assertFalse(dlg.findViewById(R.id.btn_sfs_save).isEnabled());
        // 名前を入れておけば、この後の一覧で OK が有効になる
        ((EditText) dlg.findViewById(R.id.edit_sfs_fname)).setText("mydiary");

        // 新フォルダ: 名前が空の間は OK できない
        Robo.click(dlg, R.id.btn_sfs_add_folder);
        NewFolderNameDlg nfn = (NewFolderNameDlg) Robo.dialog();
        assertFalse(nfn.findViewById(R.id.btn_nfn_ok).isEnabled());
        ((EditText) nfn.findViewById(R.id.edit_nfn_folder_name)).setText("日記");
        // Confirming creates the folder on disk and moves the chooser into it, as the next two
        // asserts show.
        nfn.findViewById(R.id.btn_nfn_ok).performClick();
        Robo.settle();
        assertTrue(new File(top(), "日記").isDirectory());
        assertEquals("file://" + top().getPath() + "/日記", path(dlg, R.id.txt_sfs_path));
        // 上のフォルダへ戻って、フォルダをタップして入り直す
        Robo.click(dlg, R.id.btn_sfs_up_folder);
        // Folder rows end with a slash, so the row text is 日記/ rather than the bare folder name.
        Robo.tapRow(dlg.findViewById(R.id.lv_sfs_file), "日記/");
        Robo.settle();
        assertEquals("file://" + top().getPath() + "/日記", path(dlg, R.id.txt_sfs_path));

        Robo.click(dlg, R.id.btn_sfs_save);
        Robo.returnResult(ctl, dlg);
        // The progress dialog is looked up among all shown dialogs, not only the newest.
        assertEquals("保存中", Robo.progressMessage());
        File file = new File(top(), "日記/mydiary.dly");
        // The .dly extension is appended to the typed name; after the save the title shows the new
        // URI without the change mark, and plain save becomes available.
        waitTitle(ctl.get(), "file://" + file.getPath());
        assertTrue(ctl.get().findViewById(R.id.btn_save).isEnabled());

        // DataMgr.save の DLY 形式: 種別・バージョン・サブバージョン・件数・日付・長さ付き MS932 文字列(改行は CRLF)
        byte[] text = "保存する日記\r\n二行目".getBytes("MS932");
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals("DLY", new String(bytes, 0, 3, "US-ASCII"));
        // Bytes 3 to 8 hold three two-byte big-endian values; the last, the entry count, is 1
        // here.
        assertArrayEquals(new byte[]{0, 100, 0, 100, 0, 1}, Arrays.copyOfRange(bytes, 3, 9));
        // Expected length: 9 header bytes, then 4 and 2 bytes ahead of the text, then the text
        // itself, whose newline is written as CRLF in MS932.
        assertEquals(9 + 4 + 2 + text.length, bytes.length);
        assertArrayEquals(text, Arrays.copyOfRange(bytes, 15, bytes.length));

        // 同じ名前では上書きの確認が出る
        ListJobsTest.add(ctl, "追記");
        Robo.click(ctl.get(), R.id.btn_save_as);
        dlg = Robo.startChild(ctl.get(), SelFileDlg.class).get();
        Robo.settle();
        // The chooser opens with the current file's name already filled in.
        assertEquals("mydiary.dly", ((EditText) dlg.findViewById(R.id.edit_sfs_fname)).getText().toString());
        Robo.click(dlg, R.id.btn_sfs_save);
        Dialog confirm = Robo.dialog();
        assertEquals(Uri.fromFile(file) + "は既に存在します。上書きしますか？", Robo.message(confirm));
        Robo.press(confirm, Dialog.BUTTON_POSITIVE);
        Robo.returnResult(ctl, dlg);
        waitTitle(ctl.get(), "file://" + file.getPath());
        // Byte 8 is the low byte of the entry count, now 2 after the second add.
        assertEquals(2, Files.readAllBytes(file.toPath())[8]);
    }

    @Test
    public void saveWritesCurrentFileAndOffersRetry() throws Exception {
        DataMgr data = Robo.app().getData();
        ActivityController<DiaryActivity> ctl = Robo.launch();
        DiaryActivity act = ctl.get();
        // There is no current file yet, so plain save is off.
        assertFalse(act.findViewById(R.id.btn_save).isEnabled());
        File file = new File(top(), "current.dly");
        data.addData(new GregorianCalendar(2022, 1, 2), "最初");
        // Saving through DataMgr directly makes this file the current one; the next add then marks
        // the title with " *".
        data.save(FileContract.getInstance(act, Uri.fromFile(file)));
        long first = file.length();
        ListJobsTest.add(ctl, "二件目");
        waitTitle(act, "file://" + file.getPath() + " *");

        Robo.click(act, R.id.btn_save);
        waitTitle(act, "file://" + file.getPath());
        // Plain save rewrites the current file without a chooser, so the file grows and the mark
        // goes away.
        assertTrue(file.length() > first);

        // 書けないとき(ファイルの場所がフォルダ)はエラーと再試行
        ListJobsTest.add(ctl, "三件目");
        // Replacing the file with a folder of the same name makes the next write fail.
        assertTrue(file.delete() && file.mkdir());
        Robo.click(act, R.id.btn_save);
        // The failure is reported from another thread, so wait until the newest dialog is an
        // AlertDialog.
        Robo.waitFor(() -> Robo.dialog() instanceof android.app.AlertDialog);
        Dialog err = Robo.dialog();
        assertEquals("file://" + file.getPath() + "は開けません。", Robo.message(err));
        assertTrue(file.delete());
        // Positive retries the save; the folder was removed first, so this attempt writes a new
        // file holding all three entries.
        Robo.press(err, Dialog.BUTTON_POSITIVE);
        waitTitle(act, "file://" + file.getPath());
        assertEquals(3, savedCount(file));
    }

    /** 保存されたファイルの件数(DLY の種別・バージョン・サブバージョンの後の short) */
    static int savedCount(File file) throws Exception {
        byte[] b = Files.readAllBytes(file.toPath());
        // Worked example: with b[7] = 0 and b[8] = 3 the result is (0 << 8) | 3 = 3; the & 0xff
        // masks keep a byte such as (byte) 200 from sign-extending to -56.
        return ((b[7] & 0xff) << 8) | (b[8] & 0xff);
    }

    @Test
    public void openListsFileAndReportsEachError() throws Exception {
        DataMgr data = Robo.app().getData();
        data.addData(new GregorianCalendar(2019, 6, 7), "七夕");
        data.addData(new GregorianCalendar(2018, 0, 1), "正月\n日本語");
        // good.dly is written through DataMgr so it has the real layout; the others are hand-made
        // bytes: a wrong leading tag, a header with other version bytes, a header cut short, and
        // an empty file.
        data.save(FileContract.getInstance(Robo.app(), Uri.fromFile(new File(top(), "good.dly"))));
        write("notdiary.dly", "TXT".getBytes());
        write("newer.dly", new byte[]{'D', 'L', 'Y', 0, 101, 0, (byte) 205});
        write("broken.dly", new byte[]{'D', 'L', 'Y', 0, 100});
        write("empty.dly", new byte[0]);
        write("memo.txt", "memo".getBytes());
        // Empties the in-memory entries so the launched list starts with nothing.
        data.clear();

        ActivityController<DiaryActivity> ctl = Robo.launch();
        Robo.click(ctl.get(), R.id.btn_open);
        SelFileDlg dlg = Robo.startChild(ctl.get(), SelFileDlg.class).get();
        // The open chooser uses the sfl ids, not the sfs ids of the save chooser.
        ListView files = dlg.findViewById(R.id.lv_sfl_file);
        Robo.waitFor(() -> Robo.rows(files).contains("good.dly"));
        // 日記帳ファイルの種類では .txt は出ない
        assertFalse(Robo.rows(files).contains("memo.txt"));
        // 全てのファイルに切り替えると出る
        dlg.findViewById(R.id.cmb_sfl_file_kind).performClick();
        // The spinner's popup is the newest dialog; item 1 is the all-files kind.
        Robo.clickItem(Robo.dialog(), 1);
        Robo.waitFor(() -> Robo.rows(files).contains("memo.txt"));
        Robo.tapRow(files, "good.dly");
        Robo.returnResult(ctl, dlg);
        ListView lv = ctl.get().findViewById(R.id.lv_diary);
        Robo.waitFor(() -> lv.getCount() == 2);
        // Entries are listed by date, so the 2018 entry comes first although it was added second.
        assertEquals("2018/1/1 正月\n日本語", ListJobsTest.row(lv, 0));
        assertEquals("2019/7/7 七夕", ListJobsTest.row(lv, 1));
        waitTitle(ctl.get(), "file://" + top().getPath() + "/good.dly");

        String[][] errors = {
                {"notdiary.dly", "は日記帳のファイルではありません。"},
                {"newer.dly", "はこのプログラムでは読めません。\nプログラムバージョン2.05以降を御使用ください。"},
                {"broken.dly", "は異常です。"},
                {"empty.dly", "は開けません。"},
        };
        for (String[] e : errors) {
            Robo.click(ctl.get(), R.id.btn_open);
            dlg = Robo.startChild(ctl.get(), SelFileDlg.class).get();
            Robo.tapRow(dlg.findViewById(R.id.lv_sfl_file), e[0]);
            Robo.returnResult(ctl, dlg);
            Robo.waitFor(() -> Robo.dialog() instanceof android.app.AlertDialog && Robo.dialog().isShowing());
            Dialog err = Robo.dialog();
            // Each message is the file URI followed by the reason for that particular file.
            assertEquals("file://" + top().getPath() + "/" + e[0] + e[1], Robo.message(err));
            Robo.press(err, Dialog.BUTTON_POSITIVE);
            // Dismissing an error keeps the list screen running.
            assertFalse(ctl.get().isFinishing());
        }
    }

    /**
     * Creates or overwrites name under top() with exactly these bytes.
     */
    static void write(String name, byte[] bytes) throws Exception {
        try (FileOutputStream os = new FileOutputStream(new File(top(), name))) {
            os.write(bytes);
        }
    }
}

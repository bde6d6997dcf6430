/*
 * Robolectric tests for SelFileDlg in folder mode, driven through the shared Robo helpers: moving
 * into and out of folders, creating a folder with the discard check, returning the chosen Uri,
 * surviving recreation while a listing thread runs, and the root list with its storage-access rows
 * and persisted grants. build only prepares the Activity so a test can step its lifecycle itself,
 * while start sets it up fully and waits with Robo.settle.
 */
package jp.fenroto.evenhead.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import jp.fenroto.evenhead.diary.Robo;

/** フォルダ選択 */
@RunWith(RobolectricTestRunner.class)
public class SelFileDlgTest {
    /**
     * The plain Activity is only used to read the extra keys from string resources; the mode and
     * start folder go into the Intent under those keys.
     */
    static ActivityController<SelFileDlg> build(File dir) {
        Activity app = Robolectric.buildActivity(Activity.class).get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelFileDlg.class);
        intent.putExtra(app.getString(R.string.SelFileIntentMode), SelFileDlg.FMODE.FOLDER);
        intent.putExtra(app.getString(R.string.SelFileIntentFile), Uri.fromFile(dir));
        return Robolectric.buildActivity(SelFileDlg.class, intent);
    }

    static SelFileDlg start(File dir) throws Exception {
        SelFileDlg dlg = build(dir).setup().get();
        Robo.settle();
        return dlg;
    }

    /** 一覧のスレッドを終わるまで待つ。メインルーパーは回さないので、一覧の表示はまだ変わらない */
    static void joinListing() throws InterruptedException {
        // Listing threads are found by the class name of each live thread ending in $ShowFileTask,
        // and each is joined so its work is done.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("$ShowFileTask")) {
                t.join();
            }
        }
    }

    static String path(SelFileDlg dlg) {
        return ((TextView) dlg.findViewById(R.id.txt_sd_path)).getText().toString();
    }

    @Test
    public void folderModeReturnsChosenFolder() throws Exception {
        File top = new File(RuntimeEnvironment.getApplication().getFilesDir(), "top");
        assertTrue(new File(top, "sub").mkdirs());
        assertTrue(new File(top, "memo.txt").createNewFile());
        SelFileDlg dlg = start(top);
        ListView lv = dlg.findViewById(R.id.lv_sd_file);
        // The path label shows the folder as a file Uri, and the test compares against that form
        // throughout.
        assertEquals("file://" + top.getPath(), path(dlg));
        // Only sub/ is listed: folders carry a trailing slash and memo.txt does not appear in
        // folder mode.
        Robo.waitFor(() -> Robo.rows(lv).equals(java.util.Arrays.asList("sub/")));

        Robo.tapRow(lv, "sub/");
        Robo.settle();
        assertEquals("file://" + top.getPath() + "/sub", path(dlg));
        Robo.click(dlg, R.id.btn_sd_up_folder);
        Robo.settle();
        assertEquals("file://" + top.getPath(), path(dlg));

        // 新フォルダ: 入力後に取り消すと確認、「いいえ」で残る
        Robo.click(dlg, R.id.btn_sd_add_folder);
        NewFolderNameDlg nfn = (NewFolderNameDlg) Robo.dialog();
        // OK starts disabled while the name field is empty.
        assertFalse(nfn.findViewById(R.id.btn_nfn_ok).isEnabled());
        ((EditText) nfn.findViewById(R.id.edit_nfn_folder_name)).setText("新しい");
        // Cancelling after typing a name brings up the discard question instead of closing.
        nfn.cancel();
        Robo.idle();
        Dialog check = Robo.dialog();
        assertEquals("変更を破棄していいですか？", Robo.message(check));
        // The negative answer keeps the name dialog open with its text, so OK then creates 新しい and
        // moves into it.
        Robo.press(check, Dialog.BUTTON_NEGATIVE);
        assertTrue(nfn.isShowing());
        nfn.findViewById(R.id.btn_nfn_ok).performClick();
        Robo.settle();
        assertEquals("file://" + top.getPath() + "/新しい", path(dlg));

        Robo.click(dlg, R.id.btn_sd_ok);
        assertTrue(dlg.isFinishing());
        // The result Uri is read back through DeprecationClass under the same key the Intent was
        // built with.
        Intent result = shadowOf(dlg).getResultIntent();
        assertEquals(Uri.fromFile(new File(top, "新しい")),
                DeprecationClass.getUri(result, dlg.getString(R.string.SelFileIntentFile)));
    }

    @Test
    public void listingInFlightSurvivesRotationAndTaps() throws Exception {
        File top = new File(RuntimeEnvironment.getApplication().getFilesDir(), "top");
        assertTrue(new File(top, "a/x").mkdirs() && new File(top, "b").mkdirs());
        // 行がまだ並んでいないうちの回転でも落ちず、同じフォルダを出す
        ActivityController<SelFileDlg> ctl = build(top).create().start().resume();
        // Joining the listing thread without running the main looper leaves its result unposted,
        // so the list has no rows when the Activity is recreated.
        joinListing();
        ListView lv = ctl.get().findViewById(R.id.lv_sd_file);
        assertNull(lv.getChildAt(0));
        ctl.recreate();
        ctl.visible();
        Robo.settle();
        SelFileDlg dlg = ctl.get();
        assertEquals("file://" + top.getPath(), path(dlg));

        // 「a/」の読み直しの最中に、まだ出ている「b/」をタップすると b へ行く
        ListView shown = dlg.findViewById(R.id.lv_sd_file);
        Robo.waitFor(() -> Robo.rows(shown).equals(java.util.Arrays.asList("a/", "b/")));
        // Tapping a/ starts a reload whose result is held back by not running the looper, so b/ is
        // still the second row when it is tapped, and that tap decides the folder.
        shadowOf(shown).performItemClick(0);
        joinListing();
        shadowOf(shown).performItemClick(1);
        Robo.settle();
        assertEquals("file://" + top.getPath() + "/b", path(dlg));
    }

    @Test
    public void rootListsGrantsAndReleasesOne() throws Exception {
        // A persisted read and write grant on a tree is taken first so the root list gets a row
        // for it.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADiary");
        RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        SelFileDlg dlg = start(new File("/"));
        // Going up from / reaches the root list, whose rows are the file root, each granted tree
        // and the storage-access picker; OK is disabled there.
        Robo.click(dlg, R.id.btn_sd_up_folder);
        Robo.settle();
        ListView lv = dlg.findViewById(R.id.lv_sd_file);
        Robo.waitFor(() -> Robo.rows(lv).equals(java.util.Arrays.asList("file:///",
                "content://com.android.externalstorage.documents/primary:Diary",
                "ストレージアクセスフレームワーク（フォルダ）")));
        Robo.waitFor(() -> !dlg.findViewById(R.id.btn_sd_ok).isEnabled());

        // ストレージアクセスの行はフォルダの選択を頼む
        Robo.clickRow(lv, 2);
        // The picker row starts an ACTION_OPEN_DOCUMENT_TREE request for a result.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(dlg).getNextStartedActivityForResult().intent.getAction());
        // 許可の長押しで「削除」: 許可を返す
        Robo.longClickRow(lv, 1);
        // Item 0 of the long-press menu releases the grant, removing its row and leaving two.
        Robo.clickItem(Robo.dialog(), 0);
        assertEquals(2, lv.getCount());
        assertTrue(dlg.getContentResolver().getPersistedUriPermissions().isEmpty());
    }
}

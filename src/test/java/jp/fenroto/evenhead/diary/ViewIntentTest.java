/*
 * Robolectric tests for opening a diary file handed over by another app through a VIEW intent.
 * diaryFile writes a one-entry file and empties the in-memory data. view resolves the intent to
 * SplashActivity and follows the activity it starts into TranslucentActivity. assertListed follows
 * TranslucentActivity's next VIEW intent into DiaryActivity and checks its single row. The cases
 * cover a direct open, unsaved data saved through the file chooser across a recreation, and a
 * failed save that is retried.
 */
package jp.fenroto.evenhead.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.GregorianCalendar;

import jp.fenroto.evenhead.common.FileContract;
import jp.fenroto.evenhead.common.SelFileDlg;

/** ほかのアプリから .dly ファイルを開く */
@RunWith(RobolectricTestRunner.class)
public class ViewIntentTest {
    /** VIEW インテントを解決して SplashActivity を起動し、TranslucentActivity まで進める */
    static ActivityController<TranslucentActivity> view(File file, boolean is_task_root) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/octet-stream");
        ResolveInfo info = Robo.app().getPackageManager().resolveActivity(intent, 0);
        // Resolution must land on SplashActivity for this file URI and generic MIME type, or the
        // rest of the chain is never reached.
        assertEquals(SplashActivity.class.getName(), info.activityInfo.name);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // SplashActivity finishes at once after handing the intent on, so its next started
        // activity is the one to follow.
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<TranslucentActivity> ctl = Robolectric.buildActivity(TranslucentActivity.class, next);
        // Set before setup so creation sees the chosen value; only the direct-open test passes
        // true.
        shadowOf(ctl.get()).setIsTaskRoot(is_task_root);
        ctl.setup();
        // Idling runs posted work before callers look for dialogs or started activities.
        Robo.idle();
        return ctl;
    }

    /** TranslucentActivity が開いた一覧画面に、ファイルの日記が一件出る */
    static void assertListed(Activity from, String row) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        DiaryActivity act = Robolectric.buildActivity(DiaryActivity.class, intent).setup().get();
        ListView lv = act.findViewById(R.id.lv_diary);
        // Rows load asynchronously, so wait for exactly one before reading it.
        Robo.waitFor(() -> lv.getCount() == 1);
        assertEquals(row, ListJobsTest.row(lv, 0));
    }

    static File diaryFile(String name, String text) throws Exception {
        DataMgr data = Robo.app().getData();
        File file = new File(Robo.app().getFilesDir(), name);
        // Calendar months are zero-based, so (2021, 3, 4) is shown as "2021/4/4".
        data.addData(new GregorianCalendar(2021, 3, 4), text);
        data.save(FileContract.getInstance(Robo.app(), Uri.fromFile(file)));
        // After clearing, only the file holds this entry; tests that need unsaved data add it
        // after this call.
        data.clear();
        return file;
    }

    @Test
    public void viewIntentOpensFileInList() throws Exception {
        File file = diaryFile("shared.dly", "共有された日記");
        ActivityController<TranslucentActivity> ctl = view(file, true);
        assertListed(ctl.get(), "2021/4/4 共有された日記");
    }

    @Test
    public void unsavedDiaryIsSavedThroughChooserFirst() throws Exception {
        File file = diaryFile("other.dly", "開く日記");
        // Added after diaryFile cleared the data, so this entry is unsaved and brings up the save
        // prompt.
        Robo.app().getData().addData(new GregorianCalendar(2021, 0, 1), "未保存の日記");

        ActivityController<TranslucentActivity> first = view(file, false);
        // 回転で作り直しても、問いは復元された一つだけ
        Bundle saved = new Bundle();
        // Saving state and destroying mimics a rotation; rebuilding from the same intent and
        // bundle must restore the prompt, not add a second, hence one fragment.
        first.pause().stop().saveInstanceState(saved).destroy();
        ActivityController<TranslucentActivity> ctl = Robolectric.buildActivity(TranslucentActivity.class, first.get().getIntent());
        shadowOf(ctl.get()).setIsTaskRoot(false);
        ctl.setup(saved);
        Robo.idle();
        assertEquals(1, ctl.get().getSupportFragmentManager().getFragments().size());
        Dialog ask = Robo.dialog();
        assertEquals("保存していないデータが開かれています。保存しますか？", Robo.message(ask));
        Robo.press(ask, Dialog.BUTTON_POSITIVE);
        // The positive answer starts the file chooser as a child activity; its result is returned
        // to TranslucentActivity.
        SelFileDlg dlg = Robo.startChild(ctl.get(), SelFileDlg.class).get();
        Robo.typeName(dlg, "unsaved");
        Robo.click(dlg, R.id.btn_sfs_save);
        Robo.returnResult(ctl, dlg);
        Robo.waitFor(() -> ctl.get().isFinishing());
        // The typed name is saved with the .dly extension, and the written file must have content.
        assertTrue(new File(FileJobsTest.top(), "unsaved.dly").length() > 9);

        assertListed(ctl.get(), "2021/4/4 開く日記");
    }

    @Test
    public void failedSaveOffersRetry() throws Exception {
        File file = diaryFile("target.dly", "開く日記");
        DataMgr data = Robo.app().getData();
        File current = new File(Robo.app().getFilesDir(), "current.dly");
        // Saving first gives the data a current file, so the positive answer writes to that path,
        // as the error message below shows.
        data.save(FileContract.getInstance(Robo.app(), Uri.fromFile(current)));
        data.addData(new GregorianCalendar(2021, 0, 1), "未保存の日記");
        // Replacing the file with a directory makes that save fail.
        assertTrue(current.delete() && current.mkdir());

        ActivityController<TranslucentActivity> ctl = view(file, false);
        Robo.press(Robo.dialog(), Dialog.BUTTON_POSITIVE);
        // Wait until the error dialog is showing before reading its message.
        Robo.waitFor(() -> Robo.dialog() != null && Robo.dialog().isShowing()
                && Robo.dialog() instanceof android.app.AlertDialog);
        Dialog err = Robo.dialog();
        assertEquals("file://" + current.getPath() + "は開けません。", Robo.message(err));
        // Removing the directory lets the retry started by the positive button succeed, after
        // which the list opens.
        assertTrue(current.delete());
        Robo.press(err, Dialog.BUTTON_POSITIVE);
        Robo.waitFor(() -> ctl.get().isFinishing());
        assertTrue(current.length() > 9);
        assertListed(ctl.get(), "2021/4/4 開く日記");
    }
}

/*
 * Checks the save-before-discard question shown by new, open and end when the data has changes,
 * and the exit question on back. The question's three buttons act as cancel (negative), no
 * (neutral) and yes (positive). Yes with no current file goes through the save chooser before the
 * action continues.
 */
package jp.fenroto.evenhead.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import jp.fenroto.evenhead.common.SelFileDlg;

/** 新規作成(保存の確認)・終了 */
@RunWith(RobolectricTestRunner.class)
public class SaveCheckTest {
    @Test
    public void newAsksToSaveFirst() throws Exception {
        ActivityController<DiaryActivity> ctl = Robo.launch();
        DiaryActivity act = ctl.get();
        ListView lv = act.findViewById(R.id.lv_diary);
        ListJobsTest.add(ctl, "一件目");

        // キャンセル: 何もしない
        Robo.click(act, R.id.btn_new);
        Dialog check = Robo.dialog();
        assertEquals("変更があります。保存しますか？", Robo.message(check));
        // Negative cancels: no further dialog, and the entry stays.
        Robo.press(check, Dialog.BUTTON_NEGATIVE);
        assertEquals(1, lv.getCount());
        // いいえ: 保存せずに空にする
        Robo.click(act, R.id.btn_new);
        // Neutral clears without saving, and the title returns to 無題 with no change mark.
        Robo.press(Robo.dialog(), Dialog.BUTTON_NEUTRAL);
        assertEquals(0, lv.getCount());
        Robo.waitFor(() -> ListJobsTest.title(act).equals("無題"));

        // はい: ファイルが無いので選択画面で保存してから空にする
        ListJobsTest.add(ctl, "二件目");
        Robo.click(act, R.id.btn_new);
        Robo.press(Robo.dialog(), Dialog.BUTTON_POSITIVE);
        // With no file yet, yes opens the save chooser as a child.
        SelFileDlg dlg = Robo.startChild(act, SelFileDlg.class).get();
        // typeName waits for the chooser's list before typing so the save button can become
        // enabled.
        Robo.typeName(dlg, "before-new");
        Robo.click(dlg, R.id.btn_sfs_save);
        Robo.returnResult(ctl, dlg);
        File file = new File(FileJobsTest.top(), "before-new.dly");
        Robo.waitFor(() -> lv.getCount() == 0);
        // Longer than the 9-byte header means the entry was written before the list was emptied.
        assertTrue(file.length() > 9);
        assertFalse(Robo.app().getData().isModify());
    }

    @Test
    public void openAndEndAskAndBackConfirmsExit() throws Exception {
        ActivityController<DiaryActivity> ctl = Robo.launch();
        DiaryActivity act = ctl.get();
        ListJobsTest.add(ctl, "変更");
        // 開く: いいえで保存せずに選択画面へ
        Robo.click(act, R.id.btn_open);
        Robo.press(Robo.dialog(), Dialog.BUTTON_NEUTRAL);
        assertEquals(SelFileDlg.class.getName(),
                shadowOf(act).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // 戻るキー: いいえで留まる
        act.onBackPressed();
        Robo.idle();
        Dialog exit = Robo.dialog();
        assertEquals("終了しますか？", Robo.message(exit));
        // On the exit question, neutral stays.
        Robo.press(exit, Dialog.BUTTON_NEUTRAL);
        assertFalse(act.isFinishing());
        // 終了: 変更があるので確認、いいえで終わる
        Robo.click(act, R.id.btn_end);
        assertEquals("変更があります。保存しますか？", Robo.message(Robo.dialog()));
        Robo.press(Robo.dialog(), Dialog.BUTTON_NEUTRAL);
        // Neutral on the save question from end finishes the activity.
        assertTrue(act.isFinishing());

        // 変更が無ければ戻るキーの「はい」で終わる
        ActivityController<DiaryActivity> ctl2 = Robo.launch();
        ctl2.get().onBackPressed();
        Robo.idle();
        Robo.press(Robo.dialog(), Dialog.BUTTON_POSITIVE);
        assertTrue(ctl2.get().isFinishing());
    }
}

/*
 * Drives the diary editor under Robolectric to check its date picker and each way of leaving it
 * without saving. Each test launches the main list, taps add, and takes the started editor as a
 * child through Robo, so the list and the editor share the application's DataMgr. Results reach
 * the list only through Robo.returnResult, which requires the editor to be finishing.
 */
package jp.fenroto.evenhead.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.fenroto.evenhead.common.ExtendDatePickerDialog;

/** 日付の選択・編集画面を離れる */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    @Test
    public void datePickerSetsDateAndChecksCancel() throws Exception {
        ActivityController<DiaryActivity> ctl = Robo.launch();
        Robo.click(ctl.get(), R.id.btn_add);
        EditActivity edit = Robo.startChild(ctl.get(), EditActivity.class).get();
        Button date = edit.findViewById(R.id.btn_edit_date);
        String today = date.getText().toString();

        // 変更してから取り消すと確認が出る。「いいえ」ならピッカーは残る
        Robo.click(edit, R.id.btn_edit_date);
        // Robo.dialog returns the newest dialog, so the picker must be read right after the tap
        // that shows it.
        ExtendDatePickerDialog picker = (ExtendDatePickerDialog) Robo.dialog();
        picker.getDatePicker().updateDate(2021, 2, 3);
        picker.cancel();
        // Cancelling a picker whose date was moved does not close it quietly; idling lets the
        // discard confirmation appear before it is read.
        Robo.idle();
        Dialog check = Robo.dialog();
        assertEquals("変更を破棄していいですか？", Robo.message(check));
        Robo.press(check, Dialog.BUTTON_NEGATIVE);
        // Negative leaves the picker up with its pending date, so it can be cancelled again below.
        assertTrue(picker.isShowing());
        // 「はい」ならピッカーが閉じて日付はそのまま
        picker.cancel();
        Robo.idle();
        Robo.press(Robo.dialog(), Dialog.BUTTON_POSITIVE);
        assertFalse(picker.isShowing());
        // Yes on the discard confirmation drops the picked date, so the button keeps the text it
        // had when the editor opened.
        assertEquals(today, date.getText().toString());

        // OK で日付が決まる
        Robo.click(edit, R.id.btn_edit_date);
        picker = (ExtendDatePickerDialog) Robo.dialog();
        picker.getDatePicker().updateDate(2021, 2, 3);
        Robo.press(picker, Dialog.BUTTON_POSITIVE);
        assertFalse(picker.isShowing());
        // DatePicker months count from zero, so updateDate(2021, 2, 3) shows as March: 2021年3月3日.
        assertEquals("2021年3月3日", date.getText().toString());
    }

    @Test
    public void leavingEditorNeverAddsEntry() throws Exception {
        ActivityController<DiaryActivity> ctl = Robo.launch();
        ListView lv = ctl.get().findViewById(R.id.lv_diary);

        // 戻るキー: 変更があるので確認、「いいえ」で留まり「はい」で破棄
        Robo.click(ctl.get(), R.id.btn_add);
        ActivityController<EditActivity> ectl = Robo.startChild(ctl.get(), EditActivity.class);
        EditActivity edit = ectl.get();
        ((EditText) edit.findViewById(R.id.edit_edit_text)).setText("書きかけ");
        // With typed text, back only asks first; No keeps the editor open.
        edit.onBackPressed();
        Robo.idle();
        Dialog check = Robo.dialog();
        Robo.press(check, Dialog.BUTTON_NEGATIVE);
        assertFalse(edit.isFinishing());
        edit.onBackPressed();
        Robo.idle();
        Robo.press(Robo.dialog(), Dialog.BUTTON_POSITIVE);
        // Yes finishes the editor, which returnResult asserts, and the list still has no rows.
        Robo.returnResult(ctl, edit);
        assertEquals(0, lv.getCount());

        // キャンセルボタン: 保存せずに閉じる
        Robo.click(ctl.get(), R.id.btn_add);
        edit = Robo.startChild(ctl.get(), EditActivity.class).get();
        ((EditText) edit.findViewById(R.id.edit_edit_text)).setText("取り消す");
        // The cancel button finishes without any confirmation even with typed text, since
        // returnResult right after it requires isFinishing.
        Robo.click(edit, R.id.btn_edit_cancel);
        Robo.returnResult(ctl, edit);
        assertEquals(0, lv.getCount());
        // Leaving the editor also leaves the shared data unmodified.
        assertFalse(Robo.app().getData().isModify());
    }
}

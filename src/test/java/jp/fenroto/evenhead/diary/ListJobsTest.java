/*
 * Checks adding, editing and deleting diary entries from the list screen, reading rows through
 * their date and summary views. The static helpers row, title and add are also used by the other
 * test classes. add goes through the editor and returns its result, after which the list shows the
 * entry and the title gains the change mark.
 */
package jp.fenroto.evenhead.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** 追加・編集・削除 */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
    /**
     * Builds a fresh row view from the adapter rather than reading laid-out children, so it works
     * for any position; the result is the date text, a space, then the summary.
     */
    static String row(ListView lv, int pos) {
        android.view.View v = lv.getAdapter().getView(pos, null, lv);
        return ((TextView) v.findViewById(R.id.txt_date)).getText() + " "
                + ((TextView) v.findViewById(R.id.txt_summary)).getText();
    }

    /**
     * Text of the file-name label, for example 無題 * for unsaved new data.
     */
    static String title(android.app.Activity act) {
        return ((TextView) act.findViewById(R.id.txt_fname)).getText().toString();
    }

    /** 一覧の「追加」から編集画面で日記を書いて OK する */
    static void add(ActivityController<DiaryActivity> ctl, String text) throws InterruptedException {
        Robo.click(ctl.get(), R.id.btn_add);
        EditActivity edit = Robo.startChild(ctl.get(), EditActivity.class).get();
        ((EditText) edit.findViewById(R.id.edit_edit_text)).setText(text);
        // OK finishes the editor, which returnResult needs before it delivers the result.
        Robo.click(edit, R.id.btn_edit_ok);
        Robo.returnResult(ctl, edit);
    }

    @Test
    public void addShowsTodayAndListsSortedEntry() throws Exception {
        ActivityController<DiaryActivity> ctl = Robo.launch();
        DiaryActivity act = ctl.get();
        // Added straight to DataMgr; the list shows it only after the editor's result refreshes
        // the list.
        Robo.app().getData().addData(new GregorianCalendar(2000, 4, 6), "昔の日記");

        Robo.click(act, R.id.btn_add);
        EditActivity edit = Robo.startChild(act, EditActivity.class).get();
        Calendar now = Calendar.getInstance();
        // The editor opens on today's date; Calendar months are zero-based, hence the + 1.
        assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DATE) + "日",
                ((Button) edit.findViewById(R.id.btn_edit_date)).getText().toString());
        ((EditText) edit.findViewById(R.id.edit_edit_text)).setText("今日の日記\n二行目");
        Robo.click(edit, R.id.btn_edit_ok);
        Robo.returnResult(ctl, edit);
        Robo.settle();

        ListView lv = act.findViewById(R.id.lv_diary);
        assertEquals(2, lv.getCount());
        // The older entry sorts first; month 4 in GregorianCalendar is May.
        assertEquals("2000/5/6 昔の日記", row(lv, 0));
        assertEquals(now.get(Calendar.YEAR) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DATE)
                + " 今日の日記\n二行目", row(lv, 1));
        // A new unsaved diary is titled 無題 with the change mark.
        Robo.waitFor(() -> title(act).equals("無題 *"));
        assertTrue(act.findViewById(R.id.btn_detail).isEnabled());
    }

    @Test
    public void editFillsEditorAndMovesChangedDate() throws Exception {
        DataMgr data = Robo.app().getData();
        ActivityController<DiaryActivity> ctl = Robo.launch();
        DiaryActivity act = ctl.get();
        data.addData(new GregorianCalendar(2020, 0, 1), "一月");
        data.addData(new GregorianCalendar(2020, 5, 1), "六月");
        ListView lv = act.findViewById(R.id.lv_diary);
        // These entries were added after launch, so the adapter is set by hand to show them.
        lv.setAdapter(new DiaryListAdapter(act, data.getData()));

        // A long click opens a menu titled with the entry's date; item 0 opens the editor and item
        // 1 deletes.
        Robo.longClickRow(lv, 0);
        Robo.idle();
        Dialog menu = Robo.dialog();
        assertEquals("2020/1/1のデータ", shadowOf((AlertDialog) menu).getTitle().toString());
        Robo.clickItem(menu, 0);
        EditActivity edit = Robo.startChild(act, EditActivity.class).get();
        assertEquals("2020年1月1日", ((Button) edit.findViewById(R.id.btn_edit_date)).getText().toString());
        EditText text = edit.findViewById(R.id.edit_edit_text);
        assertEquals("一月", text.getText().toString());

        // 日付を十二月に変える
        Robo.click(edit, R.id.btn_edit_date);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) Robo.dialog();
        // Month 11 is December, so the entry becomes 2020/12/24.
        picker.getDatePicker().updateDate(2020, 11, 24);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Robo.idle();
        text.setText("十二月に変更");
        Robo.click(edit, R.id.btn_edit_ok);
        Robo.returnResult(ctl, edit);

        assertEquals(2, lv.getCount());
        assertEquals("2020/6/1 六月", row(lv, 0));
        // Changing the date moves the entry after the June one, keeping date order.
        assertEquals("2020/12/24 十二月に変更", row(lv, 1));
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        ActivityController<DiaryActivity> ctl = Robo.launch();
        add(ctl, "一件目");
        add(ctl, "二件目");
        ListView lv = ctl.get().findViewById(R.id.lv_diary);

        Robo.longClickRow(lv, 0);
        Robo.clickItem(Robo.dialog(), 1);
        Dialog check = Robo.dialog();
        assertEquals("削除していいですか？", Robo.message(check));
        // Negative keeps the entry.
        Robo.press(check, Dialog.BUTTON_NEGATIVE);
        assertEquals(2, lv.getCount());

        Robo.longClickRow(lv, 0);
        Robo.clickItem(Robo.dialog(), 1);
        Robo.press(Robo.dialog(), Dialog.BUTTON_POSITIVE);
        assertEquals(1, lv.getCount());
        // Row 0 was removed, so the remaining row is the second entry added.
        assertTrue(row(lv, 0).endsWith("二件目"));
    }
}

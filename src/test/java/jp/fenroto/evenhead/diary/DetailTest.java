/*
 * Robolectric tests for DetailActivity: paging with buttons and flings, the date dropdowns, edit,
 * add and delete through child activities, and opening a file, ending and starting anew with
 * results returned to DiaryActivity. The helpers read the text on whichever flipper page is
 * showing, send a horizontal drag to WholeScrollView, and open the detail screen from a row of the
 * diary list.
 */
package jp.fenroto.evenhead.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.GregorianCalendar;

import jp.fenroto.evenhead.common.WholeScrollView;

/** 詳細表示 */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    static String shown(DetailActivity act) {
        ViewFlipper vf = act.findViewById(R.id.vf_dtl);
        // The flipper alternates between two text views; page 0 holds txt_dtl_detail_a and page 1
        // txt_dtl_detail_b.
        int id = vf.getDisplayedChild() == 0 ? R.id.txt_dtl_detail_a : R.id.txt_dtl_detail_b;
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    static String selected(DetailActivity act, int id) {
        return ((Spinner) act.findViewById(id)).getSelectedItem().toString();
    }

    /** 横方向のフリック */
    static void fling(WholeScrollView sv, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // Down, a move to the midpoint and up, 10 ms apart and all at y 100, so only x changes.
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 100, 0));
        Robo.idle();
    }

    /** 今の日記を一覧に出し、pos 行目を押して詳細表示を開く */
    static ActivityController<DetailActivity> openDetail(ActivityController<DiaryActivity> ctl, int pos) {
        ListView lv = ctl.get().findViewById(R.id.lv_diary);
        // The adapter is set directly from the data so the list includes entries added after
        // launch.
        lv.setAdapter(new DiaryListAdapter(ctl.get(), Robo.app().getData().getData()));
        Robo.clickRow(lv, pos);
        return Robo.startChild(ctl.get(), DetailActivity.class);
    }

    static WholeScrollView shownView(DetailActivity act) {
        ViewFlipper vf = act.findViewById(R.id.vf_dtl);
        return (WholeScrollView) vf.getChildAt(vf.getDisplayedChild());
    }

    @Test
    public void detailPagesDropdownsAndChanges() throws Exception {
        DataMgr data = Robo.app().getData();
        ActivityController<DiaryActivity> ctl = Robo.launch();
        StringBuilder longLine = new StringBuilder("長い行:");
        // 200 runs of five characters and 100 extra lines make the entry wider and taller than the
        // screen, so both scroll directions have room.
        for (int i = 0; i < 200; i++) {
            longLine.append("あいうえお");
        }
        for (int i = 0; i < 100; i++) {
            longLine.append("\n行");
        }
        data.addData(new GregorianCalendar(2023, 0, 5), "一番目");
        data.addData(new GregorianCalendar(2023, 2, 9), longLine + "\n二行目");
        data.addData(new GregorianCalendar(2024, 1, 1), "三番目");
        // Row 1 is the entry for 2023-03-09, the middle of the three dates; months in
        // GregorianCalendar start at 0.
        ActivityController<DetailActivity> dctl = openDetail(ctl, 1);
        DetailActivity act = dctl.get();
        assertEquals(longLine + "\n二行目", shown(act));
        assertEquals("2023年", selected(act, R.id.cmb_dtl_year));
        assertEquals("3月", selected(act, R.id.cmb_dtl_month));
        assertEquals("9日", selected(act, R.id.cmb_dtl_day));
        // 長い行は折り返さず、横にも縦にもスクロールする
        WholeScrollView sv = shownView(act);
        // 300 and 5 lie inside the long child, so scrollTo leaves them unclamped.
        sv.scrollTo(300, 5);
        assertEquals(300, sv.getScrollX());
        assertEquals(5, sv.getScrollY());

        // 次へ: 縦画面でも窓の中に縮まずに出ていて、最後の日記で「次へ」が無効になる
        View next = act.findViewById(R.id.btn_dtl_next);
        int[] at = new int[2];
        next.getLocationInWindow(at);
        // The button's right edge must stay within the window width.
        assertTrue(at[0] + next.getWidth() <= act.getWindow().getDecorView().getWidth());
        assertTrue(next.getWidth() >= next.getMinimumWidth());
        Robo.click(act, R.id.btn_dtl_next);
        assertEquals("三番目", shown(act));
        assertNotNull(((ViewFlipper) act.findViewById(R.id.vf_dtl)).getInAnimation());
        assertFalse(act.findViewById(R.id.btn_dtl_next).isEnabled());
        // 右へのフリックで前へ。長い行を横にスクロールしたフリックではページを変えない
        fling(shownView(act), 50, 300);
        assertTrue(shown(act).startsWith("長い行"));
        // On the long entry a drag left scrolls the text instead of turning the page, shown by a
        // positive scroll x.
        fling(shownView(act), 300, 50);
        assertTrue(shown(act).startsWith("長い行"));
        assertTrue(shownView(act).getScrollX() > 0);
        Robo.click(act, R.id.btn_dtl_back);
        // 短い日記では左へのフリックで次へ
        fling(shownView(act), 300, 50);
        assertTrue(shown(act).startsWith("長い行"));
        Robo.click(act, R.id.btn_dtl_next);
        // 戻る: 最初の日記で「戻る」が無効になる
        Robo.click(act, R.id.btn_dtl_back);
        Robo.click(act, R.id.btn_dtl_back);
        assertEquals("一番目", shown(act));
        assertFalse(act.findViewById(R.id.btn_dtl_back).isEnabled());

        // 年のドロップダウンは選択肢をダイアログで出し、選んだ年の日記へ移る
        act.findViewById(R.id.cmb_dtl_year).performClick();
        // Item 1 of the year choices is 2024, whose only entry is 三番目, dated February.
        Robo.clickItem(Robo.dialog(), 1);
        assertEquals("三番目", shown(act));
        assertEquals("2月", selected(act, R.id.cmb_dtl_month));

        // 修正
        Robo.click(act, R.id.btn_dtl_edit);
        EditActivity edit = Robo.startChild(act, EditActivity.class).get();
        assertEquals("三番目", ((EditText) edit.findViewById(R.id.edit_edit_text)).getText().toString());
        ((EditText) edit.findViewById(R.id.edit_edit_text)).setText("三番目(修正)");
        Robo.click(edit, R.id.btn_edit_ok);
        // returnResult hands the edit screen's result to the detail controller, which redraws the
        // page with the changed text.
        Robo.returnResult(dctl, edit);
        assertEquals("三番目(修正)", shown(act));
        // 追加
        Robo.click(act, R.id.btn_dtl_add);
        edit = Robo.startChild(act, EditActivity.class).get();
        ((EditText) edit.findViewById(R.id.edit_edit_text)).setText("追加分");
        Robo.click(edit, R.id.btn_edit_ok);
        Robo.returnResult(dctl, edit);
        assertEquals("追加分", shown(act));
        // 削除
        Robo.click(act, R.id.btn_dtl_del);
        Dialog check = Robo.dialog();
        assertEquals("削除していいですか？", Robo.message(check));
        // Deleting the added entry leaves the three original ones.
        Robo.press(check, Dialog.BUTTON_POSITIVE);
        assertEquals(3, data.getData().size());

        // 一覧へ戻ると変更が出る
        Robo.click(act, R.id.btn_dtl_list);
        Robo.returnResult(ctl, act);
        ListView lv = ctl.get().findViewById(R.id.lv_diary);
        assertEquals(3, lv.getCount());
        // A list row joins the date as year/month/day with the entry text.
        assertEquals("2024/2/1 三番目(修正)", ListJobsTest.row(lv, 2));
    }

    @Test
    public void detailOpensNewAndEndsLikeList() throws Exception {
        DataMgr data = Robo.app().getData();
        // Two entries are saved to detail.dly and then cleared, so the file holds only those and
        // the list launches empty.
        data.addData(new GregorianCalendar(2010, 9, 10), "読み込む一");
        data.addData(new GregorianCalendar(2011, 9, 10), "読み込む二");
        data.save(jp.fenroto.evenhead.common.FileContract.getInstance(Robo.app(),
                android.net.Uri.fromFile(new java.io.File(FileJobsTest.top(), "detail.dly"))));
        data.clear();
        ActivityController<DiaryActivity> ctl = Robo.launch();
        // Adding after launch marks the data as changed, which makes open ask first.
        data.addData(new GregorianCalendar(2000, 0, 1), "元の日記");
        ActivityController<DetailActivity> dctl = openDetail(ctl, 0);
        DetailActivity act = dctl.get();

        // 開く: 変更があるので確認し、「いいえ」で選択画面、読み込んだ最後の日記を表示
        Robo.click(act, R.id.btn_dtl_open);
        // The neutral button skips saving and goes on to the file list, which opens as a child
        // activity.
        Robo.press(Robo.dialog(), Dialog.BUTTON_NEUTRAL);
        jp.fenroto.evenhead.common.SelFileDlg sel = Robo.startChild(act, jp.fenroto.evenhead.common.SelFileDlg.class).get();
        Robo.tapRow(sel.findViewById(R.id.lv_sfl_file), "detail.dly");
        Robo.returnResult(dctl, sel);
        // Loading runs off the main thread, so the test waits for the last loaded entry and for
        // the file name label to end with detail.dly.
        Robo.waitFor(() -> "読み込む二".equals(shown(act)));
        Robo.waitFor(() -> ((TextView) act.findViewById(R.id.txt_dtl_fname)).getText().toString().endsWith("/detail.dly"));

        // 終了: 変更が無いので一覧を CLEAR_TOP で呼び、その一覧は閉じる
        Robo.click(act, R.id.btn_dtl_end);
        android.content.Intent end = org.robolectric.Shadows.shadowOf(act).getNextStartedActivity();
        assertTrue((end.getFlags() & android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Starting DiaryActivity with the end Intent makes it finish at once.
        DiaryActivity again = org.robolectric.Robolectric.buildActivity(DiaryActivity.class, end).setup().get();
        assertTrue(again.isFinishing());

        // 新規作成: 変更が無ければ空にして一覧へ戻り、一覧も空になる
        Robo.click(act, R.id.btn_dtl_new);
        // The cleared data goes back to the list, which then has no rows and a disabled detail
        // button.
        Robo.returnResult(ctl, act);
        ListView lv = ctl.get().findViewById(R.id.lv_diary);
        assertEquals(0, lv.getCount());
        assertFalse(ctl.get().findViewById(R.id.btn_detail).isEnabled());
    }
}

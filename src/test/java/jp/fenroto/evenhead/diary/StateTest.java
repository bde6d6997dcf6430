/*
 * Checks that list data, the current file and the change mark survive configuration changes and a
 * rebuilt DataMgr. It also checks that a save or load still running when the list screen is
 * recreated reaches the new screen. Orientation is switched with Robolectric qualifiers followed
 * by recreate; portrait layouts carry the hsv toolbar ids and landscape layouts the sv ids.
 */
package jp.fenroto.evenhead.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.GregorianCalendar;

import jp.fenroto.evenhead.common.FileContract;

/** 状態の保持(回転・新しいプロセス・実行中の保存と読込) */
@RunWith(RobolectricTestRunner.class)
public class StateTest {
    @Test
    public void listAndDetailSurviveRotationBothWays() throws Exception {
        ActivityController<DiaryActivity> ctl = Robo.launch();
        ListJobsTest.add(ctl, "回転前");
        assertNotNull(ctl.get().findViewById(R.id.hsv_tbar));

        // The qualifier stays in effect until changed, so later recreates keep landscape until
        // +port is set.
        RuntimeEnvironment.setQualifiers("+land");
        ctl.recreate();
        Robo.settle();
        DiaryActivity act = ctl.get();
        assertNotNull(act.findViewById(R.id.sv_tbar));
        assertNull(act.findViewById(R.id.hsv_tbar));
        ListView lv = act.findViewById(R.id.lv_diary);
        // The entry added before rotation is still listed.
        assertEquals(1, lv.getCount());
        Robo.waitFor(() -> ListJobsTest.title(act).equals("無題 *"));

        // 横向きで詳細表示を開き、縦に戻しても同じ日記を表示する
        Robo.clickRow(lv, 0);
        ActivityController<DetailActivity> dctl = Robo.startChild(act, DetailActivity.class);
        assertNotNull(dctl.get().findViewById(R.id.sv_dtl_tbar));
        RuntimeEnvironment.setQualifiers("+port");
        dctl.recreate();
        Robo.settle();
        assertNotNull(dctl.get().findViewById(R.id.hsv_dtl_tbar));
        // Back in portrait, the detail screen still shows the entry it was opened on.
        assertEquals("回転前", DetailTest.shown(dctl.get()));
        ctl.recreate();
        Robo.settle();
        // The list's recreate also picks up portrait, since the qualifier applies globally.
        assertNotNull(ctl.get().findViewById(R.id.hsv_tbar));
    }

    @Test
    public void dataFileAndModifyMarkOutliveProcess() throws Exception {
        DataMgr data = Robo.app().getData();
        File file = new File(Robo.app().getFilesDir(), "kept.dly");
        data.addData(new GregorianCalendar(2020, 1, 29), "うるう日");
        data.save(FileContract.getInstance(Robo.app(), Uri.fromFile(file)));
        data.addData(new GregorianCalendar(2020, 2, 1), "翌日");
        // 新しいプロセスでは新しい Holder が同じデータベースと設定を読む
        DataMgr next = new DataMgr(new Holder(Robo.app()));
        assertEquals(2, next.getData().size());
        // The list includes the unsaved 3/1 entry, and get(0) is the leap-day one; months are
        // zero-based, so (2020, 1, 29) is February 29.
        assertEquals("うるう日", next.getData().get(0).m_str);
        // The entry added after saving keeps the change mark set.
        assertTrue(next.isModify());
        assertEquals(Uri.fromFile(file), next.getFile().getUri());
    }

    @Test
    public void saveAndLoadCarryOnAcrossRecreation() throws Exception {
        DataMgr data = Robo.app().getData();
        File file = new File(Robo.app().getFilesDir(), "busy.dly");
        data.addData(new GregorianCalendar(2020, 4, 5), "一件目");
        data.save(FileContract.getInstance(Robo.app(), Uri.fromFile(file)));
        ActivityController<DiaryActivity> ctl = Robo.launch();
        ListView first = ctl.get().findViewById(R.id.lv_diary);
        Robo.waitFor(() -> first.getCount() == 1);
        ListJobsTest.add(ctl, "二件目");
        Robo.settle();

        // 保存を始めてすぐに作り直す: 作り直した画面が同じ保存の終わりを受け取る
        ctl.get().findViewById(R.id.btn_save).performClick();
        // Recreating right after the click does not lose the save: the new screen's title still
        // reaches the saved URI.
        ctl.recreate();
        FileJobsTest.waitTitle(ctl.get(), "file://" + file.getPath());
        // Both entries reached the file.
        assertEquals(2, FileJobsTest.savedCount(file));

        // 起動時の読込中に作り直しても、一覧に読み込んだ日記が出る
        ActivityController<DiaryActivity> ctl2 = Robolectric.buildActivity(DiaryActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ctl2.recreate();
        ListView lv = ctl2.get().findViewById(R.id.lv_diary);
        // The recreated screen still ends up showing both entries from busy.dly.
        Robo.waitFor(() -> lv.getCount() == 2);
    }
}

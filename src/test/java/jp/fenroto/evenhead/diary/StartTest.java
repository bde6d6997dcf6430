/*
 * Checks what the list screen shows right after launch: either an empty untitled list, or the
 * entries of the file DataMgr last saved, read back in.
 */
package jp.fenroto.evenhead.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.GregorianCalendar;

import jp.fenroto.evenhead.common.FileContract;

/** ランチャーからの起動 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsUntitledList() throws Exception {
        DiaryActivity act = Robo.<DiaryActivity>launch().get();
        TextView title = act.findViewById(R.id.txt_fname);
        Robo.waitFor(() -> title.getText().toString().equals("無題"));
        // With no entries detail is disabled, and with no file save is disabled too.
        assertFalse(act.findViewById(R.id.btn_detail).isEnabled());
        assertFalse(act.findViewById(R.id.btn_save).isEnabled());
        assertEquals(0, ((ListView) act.findViewById(R.id.lv_diary)).getCount());
    }

    @Test
    public void rememberedFileIsReadAgain() throws Exception {
        DataMgr data = Robo.app().getData();
        data.addData(new GregorianCalendar(2024, 0, 2), "二日目");
        data.addData(new GregorianCalendar(2024, 0, 1), "元日");
        File file = new File(Robo.app().getFilesDir(), "remember.dly");
        // Saving records this file in DataMgr, so the next launch reads it.
        data.save(FileContract.getInstance(Robo.app(), Uri.fromFile(file)));
        // 保存後の追加はファイルに無いので、起動後のリストには出ない
        data.addData(new GregorianCalendar(2024, 0, 3), "未保存");

        DiaryActivity act = Robo.<DiaryActivity>launch().get();
        // Launching starts a load that is shown by a progress dialog.
        assertEquals("読込中", Robo.progressMessage());
        ListView lv = act.findViewById(R.id.lv_diary);
        // The unsaved third entry is gone after the load, leaving only the two saved ones.
        Robo.waitFor(() -> lv.getCount() == 2);
        // Rows are sorted by date, so 1/1 comes first although it was added after 1/2.
        assertEquals("2024/1/1", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.txt_date)).getText().toString());
        TextView title = act.findViewById(R.id.txt_fname);
        Robo.waitFor(() -> title.getText().toString().equals("file://" + file.getPath()));
        Button save = act.findViewById(R.id.btn_save);
        // A loaded file becomes the current file, so plain save is enabled.
        assertEquals(true, save.isEnabled());
    }
}

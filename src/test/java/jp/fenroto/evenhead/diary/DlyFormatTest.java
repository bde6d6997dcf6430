/*
 * Robolectric tests that a DLY file written by DataMgr.save reads back through load with the same
 * dates and text, and that FileContract fails to open an unresolved Uri for writing.
 */
package jp.fenroto.evenhead.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.fenroto.evenhead.common.FileContract;

/** DLY 形式の保存と読込の往復 */
@RunWith(RobolectricTestRunner.class)
public class DlyFormatTest {
    @Test
    public void saveThenLoadGivesSameDatesAndText() throws Exception {
        DataMgr data = Robo.app().getData();
        // Months are zero-based: year 1 January 1, 1900-02-28, 1999-12-31, the leap days of 2000
        // and 2020, and 2100-03-01.
        int[][] dates = {{1, 0, 1}, {1900, 1, 28}, {1999, 11, 31}, {2000, 1, 29}, {2020, 1, 29}, {2100, 2, 1}};
        for (int[] d : dates) {
            data.addData(new GregorianCalendar(d[0], d[1], d[2]), d[0] + "年の日記\n二行目「ＡＢＣ」\n");
        }
        FileContract file = FileContract.getInstance(Robo.app(), Uri.fromFile(new File(Robo.app().getFilesDir(), "round.dly")));
        data.save(file);
        data.clear();
        // load takes its process number from a freshly cleared StateOfProgress, and the list is
        // checked right after it returns.
        data.load(file, data.getStateOfProgress().clear());

        ArrayList<DiaryData> list = data.getData();
        assertEquals(dates.length, list.size());
        for (int i = 0; i < dates.length; i++) {
            Calendar c = list.get(i).m_date;
            assertEquals(dates[i][0], c.get(Calendar.YEAR));
            assertEquals(dates[i][1], c.get(Calendar.MONTH));
            assertEquals(dates[i][2], c.get(Calendar.DATE));
            assertEquals(dates[i][0] + "年の日記\n二行目「ＡＢＣ」\n", list.get(i).m_str);
        }
        // After loading, the data also records the file it was read from.
        assertEquals(file.getUri(), data.getFile().getUri());
    }

    /** 解決できない Uri は、読み込みと同じく書き込みでも FileNotFoundException になる */
    @Test
    public void unresolvedUriFailsToOpenForWriting() {
        FileContract file = FileContract.getInstance(Robo.app(), Uri.parse("scheme-less.dly"));
        assertThrows(FileNotFoundException.class, file::openOutputStream);
    }
}

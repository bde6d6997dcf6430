/*
 * Robolectric tests for FileUtil CSV writing and reading, ExtendNumEditText digit grouping and
 * maximum, and ExtendTimePickerDialog's OK listener guard and discard check on cancel.
 */
package jp.fenroto.evenhead.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;

import jp.fenroto.evenhead.diary.Robo;

/** CSV・数値入力欄・時刻ピッカー */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    @Test
    public void csvRoundTripsQuotesBackslashesAndNewlines() throws Exception {
        ArrayList<String> cells = new ArrayList<>(Arrays.asList(
                "plain", "a,b", "言う\"こんにちは\"", "c:\\dir\\", "一行目\n二行目", "", "\"先頭"));
        // Both CRLF and LF line ends must read back the same cells, including commas, quotes,
        // backslashes, an embedded newline, an empty cell and a leading quote, and the reader
        // returns null after the last row.
        for (boolean crlf : new boolean[]{true, false}) {
            StringWriter out = new StringWriter();
            try (BufferedWriter bw = new BufferedWriter(out)) {
                FileUtil.CsvWrite(bw, cells, null, crlf);
                FileUtil.CsvWrite(bw, new ArrayList<>(Arrays.asList("次の行", "x")), null, crlf);
            }
            BufferedReader br = new BufferedReader(new StringReader(out.toString()));
            assertEquals(cells, FileUtil.CsvRead(br));
            assertEquals(Arrays.asList("次の行", "x"), FileUtil.CsvRead(br));
            assertNull(FileUtil.CsvRead(br));
        }
        // 行末の一つだけの \ は、そのまま残る
        assertEquals(Arrays.asList("a", "c:\\"), FileUtil.CsvRead(new BufferedReader(new StringReader("a,c:\\\n"))));
    }

    @Test
    public void numberFieldGroupsDigitsAndKeepsMax() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        ExtendNumEditText num = new ExtendNumEditText(act);
        assertEquals("0", num.getText().toString());
        num.setText("1234");
        num.append("5");
        // Grouping commas are inserted as digits are added: 12345 becomes 12,345.
        assertEquals("12,345", num.getText().toString());
        num.setSelection(0);
        // Moving the cursor to 0 puts it at the end instead; 6 is the length of 12,345.
        assertEquals(6, num.getSelectionStart());

        num.setMax(1000);
        num.setText("999");
        // Appending 9 to 999 would give 9999, above the maximum 1000, so the text stays 999.
        num.append("9");
        assertEquals("999", num.getText().toString());
    }

    @Test
    public void timePickerListenersGuardAndCancelCheck() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // One-element arrays serve as counters the lambdas can change.
        int[] set = {0};
        int[] ok = {0};
        int[] check = {0};
        ExtendTimePickerDialog dlg = new ExtendTimePickerDialog(act,
                (TimePicker view, int hour, int minute) -> set[0]++, 10, 20, true);
        dlg.setOnOkClickListener(v -> {
            // The listener counts only when isClicked reports false, so after two taps on OK the
            // count stays 1.
            if (!dlg.isClicked()) {
                ok[0]++;
            }
        });
        dlg.setShowCancelCheckListener(() -> check[0]++);
        dlg.show();
        Robo.idle();
        dlg.getButton(Dialog.BUTTON_POSITIVE).performClick();
        dlg.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Robo.idle();
        // 差し替えたリスナーだけが一度動き、ダイアログは閉じない
        assertEquals(1, ok[0]);
        assertEquals(0, set[0]);
        assertTrue(dlg.isShowing());

        // 時刻を変えた後の取り消しは確認を呼び、閉じない。確認中は二度呼ばない
        ((TimePicker) dlg.findViewById(act.getResources().getIdentifier("timePicker", "id", "android"))).setHour(5);
        dlg.cancel();
        dlg.cancel();
        assertEquals(1, check[0]);
        assertTrue(dlg.isShowing());
        // closeChildDialog ends the pending check, so the next cancel calls the check listener
        // again.
        dlg.closeChildDialog();
        dlg.cancel();
        assertEquals(2, check[0]);

        // 変更が無ければ取り消しで閉じる
        TimePickerDialog plain = new ExtendTimePickerDialog(act, null, 1, 2, true);
        plain.show();
        plain.cancel();
        Robo.idle();
        assertFalse(plain.isShowing());
    }
}

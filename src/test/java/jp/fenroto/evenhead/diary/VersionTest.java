package jp.fenroto.evenhead.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** バージョン */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {
    @Test
    public void versionDialogShowsNameVersionAndLinks() throws Exception {
        DiaryActivity act = Robo.<DiaryActivity>launch().get();
        Robo.click(act, R.id.btn_version);
        Dialog dlg = Robo.dialog();
        assertTrue(dlg instanceof VersionDlg);
        assertEquals("日記帳 Ver.1.02.00", ((TextView) dlg.findViewById(R.id.txt_ver_appname)).getText().toString());
        assertTrue(((TextView) dlg.findViewById(R.id.txt_ver_copyright)).getText().toString().startsWith("Copyright"));
        // Each link text must be a Spanned carrying exactly one URLSpan; plain text would fail the
        // cast or the count.
        for (int id : new int[]{R.id.txt_ver_manual, R.id.txt_ver_policy}) {
            Spanned link = (Spanned) ((TextView) dlg.findViewById(id)).getText();
            assertEquals(1, link.getSpans(0, link.length(), URLSpan.class).length);
        }
        dlg.findViewById(R.id.btn_ver_ok).performClick();
        // Idling lets the dismissal run before the showing state is checked.
        Robo.idle();
        assertFalse(dlg.isShowing());
        // 閉じた後はほかのボタンが効く
        Robo.click(act, R.id.btn_version);
        assertTrue(Robo.dialog().isShowing());
    }
}

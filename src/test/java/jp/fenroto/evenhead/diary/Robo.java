/*
 * Holds the static helpers every test here uses to drive the app under Robolectric: launching,
 * pumping the main looper, reading and pressing the newest dialog, tapping views and rows, and
 * passing child activity results back. Work posted from other threads runs only when the main
 * looper is idled, so waitFor and settle sleep and idle in turn, and click waits for a view to be
 * enabled before tapping it. startChild and returnResult are used in pairs: the parent starts the
 * child for a result, the test drives the child until it finishes, then returnResult delivers its
 * result code and intent.
 */
package jp.fenroto.evenhead.diary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import jp.fenroto.evenhead.common.ProgressDlg;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** テスト用の操作: 起動・待機・ダイアログのボタン・結果の受け渡し */
public final class Robo {
    private Robo() {
    }

    public static DiaryApp app() {
        // The application object, which holds the DataMgr shared by the activities.
        return (DiaryApp) RuntimeEnvironment.getApplication();
    }

    /** ランチャーのインテントをパッケージマネージャから解決して起動する */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        // Resolving through the package manager picks the activity the manifest marks as launcher,
        // so tests do not name it.
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        Class<T> cls = (Class<T>) Class.forName(info.activityInfo.name);
        ActivityController<T> ctl = Robolectric.buildActivity(cls, intent);
        // setup runs create, start and resume in order; the idle after it runs whatever those
        // posted.
        ctl.setup();
        idle();
        return ctl;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** ワーカースレッドを待ちながらメインルーパーを回す */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Ten-second deadline; a condition that stays false fails the test with the message
        // timeout.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!cond.getAsBoolean()) {
            assertTrue("timeout", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /** 別スレッドのタイトル設定などが落ち着くまで回す */
    public static void settle() throws InterruptedException {
        // Twenty rounds of a 10 ms sleep plus idle, about 200 ms, for work that has no condition
        // to poll.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    public static Dialog dialog() {
        // The newest dialog created, which may already be dismissed; callers read it right after
        // the action that shows it.
        return ShadowDialog.getLatestDialog();
    }

    /** 表示された進捗ダイアログのメッセージ */
    public static String progressMessage() {
        for (Dialog dlg : ShadowDialog.getShownDialogs()) {
            if (dlg instanceof ProgressDlg) {
                return shadowOf((ProgressDlg) dlg).getMessage().toString();
            }
        }
        // null when no progress dialog has been shown.
        return null;
    }

    public static String message(Dialog dlg) {
        return shadowOf((AlertDialog) dlg).getMessage().toString();
    }

    public static void press(Dialog dlg, int which) {
        ((AlertDialog) dlg).getButton(which).performClick();
        idle();
    }

    /** リストの項目をクリックする(選択ダイアログ・メニュー) */
    public static void clickItem(Dialog dlg, int pos) {
        shadowOf(((AlertDialog) dlg).getListView()).performItemClick(pos);
        idle();
    }

    /** ボタンが有効になるのを待って(一覧のスレッドが有効にする)タップする */
    public static void click(Activity act, int id) throws InterruptedException {
        View v = act.findViewById(id);
        // Waits up to ten seconds for the view to be enabled, since some buttons are enabled by
        // the listing thread.
        waitFor(v::isEnabled);
        v.performClick();
        idle();
    }

    public static void clickRow(ListView lv, int pos) {
        shadowOf(lv).performItemClick(pos);
        idle();
    }

    /** リストの各行の文字列(android.R.id.text1 か行そのもの) */
    public static java.util.List<String> rows(ListView lv) {
        java.util.List<String> list = new java.util.ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            View t = v.findViewById(android.R.id.text1);
            // A row with an android.R.id.text1 child uses that child; otherwise the row view
            // itself must be a TextView.
            list.add(((android.widget.TextView) (t != null ? t : v)).getText().toString());
        }
        return list;
    }

    /** 指定の文字列の行が出るまで待ってタップする */
    public static void tapRow(ListView lv, String text) throws InterruptedException {
        waitFor(() -> rows(lv).contains(text));
        // Rows are rebuilt after the wait, so the index matches the current list; with duplicate
        // texts the first matching row is tapped.
        clickRow(lv, rows(lv).indexOf(text));
    }

    /**
     * 保存の選択画面でファイル名を入れる。一覧のスレッドは名前から OK を有効にするので、一覧が出てから入れる
     */
    public static void typeName(jp.fenroto.evenhead.common.SelFileDlg dlg, String name) throws InterruptedException {
        ListView lv = dlg.findViewById(R.id.lv_sfs_file);
        // Waiting for the first row means the listing thread has already run before the name is
        // typed.
        waitFor(() -> lv.getCount() > 0);
        ((android.widget.EditText) dlg.findViewById(R.id.edit_sfs_fname)).setText(name);
    }

    /** 行の長押し(AbsListView の長押しと同じくリスナーへ行のビューを渡す) */
    public static void longClickRow(ListView lv, int pos) {
        idle();
        // getChildAt counts from the first visible row, so the position is shifted by it; the row
        // must be laid out, hence the idle first.
        View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
        assertTrue("row laid out", row != null);
        // Calls the listener directly with the row view, as AbsListView does on a long press.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row, pos, lv.getItemIdAtPosition(pos));
        idle();
    }

    /** 子 Activity を起動して、その結果を呼び出し元へ返す */
    public static <T extends Activity> ActivityController<T> startChild(Activity parent, Class<T> cls) {
        // Takes and removes the next activity started for a result; the assert, whose message is
        // the started class, fails if it is not cls.
        Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(cls.getName()));
        ActivityController<T> ctl = Robolectric.buildActivity(cls, intent);
        ctl.setup();
        idle();
        return ctl;
    }

    /** 子 Activity の結果を親に渡して親を再開する */
    public static void returnResult(ActivityController<?> parent, Activity child) {
        Activity p = (Activity) parent.get();
        // The child must be finishing, meaning it has already set its result and called finish.
        assertTrue(child.isFinishing());
        parent.pause();
        // Android delivers a result between pause and resume, so the parent is paused first; the
        // child's own intent is passed as the request intent.
        shadowOf(p).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        parent.resume();
        idle();
    }
}

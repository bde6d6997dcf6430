/*
 * Forwards the launching intent's action and data, plus only its URI read/write grant flags, to
 * TranslucentActivity in a new task, then finishes at once so this activity never stays on screen.
 */
package jp.fenroto.evenhead.diary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final Intent newActivity = new Intent(this, TranslucentActivity.class);
        newActivity.setAction(intent.getAction());
        newActivity.setData(intent.getData());
        newActivity.addCategory(Intent.CATEGORY_DEFAULT);
        newActivity.addFlags(intent.getFlags() & (Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                Intent.FLAG_GRANT_READ_URI_PERMISSION));
        newActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newActivity);
        finish();
    }
}

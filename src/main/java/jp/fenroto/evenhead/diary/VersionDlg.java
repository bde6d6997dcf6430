package jp.fenroto.evenhead.diary;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * バージョンダイアログ
 */
public class VersionDlg extends Dialog {
    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    VersionDlg(Context context)
    {
        super(context);
        setContentView(R.layout.version);
        setTitle("バージョン情報");

        final TextView appnameView = (TextView) findViewById(R.id.txt_ver_appname);
        final TextView copyrightView = (TextView) findViewById(R.id.txt_ver_copyright);
        final TextView manualView = (TextView) findViewById(R.id.txt_ver_manual);
        final TextView policyView = (TextView) findViewById(R.id.txt_ver_policy);
        final Button okView = (Button) findViewById(R.id.btn_ver_ok);

        appnameView.setText(getAppName());
        copyrightView.setText(getCopyright());
        manualView.setLinksClickable(true);
        // The link text is parsed from HTML into spans, and the movement method set next is what
        // makes a tap on the anchor open it; without it the text only looks like a link.
        manualView.setText(fromHtml("<a href=\"http://diary-app.example/manual/diary.htm\">マニュアル</a>"));
        manualView.setMovementMethod(LinkMovementMethod.getInstance());
        policyView.setLinksClickable(true);
        policyView.setText(fromHtml("<a href=\"http://diary-app.example/manual/diary/policy.htm\">プライバシーポリシー</a>"));
        policyView.setMovementMethod(LinkMovementMethod.getInstance());
        okView.setOnClickListener(new OnOk());

        // 横幅を画面いっぱいに
        final Window window = getWindow();
        // Only the width is forced; the height still follows the content of the layout.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    //////////////////////////////////////////////////////////////////////////////
    // public:
    //////////////////////////////////////////////////////////////////////////////
    @Override
    public Bundle onSaveInstanceState()
    {
        final Bundle bundle = super.onSaveInstanceState();
        // Saving the flag means a restored dialog keeps ignoring further OK taps once one has
        // already been handled.
        bundle.putBoolean(KEY_IS_CLICKED, m_is_clicked);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
        // getBoolean returns false when the key is absent, so a bundle without the flag leaves the
        // button active.
        m_is_clicked = bundle.getBoolean(KEY_IS_CLICKED);
    }

    //////////////////////////////////////////////////////////////////////////////
    // private:
    //////////////////////////////////////////////////////////////////////////////
    /**
     * アプリ名を取得する
     * @return アプリ名
     */
    private String getAppName()
    {
        final Context context = getContext();
        String version;
        version = context.getString(R.string.app_name) + " Ver.";
        final PackageManager packageManager = context.getPackageManager();
        // If the package lookup fails, the version name is left off and the text simply ends with
        // " Ver.".
        try {
            final PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            version += info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    /**
     * HTMLからSpannedを取り出す
     * @param html HTML
     * @return Spanned
     */
    private Spanned fromHtml(String html)
    {
        // Turns anchor markup into a Spanned whose URL spans the link movement method can act on.
        return Html.fromHtml(html);
    }

    /**
     * コピーライト取得
     * @return コピーライト表示文字列
     */
    private String getCopyright()
    {
        return "Copyright (C) 2017-2024 Sample Author";
    }

    //////////////////////////////////////////////////////////////////////////////
    // 内部クラス
    //////////////////////////////////////////////////////////////////////////////
    private class OnOk implements View.OnClickListener
    {
        private OnOk() {}

        @Override
        public void onClick(View v)
        {
            // A second tap that arrives before the dialog has closed returns here, so cancel runs
            // only once; cancel also notifies any cancel listener before dismissing, unlike a
            // plain dismiss.
            if (m_is_clicked) {
                return;
            }
            m_is_clicked = true;
            cancel();
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // メンバ変数
    //////////////////////////////////////////////////////////////////////////////
    private boolean m_is_clicked = false;       ///< ボタンがクリックされたか

    //////////////////////////////////////////////////////////////////////////////
    // 定数
    //////////////////////////////////////////////////////////////////////////////
    private static final String KEY_IS_CLICKED = "is clicked";      ///< ボタンがクリックされたキー
}

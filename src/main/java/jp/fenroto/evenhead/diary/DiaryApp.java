/*
 * Application subclass that creates a single DataMgr over a Holder built with the application
 * context in onCreate. Activities reach it through getData().
 */
package jp.fenroto.evenhead.diary;

import android.app.Application;

/**
 * 日記帳アプリケーションクラス
 */
public class DiaryApp extends Application {
    // 日記データマネージャ
    private DataMgr m_data;

    /**
     * オーバーライド CreateApplication
     */
    @Override
    public void onCreate() {
        super.onCreate();
        m_data = new DataMgr(new Holder(getApplicationContext()));
    }
    /**
     * 日記データを返す
     *
     * @return 日記データ
     */
    DataMgr getData() {
        return m_data;
    }
}

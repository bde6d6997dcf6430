package jp.fenroto.evenhead.diary;

import java.util.Calendar;

/**
 * 日記データ格納クラス
 *
 * このアプリの閲覧画面リストで使用する。メンバはパッケージ内から直接アクセスする。
 * また、アクセサは定義しない。
 */
class DiaryData {
    /** ID */
    int m_id;
    /** 日付 */
    Calendar m_date;
    /** 内容 */
    String m_str;
}

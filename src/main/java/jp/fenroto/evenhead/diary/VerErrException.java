/*
 * Builds the exception raised when a diary file's version is too new for this program, with a
 * message naming the program version the user needs.
 */
package jp.fenroto.evenhead.diary;

import java.util.Locale;

/**
 * 日記ファイルのバージョンに対応できない
 */
@SuppressWarnings("serial")
class VerErrException extends ControlException {
    /**
     * コンストラクタ
     * @param version バージョン
     */
    VerErrException(int version)
    {
        super(getMessage(version));
    }

    /**
     * メッセージ取得
     * @param version バージョン
     * @return メッセージ
     */
    private static String getMessage(int version)
    {
        // The version packs major and minor as major*100+minor, so 105 formats as 1.05.
        int major = version / 100;
        int minor = version % 100;
        return "はこのプログラムでは読めません。\nプログラムバージョン" + String.format(Locale.JAPAN, "%d.%02d", major, minor) + "以降を御使用ください。";
    }
}

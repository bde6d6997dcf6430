package jp.fenroto.evenhead.diary;

/**
 * 日記帳制御エラー
 */
class ControlException extends Exception {
    /**
     * コンストラクタ
     *
     * @param message エラーメッセージ
     */
    ControlException(final String message) {
        // The message is a suffix meant to follow a file name when shown.
        super(message);
    }
}

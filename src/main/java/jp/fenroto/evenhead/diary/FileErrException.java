/*
 * Raised when a diary file is unreadable or cannot be fully written.
 */
package jp.fenroto.evenhead.diary;

/**
 * ファイル異常
 */
class FileErrException extends ControlException {
    /**
     * コンストラクタ
     */
    FileErrException() {
        super("は異常です。");
    }
}

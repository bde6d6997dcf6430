/*
 * Raised when a diary file's stream cannot be opened or read.
 */
package jp.fenroto.evenhead.diary;

/**
 * ファイルオープンエラー
 */
class FileOpenErrException extends ControlException {
    /**
     * コンストラクタ
     */
    FileOpenErrException() {
        super("は開けません。");
    }
}

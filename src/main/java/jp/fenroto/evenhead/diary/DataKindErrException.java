/*
 * Raised when loaded data lacks the diary tag, with a fixed message.
 */
package jp.fenroto.evenhead.diary;

/**
 * ファイル種別エラー
 */
class DataKindErrException extends ControlException {
    /**
     * コンストラクタ
     */
    DataKindErrException() {
        super("は日記帳のファイルではありません。");
    }
}

package jp.fenroto.evenhead.common;

/**
 * 通知元を表します。Observer.update の引数の型です。
 */
public interface Subject {
}

package jp.fenroto.evenhead.common;

import java.io.Serializable;

/**
 * 非同期処理の状態（メッセージ・エラー・キャンセル）を保持します。
 * 各メソッドの no は clearState が返した処理番号で、別の番号の呼び出しは何も変えません。
 */
public interface StateHolder {
	/** 状態を全て初期化し、処理番号を 0 に戻します。 */
	void clearStateAll();
	/** 状態を初期化し、新しい処理番号を返します。 */
	int clearState();
	/** 処理の最後のメッセージを設定します。 */
	void setMessage(int no, int arg1, int arg2, Serializable obj);
	/** 処理をキャンセルします。 */
	void cancel(int no);
	/** エラーメッセージを設定します。 */
	void setErrorMessage(int no, String str);
	/** メッセージが設定されたか */
	boolean hasMessage(int no);
	int getArg1(int no);
	int getArg2(int no);
	Serializable getObj(int no);
	/** キャンセルされたか */
	boolean isCanceled(int no);
	/** エラーが設定されたか */
	boolean isError(int no);
	String getErrorMessage(int no);
}

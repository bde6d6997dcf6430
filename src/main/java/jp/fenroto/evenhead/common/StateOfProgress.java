/*
 * Holds bar progress for one process number at a time: clear takes a new number from the
 * StateHolder and resets max to 1 and value to 0, and the bar methods compare their no with it.
 * For any other number the getters return 1 and 0, so a stale bar reads as empty. Message and
 * error calls go straight to the holder without this object's lock, while the bar fields are
 * guarded by its monitor because a worker writes them and ProgressTask reads them from another
 * thread.
 */
package jp.fenroto.evenhead.common;

import java.io.Serializable;

/**
 * 非同期処理の進捗状態です。
 * メッセージとエラーは StateHolder に保持し、プログレスバーの最大値と現在値は現在の処理番号の分だけ自分で保持します。
 * 別の処理番号での呼び出しは何も変えません。
 */
public class StateOfProgress {
	private final StateHolder m_holder;
	/** 現在の処理番号 */
	private int m_no = 0;
	/** プログレスバーの最大値 */
	private int m_max = 1;
	/** プログレスバーの現在値 */
	private int m_value = 0;

	public StateOfProgress(StateHolder holder) {
		m_holder = holder;
	}

	/**
	 * 状態を初期化して新しい処理を始めます。
	 * @return 処理番号
	 */
	public synchronized int clear() {
		m_no = m_holder.clearState();
		m_max = 1;
		m_value = 0;
		return m_no;
	}
	/** 進捗の最大値を設定し、現在値を 0 にします。 */
	public synchronized void start(int no, int max) {
		if (no != m_no) {
			return;
		}
		m_max = max;
		m_value = 0;
	}
	/** 進捗を n 進めます。 */
	public synchronized void incrementBy(int no, int n) {
		if (no != m_no) {
			return;
		}
		m_value += n;
	}
	/** 進捗を最後まで進めます。 */
	public synchronized void end(int no) {
		if (no != m_no) {
			return;
		}
		m_value = m_max;
	}
	public synchronized int getMax(int no) {
		return (no == m_no) ? m_max : 1;
	}
	public synchronized int getValue(int no) {
		return (no == m_no) ? m_value : 0;
	}
	/** 処理の最後のメッセージを設定します。 */
	public void setMessage(int no, int arg1, int arg2, Serializable obj) {
		m_holder.setMessage(no, arg1, arg2, obj);
	}
	public boolean hasMessage(int no) {
		return m_holder.hasMessage(no);
	}
	public int getArg1(int no) {
		return m_holder.getArg1(no);
	}
	public int getArg2(int no) {
		return m_holder.getArg2(no);
	}
	public Serializable getObj(int no) {
		return m_holder.getObj(no);
	}
	/** 処理をエラーで終えます。 */
	public void setError(int no, String message) {
		m_holder.setErrorMessage(no, message);
	}
	public boolean isError(int no) {
		return m_holder.isError(no);
	}
	public String getErrorMessage(int no) {
		return m_holder.getErrorMessage(no);
	}
}

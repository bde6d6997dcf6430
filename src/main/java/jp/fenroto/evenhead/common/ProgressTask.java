/*
 * Polls StateOfProgress every 50 ms on its own thread for one process number and posts each step
 * to the main looper, where the dialog and callbacks are touched. Each poll first checks for an
 * error, then for a final message, and otherwise posts the current max and value. The posted
 * Runnables check m_is_run again on the main thread, so a stop that lands between posting and
 * running still suppresses them.
 */
package jp.fenroto.evenhead.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 処理番号 no の進捗を監視し、メインスレッドで ProgressDlg のバーを動かします。
 * エラーになればダイアログを閉じて on_error を、最後のメッセージが来ればダイアログを閉じて done にそのメッセージを送ります。
 * stopThread() の後は何も触りません。同じ番号に新しい ProgressTask を付ければ、その間に終わった処理も拾います。
 */
public class ProgressTask extends Thread {
	/** 監視間隔(ms) */
	private static final long INTERVAL = 50;

	private final ProgressDlg m_dlg;
	private final int m_no;
	private final StateOfProgress m_state;
	private final Handler m_done;
	private final Runnable m_on_error;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because stopThread and Finish write it on the main thread while the polling thread
	 * reads it.
	 */
	private volatile boolean m_is_run = true;

	public ProgressTask(ProgressDlg dlg, int no, StateOfProgress state, Handler done, Runnable on_error) {
		m_dlg = dlg;
		m_no = no;
		m_state = state;
		m_done = done;
		m_on_error = on_error;
	}

	@Override
	public void run() {
		while (m_is_run) {
			if (m_state.isError(m_no)) {
				m_handler.post(new Finish(null));
				return;
			}
			if (m_state.hasMessage(m_no)) {
				// Built on the polling thread from the stored arguments but sent only from Finish
				// on the main thread, and only if the task is still running.
				Message msg = m_done.obtainMessage(0, m_state.getArg1(m_no), m_state.getArg2(m_no), m_state.getObj(m_no));
				m_handler.post(new Finish(msg));
				return;
			}
			// Posted on every poll, so the bar follows the value with at most one interval of
			// delay.
			m_handler.post(new SetProgress(m_state.getMax(m_no), m_state.getValue(m_no)));
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** 監視を止めます。 */
	public void stopThread() {
		m_is_run = false;
	}

	/** バーの表示更新 */
	private class SetProgress implements Runnable {
		private final int m_max;
		private final int m_value;

		private SetProgress(int max, int value) {
			m_max = max;
			m_value = value;
		}

		@Override
		public void run() {
			if (!m_is_run) {
				return;
			}
			m_dlg.setMax(m_max);
			m_dlg.setProgress(m_value);
		}
	}

	/** 終了処理：msg が null ならエラー */
	private class Finish implements Runnable {
		private final Message m_msg;

		private Finish(Message msg) {
			m_msg = msg;
		}

		@Override
		public void run() {
			// 止められた後は、次に付く ProgressTask が同じ結果を拾う
			if (!m_is_run) {
				return;
			}
			// Cleared before dismissing so that any SetProgress still queued behind this does
			// nothing.
			m_is_run = false;
			m_dlg.dismiss();
			if (m_msg == null) {
				m_on_error.run();
			} else {
				m_done.sendMessage(m_msg);
			}
		}
	}
}

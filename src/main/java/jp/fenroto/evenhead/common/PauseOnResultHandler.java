/*
 * Defers activity and permission results while the owner is paused and delivers them in arrival
 * order once it resumes. Each result is wrapped in a Runnable and handed to post, which runs it at
 * once or queues it, and resume drains the queue. The owner must call pause from onPause and
 * resume from onResume; a subclass implements pauseOnActivityResult and may override
 * pauseOnRequestPermissionsResult, which does nothing by default.
 */
package jp.fenroto.evenhead.common;

import android.content.Intent;

import java.util.ArrayList;

/**
 * onActivityResult と onRequestPermissionsResult の結果を、Activity が再開している間はすぐに、
 * 一時停止中は resume() まで保留してから順に渡します。結果は onResume より前に届くので、一時停止中から始まります。
 */
public abstract class PauseOnResultHandler {
	/** 一時停止中か */
	private boolean m_is_paused = true;
	/** 保留中の結果 */
	private final ArrayList<Runnable> m_queue = new ArrayList<>();

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		post(new ActivityResult(requestCode, resultCode, data));
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		post(new PermissionsResult(requestCode, permissions, grantResults));
	}

	/** onPause から呼ぶ */
	public void pause() {
		m_is_paused = true;
	}

	/** onResume から呼ぶ。保留していた結果を順に渡す */
	public void resume() {
		m_is_paused = false;
		// The paused flag is checked again before each result, so if a delivered result leads to
		// pause being called, the rest stay queued for the next resume.
		while (!m_is_paused && !m_queue.isEmpty()) {
			m_queue.remove(0).run();
		}
	}

	private void post(Runnable result) {
		if (m_is_paused) {
			m_queue.add(result);
		} else {
			result.run();
		}
	}

	protected abstract void pauseOnActivityResult(int requestCode, int resultCode, Intent data);

	protected void pauseOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	private class ActivityResult implements Runnable {
		private final int m_request_code;
		private final int m_result_code;
		private final Intent m_data;

		private ActivityResult(int requestCode, int resultCode, Intent data) {
			m_request_code = requestCode;
			m_result_code = resultCode;
			m_data = data;
		}

		@Override
		public void run() {
			pauseOnActivityResult(m_request_code, m_result_code, m_data);
		}
	}

	private class PermissionsResult implements Runnable {
		private final int m_request_code;
		private final String[] m_permissions;
		private final int[] m_grant_results;

		private PermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			m_request_code = requestCode;
			m_permissions = permissions;
			m_grant_results = grantResults;
		}

		@Override
		public void run() {
			pauseOnRequestPermissionsResult(m_request_code, m_permissions, m_grant_results);
		}
	}
}

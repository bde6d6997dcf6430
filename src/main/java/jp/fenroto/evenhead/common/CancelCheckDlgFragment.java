/*
 * Asks whether to discard changes and reports the answer through CloseCancelDialog: "はい" calls
 * applyCancelDialog, while "いいえ" or cancelling the dialog calls cancelCancelDialog. The receiver
 * is looked up at each answer by getTarget, so the parent fragment, or else the Activity, must
 * implement CloseCancelDialog or the cast throws.
 */
package jp.fenroto.evenhead.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * 変更を破棄していいか確認するダイアログです。
 * 結果は、子フラグメントとして表示されたときは親フラグメントへ、そうでなければ Activity へ CloseCancelDialog で通知します。
 */
public class CancelCheckDlgFragment extends DialogFragment {
	/** 確認結果を受け取る */
	public interface CloseCancelDialog {
		/** 破棄しない(「いいえ」・キャンセル) */
		void cancelCancelDialog();
		/** 破棄する(「はい」) */
		void applyCancelDialog();
	}

	/** 変更済みでキャンセルするときに確認ダイアログを表示する */
	public interface ShowCancelCheckListener {
		void show();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("確認");
		builder.setMessage("変更を破棄していいですか？");
		builder.setPositiveButton("はい", new OnApply());
		builder.setNegativeButton("いいえ", new OnNotApply());
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling by back key or a touch outside counts as keeping the changes, so the receiver
		// gets the same call as "いいえ".
		getTarget().cancelCancelDialog();
		super.onCancel(dialog);
	}

	public static void show(FragmentManager manager) {
		CancelCheckDlgFragment dlg = new CancelCheckDlgFragment();
		// The fragment belongs to the given manager, so showing it with a child fragment manager
		// makes the parent fragment, not the Activity, the receiver.
		dlg.show(manager, CancelCheckDlgFragment.class.getSimpleName());
	}

	/**
	 * Looked up at each call rather than kept in a field, so it returns whatever the fragment is
	 * attached to at that moment; a parent fragment takes priority over the Activity.
	 */
	private CloseCancelDialog getTarget() {
		if (getParentFragment() != null) {
			return (CloseCancelDialog)getParentFragment();
		}
		return (CloseCancelDialog)getActivity();
	}

	private class OnApply implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			getTarget().applyCancelDialog();
		}
	}

	private class OnNotApply implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			getTarget().cancelCancelDialog();
		}
	}
}

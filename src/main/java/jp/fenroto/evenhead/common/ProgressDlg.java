/*
 * A ProgressDialog fixed to the horizontal bar style, so setMax and setProgress show as a filling
 * bar.
 */
package jp.fenroto.evenhead.common;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 進捗バーを表示するダイアログです。バーは ProgressTask が動かします。
 */
@SuppressWarnings("deprecation")
public class ProgressDlg extends ProgressDialog {
	public ProgressDlg(Context context) {
		super(context);
		setProgressStyle(STYLE_HORIZONTAL);
	}
}

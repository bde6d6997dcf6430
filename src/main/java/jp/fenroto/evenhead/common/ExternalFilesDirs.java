/*
 * Passes through to the activity's per-volume app files directory lookup, so callers can keep it
 * behind their SDK level checks.
 */
package jp.fenroto.evenhead.common;

import java.io.File;

final class ExternalFilesDirs {	// android 4.4
	static File[] getDirs( SelFileDlg dlg, String type ) {
		return dlg.getExternalFilesDirs( type );
	}
}

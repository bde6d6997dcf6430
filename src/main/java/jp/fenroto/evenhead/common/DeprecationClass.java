/*
 * Reads a Uri or Serializable extra from an Intent or Bundle, choosing the typed getter on API 33
 * and later and the untyped one below it. The typed getter is asked only for Serializable.class,
 * so callers still cast the result to the type they stored.
 */
package jp.fenroto.evenhead.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.Serializable;

/**
 * SDK 33 で非推奨になった取得メソッドを、33 以降は型付きのメソッドで、それより前は従来のメソッドで呼び分けます。
 */
public class DeprecationClass {
	@SuppressWarnings("deprecation")
	public static Uri getUri(Intent intent, String key) {
		// The typed overloads exist only from API 33, so the check must come before calling them
		// on older devices.
		if (Build.VERSION.SDK_INT >= 33) {
			return intent.getParcelableExtra(key, Uri.class);
		}
		return intent.getParcelableExtra(key);
	}

	@SuppressWarnings("deprecation")
	public static Uri getUri(Bundle bundle, String key) {
		if (Build.VERSION.SDK_INT >= 33) {
			return bundle.getParcelable(key, Uri.class);
		}
		return bundle.getParcelable(key);
	}

	@SuppressWarnings("deprecation")
	public static Serializable getSerializable(Intent intent, String key) {
		if (Build.VERSION.SDK_INT >= 33) {
			return intent.getSerializableExtra(key, Serializable.class);
		}
		return intent.getSerializableExtra(key);
	}

	@SuppressWarnings("deprecation")
	public static Serializable getSerializable(Bundle bundle, String key) {
		if (Build.VERSION.SDK_INT >= 33) {
			return bundle.getSerializable(key, Serializable.class);
		}
		return bundle.getSerializable(key);
	}
}

/*
 * Turns a Serializable into a single-line Base64 string with Java serialization and back again.
 * Neither direction throws: writing returns an empty string on IOException, and reading returns
 * null on an IO error, an unknown class or malformed Base64.
 */
package jp.fenroto.evenhead.common;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * ユーティリティクラスです。
 */
public class Util {
	/**
	 * オブジェクトをシリアライズして Base64 の文字列にします。
	 * @param obj オブジェクト(null 可)
	 * @return Base64 文字列
	 */
	public static String SerializableToBase64(Serializable obj) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream os = new ObjectOutputStream(bytes)) {
			os.writeObject(obj);
		} catch (IOException e) {
			return "";
		}
		// NO_WRAP keeps the output on one line; decoding uses the same flag.
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * SerializableToBase64 の文字列からオブジェクトを戻します。
	 * @param str Base64 文字列
	 * @return オブジェクト。戻せないときは null
	 */
	public static Serializable SerializableFromBase64(String str) {
		try (ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)))) {
			return (Serializable)is.readObject();
		} catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
			return null;
		}
	}
}

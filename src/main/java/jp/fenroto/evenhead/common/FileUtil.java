package jp.fenroto.evenhead.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * ファイルアクセス用ユーティリティクラスです。
 *
 */
public class FileUtil {
	
	/**
	 * その年がうるう年か判別します。
	 */
	private static boolean isUru(int year) {
		if (year % 4 == 0) {
			if (year % 100 == 0) {
				if (year % 400 == 0) {
					return true;
				}
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * その年の日数を取得します。
	 */
	private static int getDayOfYear(int year) {
		return isUru(year) ? 366 : 365;
	}
	
	/**
	 * その月の日数を取得します。
	 */
	private static int getDayOfMonth(int year, int month) {
		switch (month) {
			case 2:
				return isUru(year) ? 29 : 28;
			
			case 4:
			case 6:
			case 9:
			case 11:
				return 30;
		}
		return 31;
	}
	
	/**
	 * つくもっとの ByteBuffer から日付情報を取得します。<br>
	 * 日付情報は 0001/01/01 を起点とする日数で格納されています。
	 * @param bb 日付情報が格納された ByteBuffer
	 * @return 変換後の日付情報
	 */
	public static Calendar getDate(ByteBuffer bb) {
		int year = 1;
		int month;
		// Stored value is days since 0001/01/01; +1 turns it into a 1-based day count, e.g. 0
		// gives Jan 1 of year 1.
		long count = bb.getInt() + 1L;
		
		// Walks year by year, so time grows with the year; negative input leaves year 1, month 1
		// and a day count of zero or less.
		while (count > getDayOfYear(year)) {
			count -= getDayOfYear(year);
			year ++;
		}
		
		month = 1;
		while (count > getDayOfMonth(year, month)) {
			count -= getDayOfMonth(year, month);
			month ++;
		}
		
		int dayOfMonth = Long.valueOf(count).intValue();
		return new GregorianCalendar(year, month - 1, dayOfMonth);
	}
	
	/**
	 * つくもっとの ByteBuffer から文字列情報を取得します。<br>
	 * つくもっとでは全ての文字列情報が, SHIFT-JIS でエンコードされています。
	 * @param bb 文字列情報が格納された ByteBuffer
	 * @param header_length 文字列情報が格納されたサイズフィールドのバイト数
	 * @return 変換後の文字列情報
	 */
	public static String getString(ByteBuffer bb, int header_length) {
		int length = 0;
		// Any other header_length reads no length field and returns "".
		switch (header_length) {
			case 4:
				length = bb.getInt();
				break;
			case 2:
				// Masks make the length unsigned, e.g. byte 0xC8 gives 200, not -56.
				length = bb.getShort() & 0xffff; // 直ではマイナス値になってしまうので,
												 // 2の補数を加算して正のサイズに変換する
				break;
			case 1:
				length = bb.get() & 0xff; // 直ではマイナス値になってしまうので,
										  // 2の補数を加算して正のサイズに変換する
				break;
		}
		return getFixString(bb, length);
	}
	
	/**
	 * サイズ固定のつくもっとの文字列情報を ByteBuffer から取得します。<br>
	 * つくもっとでは全ての文字列情報が, SHIFT-JIS でエンコードされています。
	 * @param bb 文字列情報が格納された ByteBuffer
	 * @param length 読み出す文字列のバイト数
	 * @return 変換後の文字列情報
	 */
	public static String getFixString(ByteBuffer bb, int length) {
		String line = "";
		byte[] buffer = new byte[length];
		for (int i = 0 ; i < length ; i ++) {
			buffer[i] = bb.get();
		}
		
		try {
			// Text is MS932; CRLF is turned into LF so callers see plain newlines.
			line = new String(buffer, "MS932");
			line = line.replaceAll("\r\n", "\n");
		} catch (UnsupportedEncodingException e) { }
		return line;
	}
	
	
	/**
	 * つくもっと形式の日付情報を DataOutputStream に書き込みます。<br>
	 * 日付情報は 0001/01/01 を起点とする日数で格納されます。
	 * @param os 書き込み用 DataOutputStream
	 * @param date 書き込むつくもっと形式の日付情報
	 */
	public static void writeDate(DataOutputStream os, Calendar date) throws IOException {
		long days = 0;
		
		int year = date.get(Calendar.YEAR);
		int month = 0;
		
		// Days before Jan 1 of year using Gregorian leap rules; e.g. year 2 gives 365.
		days += (year - 1) * 365L + (year - 1) / 4 - (year - 1) / 100 + (year - 1) / 400;
		// Calendar.MONTH is 0-based, so this adds the full months before the current one using
		// 1-based months.
		while (month < date.get(Calendar.MONTH)) {
			month ++;
			days += getDayOfMonth(year, month);
		}
		days += date.get(Calendar.DAY_OF_MONTH) - 1;
		
		// Only the low 32 bits are written; this matches the int read in getDate.
		os.writeInt(Long.valueOf(days).intValue());
	}
	
	/**
	 * つくもっと形式の文字列情報を DataOutputStream に書き込みます。<br>
	 * つくもっとでは全ての文字列情報が, SHIFT-JIS でエンコードされています。
	 * @param os 書き込み用 DataOutputStream
	 * @param str 書き込むつくもっと形式の文字列情報
	 */
	public static void writeString(DataOutputStream os, String str, int header_length) throws IOException {
		str = str.replaceAll("\n", "\r\n");
		byte[] buffer = null;
		try {
			buffer = str.getBytes("MS932");
		} catch (UnsupportedEncodingException e) { }
		if (buffer == null) {
			// Nothing at all is written, not even a length, if the encoding is unavailable.
			return;
		}
		
		switch (header_length) {
			case 4:
				os.writeInt(buffer.length);
				break;
			case 2:
				// Lengths past the field width are cut to their low bits, e.g. 300 bytes with a
				// 1-byte header writes 44.
				os.writeShort(buffer.length);
				break;
			case 1:
				os.write(buffer.length);
				break;
		}
		
		os.write(buffer);
	}
	
	
	/**
	 * Csvの行情報を入力ストリームから読み込みます。
	 * @param br 読み込み用 BufferedReader
	 */
	public static ArrayList<String> CsvRead(BufferedReader br) throws IOException {
		String line = br.readLine();
		if (line == null) {
			return null;
		}
		
		ArrayList<String> strings = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		int mode = 0; // 0: table mode, 1: quated mode
		
		// A quoted cell that spans lines pulls more lines, putting back the lost newline; end of
		// input inside quotes ends the cell.
		while (line != null) {
			for (int i = 0 ; i < line.length() ; i ++) {
				String c = line.substring(i, i + 1);
				// A quote opens quoted mode only as the first character of a cell; elsewhere it is
				// kept as a normal character.
				if (mode == 0 && sb.toString().isEmpty() && c.equals("\"")) {
					// quated mode起動
					mode = 1;
					
				} else if (mode == 0 && c.equals(",")) {
					// 値を確定し、次の値の設定へ
					strings.add(sb.toString());
					sb.setLength(0);
					
				} else if (mode != 0 && c.equals("\"")) {
					// quated mode終了、二つ連続する場合は一つの文字
					i ++;
					String next = i < line.length() ? line.substring(i, i + 1) : "";
					if (next.equals("\"")) {
						// 二つ連続なので、一つを追加して無視
						sb.append("\"");
					} else {
						mode = 0;
						i --;
					}
					
				} else if (c.equals("\\")) {
					// エスケープ
					i ++;
					// A trailing backslash at the end of a line escapes nothing and is kept as it is.
					String next = i < line.length() ? line.substring(i, i + 1) : "\\";
					if (next.equals("n")) {
						// 意味のある改行
						sb.append("\n");
					} else {
						// 何もせず、文字列をそのまま足す
						sb.append(next);
					}
					
				} else {
					// 普通の文字
					sb.append(c);
				}
			}
			if (mode != 0) {
				line = br.readLine();
				if (line != null) {
					sb.append("\n");
				}
			} else {
				break;
			}
		}
		strings.add(sb.toString());
		
		return strings;
	}
	
	/**
	 * Csvの行情報を出力ストリームへ書き込みます。
	 * @param bw 書き込み用 BufferedWriter
	 * @param strings 書き込むCsvの文字列情報たち
	 */
	public static void CsvWrite(BufferedWriter bw, ArrayList<String> strings) throws IOException {
		CsvWrite(bw, strings, null, true);
	}
	
	/**
	 * Csvの行情報を出力ストリームへ書き込みます。
	 * @param bw 書き込み用 BufferedWriter
	 * @param strings 書き込むCsvの文字列情報たち
	 * @param quated 各列ごとの囲い文字が必要か判定する
	 * @param is_endCode セル内の改行をCRLFで書き込むか
	 */
	public static void CsvWrite(BufferedWriter bw, ArrayList<String> strings, ArrayList<Boolean> quated, boolean is_endCode) throws IOException {
		for (int i = 0 ; i < strings.size() ; i ++) {
			// 囲い文字が必要か判定
			String cell = strings.get(i);
			boolean quate = false;
			if (quated != null && quated.size() > i) {
				quate = quated.get(i);
			}
			if (cell.indexOf(',') >= 0) {
				quate = true;
			}
			if (cell.indexOf('\n') >= 0) {
				quate = true;
			}
			if (cell.indexOf('"') >= 0) {
				quate = true;
			}
			
			if (quate) {
				bw.write("\"");
			}
			// A backslash is doubled so CsvRead can tell it from the "\n" escape.
			for (int j = 0 ; j < cell.length() ; j ++) {
				String c = cell.substring(j, j + 1);
				if (c.equals("\"")) {
					bw.write(c);
					bw.write(c);
					
				} else if (c.equals("\\")) {
					bw.write("\\\\");
					
				} else if (c.equals("\n")) {
					// True writes a real CRLF inside the quoted cell; false writes the
					// two-character escape that CsvRead turns back into a newline.
					if (is_endCode) {
						bw.write("\r\n");
					} else {
						bw.write("\\n");
					}
					
				} else {
					// 普通の文字
					bw.write(c);
				}
			}
			if (quate) {
				bw.write("\"");
			}
			
			if (i + 1 < strings.size()) {
				bw.write(",");
			}
		}
		
		bw.write("\r\n");
	}
}

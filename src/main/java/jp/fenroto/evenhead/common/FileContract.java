/*
 * Wraps a document, reached by a file or content URI, so callers can read, truncate-and-write,
 * list, create, rename and delete it. getInstance resolves the URI through
 * buildDocumentFileFromUri. On API 21+ that method looks for a persisted permission whose URI is a
 * parent (isParent) and walks down from that tree with buildDocumentFile; otherwise it falls back
 * to a single-document file. The static equals and getDisplayName compare and render URIs by
 * document ID for the external-storage provider and by path elsewhere. The wrapped file may be
 * null, which canWrite, delete, renameTo, createFile, toString and getUri do not check for.
 */
package jp.fenroto.evenhead.common;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.List;

public class FileContract {
	private final Context m_context;
	private final DocumentFile m_file;
	/**
	 * The URI given to getInstance; instances made by findFile or createFile hold null here, so
	 * getDisplayPath uses m_file for them.
	 */
	private final Uri m_uri;
	
	/**
	 * An instance is returned even when the URI cannot be resolved and the file is null; it can
	 * then still report its display path, but openInputStream and openOutputStream throw
	 * FileNotFoundException.
	 */
	public static FileContract getInstance(final Context context, final Uri uri) {
		final DocumentFile file = buildDocumentFileFromUri(context, uri);
		return new FileContract(file, context, uri);
	}
	
	private FileContract(final DocumentFile file, final Context context, final Uri uri) {
		m_file = file;
		m_uri = uri;
		m_context = context;
	}
	
	/**
	 * Overload, not an override of Object.equals; a null f, or either side with a null m_file,
	 * gives false.
	 */
	public boolean equals(FileContract f) {
		if (f == null) {
			return false;
		}
		if (m_file == null || f.m_file == null) {
			return false;
		}
		
		return FileContract.equals(m_context, m_file.getUri(), f.m_file.getUri());
	}
	
	public String getDisplayPath() {
		Uri uri;
		
		uri = m_uri;
		// The resolved document URI is preferred, so a file reached through a granted tree shows
		// its tree-based URI rather than the one passed in.
		if (m_file != null) {
			uri = m_file.getUri();
		}
		if (uri == null) {
			return "";
		}
		
		return FileContract.getDisplayName(m_context, uri);
	}
	
	public InputStream openInputStream() throws FileNotFoundException {
		if (m_file == null) {
			throw new FileNotFoundException();
		}
		return m_context.getContentResolver().openInputStream(m_file.getUri());
	}
	
	@TargetApi(19)
	@SuppressWarnings("resource")
	public OutputStream openOutputStream() throws IOException  {
		if (m_file == null) {
			throw new FileNotFoundException();
		}
		// 一度 ParcelFileDescriptor で開け, 中身を truncate する
		try (ParcelFileDescriptor pfd = m_context.getContentResolver().openFileDescriptor(m_file.getUri(), "w")) {
			if (pfd != null) {
				try (FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor())) {
					try (FileChannel channel = fileOutputStream.getChannel()) {
						// Cutting the length to zero first means shorter new content leaves no
						// tail of old bytes behind.
						channel.truncate(0);
					}
				}
			}
		}
		
		// The descriptor opened above is closed before this second open, so the returned stream
		// writes into an already emptied document; the caller owns the stream and must close it.
		return m_context.getContentResolver().openOutputStream(m_file.getUri(), "w");
	}
	public boolean canWrite() {
		return m_file.canWrite();
	}
	public boolean delete() {
		return m_file.delete();
	}
	public boolean renameTo(String filename) {
		return m_file.renameTo(filename);
	}
	/**
	 * Scans the children in listing order and returns the first whose name matches ignoring case;
	 * the result carries no original URI.
	 */
	public FileContract findFile(final String name) {
		if (m_file == null) {
			return null;
		}
		
		for (DocumentFile child: m_file.listFiles()) {
			if (child.getName().equalsIgnoreCase(name)) {
				return new FileContract(child, m_context, null);
			}
		}
		
		return null;
	}
	public FileContract createFile(final String filename) {
		return new FileContract(m_file.createFile("*/*", filename), m_context, null);
	}
	
	@Override
	public String toString() {
		return m_file.getUri().toString();
	}
	
	public Uri getUri() {
		return m_file.getUri();
	}
	
	/**
	 * Matching scheme and authority are required. Paths or document IDs are split at ':' into
	 * segments, then at '/' into components; every segment before the last must match exactly, and
	 * in the last the parent's components must be a prefix. For "primary:Documents" against
	 * "primary:Documents/a.txt", segment "primary" matches, then ["Documents"] is a prefix of
	 * ["Documents","a.txt"], giving true. Equal URIs also count as parent, and content URIs below
	 * API 21 give false.
	 */
	public static boolean isParent(Context context, Uri parentUri, Uri childUri) {
		if (parentUri.getScheme() == null) return false;
		if (! parentUri.getScheme().equals(childUri.getScheme())) return false;
		if (parentUri.getAuthority() == null) return false;
		if (! parentUri.getAuthority().equals(childUri.getAuthority())) return false;
		
		String parent;
		String child;
		if (parentUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
			parent = parentUri.getPath();
			child = childUri.getPath();
		} else if (parentUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
			parent = DocumentsContract.isDocumentUri(context, parentUri) ? DocumentsContract.getDocumentId(parentUri) : DocumentsContract.getTreeDocumentId(parentUri);
			child = DocumentsContract.isDocumentUri(context, childUri) ? DocumentsContract.getDocumentId(childUri) : DocumentsContract.getTreeDocumentId(childUri);
		} else {
			return false;
		}
		
		if (parent == null) return false;
		final String[] parentArray = parent.split(":");
		if (child == null) return false;
		final String[] childArray = child.split(":");
		if (parentArray.length > childArray.length) return false;
		
		// i is advanced before the test, so i == parentArray.length marks the last segment being
		// compared.
		for (int i = 0 ; i < parentArray.length ; ) {
			final String[] parentPathArray = parentArray[i].split("/");
			final String[] childPathArray = childArray[i].split("/");
			
			i ++;
			if (i == parentArray.length) {
				// 比較の最後の階層
				if (parentPathArray.length > childPathArray.length) return false;
			} else {
				// 比較の途中の階層
				if (parentPathArray.length != childPathArray.length) return false;
			}
			for (int j = 0 ; j < parentPathArray.length ; j ++) {
				if (! parentPathArray[j].equals(childPathArray[j])) return false;
			}
		}
		
		return true;
	}
	/**
	 * On API 21+ the external-storage provider is compared by document ID, so a tree URI and a
	 * document URI naming the same folder compare equal. Other providers compare raw paths, API
	 * 19–20 compares document IDs, older content URIs give false.
	 */
	public static boolean equals(Context context, Uri uri1, Uri uri2) {
		if (uri1.getScheme() == null) return false;
		if (! uri1.getScheme().equals(uri2.getScheme())) return false;
		if (uri1.getAuthority() == null) return false;
		if (! uri1.getAuthority().equals(uri2.getAuthority())) return false;
		
		String path1;
		String path2;
		if (uri1.getScheme().equals(ContentResolver.SCHEME_FILE)) {
			path1 = uri1.getPath();
			path2 = uri2.getPath();
		} else if (uri1.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if ("com.android.externalstorage.documents".equals(uri1.getAuthority())) {
					path1 = DocumentsContract.isDocumentUri(context, uri1) ? DocumentsContract.getDocumentId(uri1) : DocumentsContract.getTreeDocumentId(uri1);
					path2 = DocumentsContract.isDocumentUri(context, uri2) ? DocumentsContract.getDocumentId(uri2) : DocumentsContract.getTreeDocumentId(uri2);
				} else {
					path1 = uri1.getPath();
					path2 = uri2.getPath();
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// 19, 20
				path1 = DocumentsContract.getDocumentId(uri1);
				path2 = DocumentsContract.getDocumentId(uri2);
			} else {
				return false;
			}
		} else {
			return false;
		}
		
		if (path1 == null) return false;
		
		return path1.equals(path2);
	}
	/**
	 * Returns null unless child lies under parent. For content URIs, parent must be a tree URI;
	 * the walk starts at the tree root and finds each remaining component by name. For tree
	 * "primary:Documents" and child "primary:Documents/sub/a.txt", it finds "sub" and then
	 * "a.txt"; a missing level gives null.
	 */
	static DocumentFile buildDocumentFile(Context context, Uri parent, Uri child) {
		if (! isParent(context, parent, child)) return null;
		
		if (parent.getScheme() == null) return null;
		final DocumentFile file;
		if (parent.getScheme().equals(ContentResolver.SCHEME_FILE)) {
			if (child.getPath() == null) return null;
			file = DocumentFile.fromFile(new File(child.getPath()));
		} else if (parent.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;
			
			String parentPath = DocumentsContract.getTreeDocumentId(parent);
			String childPath = DocumentsContract.isDocumentUri(context, child) ? DocumentsContract.getDocumentId(child) : DocumentsContract.getTreeDocumentId(child);
			
			DocumentFile childFile = DocumentFile.fromTreeUri(context, parent);
			String[] parentArray = parentPath.split(":");
			String[] childArray = childPath.split(":");
			
			// 階層が同じ場合のディレクトリ分を先に読み込む
			String[] parentPathArray = parentArray[parentArray.length - 1].split("/");
			// A segment made only of slashes splits to an empty array; treating it as one empty
			// component keeps the indexing and loop start consistent.
			if (parentPathArray.length == 0) parentPathArray = new String[]{""};
			String[] childPathArray = childArray[parentArray.length - 1].split("/");
			if (childPathArray.length == 0) childPathArray = new String[]{""};
			for (int j = parentPathArray.length ; j < childPathArray.length ; j ++) {
				childFile = childFile.findFile(childPathArray[j]);
				if (childFile == null) return null;
			}
			// 階層が異なる場合のディレクトリを読み込む
			for (int i = parentArray.length ; i < childArray.length ; i ++) {
				childPathArray = childArray[i].split("/");
				
				for (String path : childPathArray) {
					childFile = childFile.findFile(path);
					if (childFile == null) return null;
				}
			}
			
			file = childFile;
		} else {
			file = null;
		}
		return file;
	}
	/**
	 * Null URI or scheme gives null. Persisted permissions are tried in list order, and the first
	 * parent found decides the result, even if the walk then returns null. Without a matching
	 * parent, the document is wrapped on its own.
	 */
	public static DocumentFile buildDocumentFileFromUri(final Context context, final Uri uri) {
		DocumentFile file;
		
		if (uri == null) return null;
		if (uri.getScheme() == null) return null;
		if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
			if (uri.getPath() == null) return null;
			file = DocumentFile.fromFile(new File(uri.getPath()));
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				List<UriPermission> uriPermissions = context.getContentResolver().getPersistedUriPermissions();
				for (UriPermission uriPermission : uriPermissions) {
					if (isParent(context, uriPermission.getUri(), uri)) {
						return buildDocumentFile(context, uriPermission.getUri(), uri);
					}
				}
				file = DocumentFile.fromSingleUri(context, uri);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				file = DocumentFile.fromSingleUri(context, uri);
			} else {
				file = null;
			}
		}
		
		return file;
	}
	
	/**
	 * URIより、実際に参照しているパスを取得します。
	 */
	public static String getDisplayName(final Context context, final Uri uri) {
		if (uri.getScheme() == null) {
			return uri.toString();
		}
		if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
			String content = "content://" + uri.getAuthority();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 21以上
				if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
					content += "/";
					if (DocumentsContract.isDocumentUri(context, uri)) {
						content += DocumentsContract.getDocumentId(uri);
					} else {
						content += DocumentsContract.getTreeDocumentId(uri);
					}
				} else {
					// その他のProvider
					content += uri.getPath();
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 19, 20
				content += "/";
				String documentId = DocumentsContract.getDocumentId(uri);
				String fileName = DocumentFile.fromSingleUri(context, uri).getName();
				// On API 19–20 the document ID is shown only when it ends with the display name;
				// otherwise the path, or the name when the path is null.
				if (documentId.length() >= fileName.length() && documentId.endsWith(fileName)) {
					content += documentId;
				} else {
					String path = uri.getPath();
					if (path == null) {
						content += fileName;
					} else {
						content += path;
					}
				}
			} else {
				return Uri.decode(uri.toString());
			}
			
			return content;
		} else {
			// SCHEME_FILE, それ以外
			return Uri.decode(uri.toString());
		}
	}
}

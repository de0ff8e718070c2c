package com.sk.jclient.util;

import com.sk.jclient.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The resource store. Names are paths from the application directory ("/CA/home.xml",
 * "CH/x/channel.desc", "sync_files") or file URLs. With useFileSystem they are files under the
 * controller's appDirectory (JSR-75), else records of the "files" record store; what is in
 * neither is read from the application's own resources. Writes go to the file system or the
 * record store, never to the resources.
 */
public final class FileUtil {

	/** Set from the UseFileSystem setting by the controller. */
	public static boolean useFileSystem = false;

	/**
	 * Every image loaded through the store, made with the first image; navigator.flushimagecache
	 * clears it.
	 */
	public static ImageCache imageCache;

	/** Pages named without an extension are SKML pages. */
	private static final String DEFAULT_EXTENSION = ".xml";

	/** Each record holds the file's name (UTF) followed by its bytes. */
	private static final String STORE_NAME = "files";

	private RecordStore store;

	private boolean blocking;

	/** Images waiting for the loader thread, as source and listener pairs. */
	private final Vector queue = new Vector();

	private Thread loader;

	public final synchronized boolean exists(String name) {
		try {
			if (useFileSystem) {
				FileConnection fc = (FileConnection) Connector.open(toUrl(name), Connector.READ);
				try {
					if (fc.exists()) {
						return true;
					}
				} finally {
					fc.close();
				}
			} else if (findRecord(toRelativePath(name)) >= 0) {
				return true;
			}
		} catch (IOException e) {
		}
		// Anything not found in the file system or the record store, or whose check threw an
		// IOException, is looked up in the application's resources.
		InputStream in = FileUtil.class.getResourceAsStream("/" + toRelativePath(name));
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
			return true;
		}
		return false;
	}

	/**
	 * Like read, but a missing file is an IOException; a name with another protocol than file
	 * is refused with an IllegalArgumentException.
	 */
	public final byte[] readFile(String name) throws IOException {
		String protocol = getProtocol(name);
		// An empty protocol means a path.
		if (!protocol.equals("") && !protocol.equals("file")) {
			throw new IllegalArgumentException("Not a file name: " + name);
		}
		byte[] b = read(name);
		if (b == null) {
			throw new IOException("File not found: " + name);
		}
		return b;
	}

	/**
	 * The file's bytes, or null when it is nowhere; throws when it is there and cannot be read.
	 */
	public final synchronized byte[] read(String name) throws IOException {
		if (useFileSystem) {
			FileConnection fc = (FileConnection) Connector.open(toUrl(name), Connector.READ);
			try {
				if (fc.exists()) {
					InputStream in = fc.openInputStream();
					try {
						return readAll(in);
					} finally {
						in.close();
					}
				}
			} finally {
				fc.close();
			}
		} else {
			int id = findRecord(toRelativePath(name));
			if (id >= 0) {
				try {
					ByteArrayInputStream in = new ByteArrayInputStream(store.getRecord(id));
					// Skips the UTF name at the start of the record, so the rest of the stream is
					// the content.
					new DataInputStream(in).readUTF();
					return readAll(in);
				} catch (RecordStoreException e) {
					throw new IOException(e.getMessage());
				}
			}
		}
		// A file that is missing from the file system also ends up here.
		return readResource("/" + toRelativePath(name));
	}

	/**
	 * Closes the record store, so what was written is saved; with shutdown also ends the image
	 * loader thread (it starts again when an image is asked for).
	 */
	public final synchronized void flush(boolean shutdown) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
			store = null;
		}
		if (shutdown) {
			// Setting loader to null under the queue lock, then notifying, makes the thread see
			// loader != this and return once it finishes any image it is loading.
			synchronized (queue) {
				loader = null;
				queue.removeAllElements();
				queue.notify();
			}
		}
	}

	/**
	 * The names in a directory, sub-directories ending in '/'; empty when there is none.
	 */
	public final synchronized Vector list(String dir) {
		Vector names = new Vector();
		try {
			if (useFileSystem) {
				FileConnection fc = (FileConnection) Connector.open(toUrl(dir), Connector.READ);
				try {
					if (fc.exists() && fc.isDirectory()) {
						Enumeration e = fc.list();
						while (e.hasMoreElements()) {
							names.addElement(e.nextElement());
						}
					}
				} finally {
					fc.close();
				}
			} else {
				String prefix = dirKey(dir);
				Vector keys = storeKeys();
				for (int i = 0; i < keys.size(); i++) {
					String key = (String) keys.elementAt(i);
					if (key.startsWith(prefix)) {
						String name = key.substring(prefix.length());
						// A key inside a sub-directory is cut to its first name with the '/':
						// prefix "CH/" and key "CH/x/channel.desc" give "x/", listed once.
						if (name.indexOf('/') >= 0) {
							name = name.substring(0, name.indexOf('/') + 1);
						}
						if (!names.contains(name)) {
							names.addElement(name);
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return names;
	}

	/**
	 * The paths (dir + name) of the files in dir whose names match filter ('*' matches any run
	 * of characters; "" matches all). With recurse, sub-directories are searched too, down to
	 * depth levels counting dir as level 1 (0: no limit).
	 */
	public final synchronized Vector listFiles(String dir, String filter, boolean recurse, int depth) {
		Vector paths = new Vector();
		// The trailing '/' makes each result path + name.
		String path = dir.length() == 0 || dir.endsWith("/") ? dir : dir + "/";
		try {
			if (useFileSystem) {
				listDir(toUrl(path), path, filter, recurse, depth, 1, paths);
			} else {
				String prefix = dirKey(dir);
				Vector keys = storeKeys();
				for (int i = 0; i < keys.size(); i++) {
					String key = (String) keys.elementAt(i);
					if (key.startsWith(prefix)) {
						String rest = key.substring(prefix.length());
						int levels = 0;
						// levels counts the '/' in the rest of the key: "a/b/c.txt" gives 2. With
						// depth 2, files one directory down (levels 1) are listed, as listDir does
						// with dir as level 1.
						for (int j = rest.indexOf('/'); j >= 0; j = rest.indexOf('/', j + 1)) {
							levels++;
						}
						if ((levels == 0 || recurse && (depth == 0 || levels < depth))
								&& matches(rest.substring(rest.lastIndexOf('/') + 1), filter, 0, 0)) {
							paths.addElement(path + rest);
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return paths;
	}

	private static void listDir(String url, String path, String filter, boolean recurse, int depth, int level, Vector paths) throws IOException {
		FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
		try {
			if (fc.exists() && fc.isDirectory()) {
				Enumeration e = fc.list();
				while (e.hasMoreElements()) {
					String name = (String) e.nextElement();
					if (!name.endsWith("/")) {
						if (matches(name, filter, 0, 0)) {
							paths.addElement(path + name);
						}
					} else if (recurse && (depth == 0 || level < depth)) {
						listDir(url + name, path + name, filter, recurse, depth, level + 1, paths);
					}
				}
			}
		} finally {
			fc.close();
		}
	}

	/**
	 * n and f are the positions reached in name and filter.
	 */
	private static boolean matches(String name, String filter, int n, int f) {
		if (filter.length() == 0) {
			return true;
		}
		// Once the filter is used up, it matches only if the whole name is used up too.
		if (f == filter.length()) {
			return n == name.length();
		}
		// '*' tries every run length from empty to the rest of the name: "*.xml" matches
		// "home.xml" and ".xml".
		if (filter.charAt(f) == '*') {
			for (int i = n; i <= name.length(); i++) {
				if (matches(name, filter, i, f + 1)) {
					return true;
				}
			}
			return false;
		}
		return n < name.length() && name.charAt(n) == filter.charAt(f) && matches(name, filter, n + 1, f + 1);
	}

	public final synchronized boolean deleteFile(String name) {
		try {
			if (useFileSystem) {
				FileConnection fc = (FileConnection) Connector.open(toUrl(name));
				try {
					// Directories are not deleted here; deleteDir does that.
					if (!fc.exists() || fc.isDirectory()) {
						return false;
					}
					fc.delete();
					return true;
				} finally {
					fc.close();
				}
			}
			int id = findRecord(toRelativePath(name));
			if (id >= 0) {
				store.deleteRecord(id);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Deletes the directory with everything in it.
	 */
	public final synchronized boolean deleteDir(String name) {
		try {
			if (useFileSystem) {
				String url = toUrl(name);
				return deleteTree(url.endsWith("/") ? url : url + "/");
			}
			String prefix = dirKey(name);
			Vector keys = storeKeys();
			boolean deleted = false;
			for (int i = 0; i < keys.size(); i++) {
				if (((String) keys.elementAt(i)).startsWith(prefix)) {
					// storeKeys gives names, not record ids, so each key is looked up again.
					store.deleteRecord(findRecord((String) keys.elementAt(i)));
					deleted = true;
				}
			}
			return deleted;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static boolean deleteTree(String url) throws IOException {
		FileConnection fc = (FileConnection) Connector.open(url);
		try {
			if (!fc.exists()) {
				return false;
			}
			// Hidden files are listed too, so the directory can be emptied before fc.delete().
			Enumeration e = fc.list("*", true);
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				if (name.endsWith("/")) {
					deleteTree(url + name);
				} else {
					FileConnection file = (FileConnection) Connector.open(url + name);
					try {
						file.delete();
					} finally {
						file.close();
					}
				}
			}
			fc.delete();
			return true;
		} finally {
			fc.close();
		}
	}

	/**
	 * The image if it is in the cache or, with blocking loads, once it is loaded; else null, and
	 * the loader thread hands the image to the listener with message 3 when it has it.
	 */
	public final Image getImage(String src, ImageListener listener) {
		Image image;
		// The cache object is the lock for every get and put.
		synchronized (cache()) {
			image = (Image) imageCache.get(src);
		}
		if (image != null) {
			return image;
		}
		if (blocking) {
			// The image is loaded on the calling thread. When it cannot be loaded, null is
			// returned and the listener is never told.
			return createImage(src);
		}
		synchronized (queue) {
			// The queue holds pairs, source then listener, which are always added and removed
			// together.
			queue.addElement(src);
			queue.addElement(listener);
			if (loader == null) {
				loader = new Thread() {
					public void run() {
						while (true) {
							String source;
							ImageListener l;
							synchronized (queue) {
								while (queue.isEmpty() && loader == this) {
									try {
										queue.wait();
									} catch (InterruptedException e) {
									}
								}
								if (loader != this) {
									return;
								}
								source = (String) queue.elementAt(0);
								l = (ImageListener) queue.elementAt(1);
								// Index 1 is removed before index 0 so the listener's index is
								// still right.
								queue.removeElementAt(1);
								queue.removeElementAt(0);
							}
							Image loaded;
							synchronized (cache()) {
								loaded = (Image) imageCache.get(source);
							}
							// The cache is checked again because the same source may have been
							// queued twice, or loaded in between.
							if (loaded == null) {
								loaded = createImage(source);
							}
							try {
								// When loading fails, the listener is not told.
								if (loaded != null && l != null) {
									l.handleMessage((byte) 3, source, loaded);
								}
							} catch (RuntimeException e) {
								// A failing listener must not end the thread that loads every image.
								e.printStackTrace();
							}
						}
					}
				};
				loader.start();
			}
			queue.notify();
		}
		return null;
	}

	/**
	 * As getImage, but an image that is ready is also handed to the listener with message 3 at
	 * once, so a listener that already shows another image replaces it.
	 */
	public final Image loadImage(String src, ImageListener listener) {
		Image image = getImage(src, listener);
		if (image != null) {
			// Here the listener must not be null.
			listener.handleMessage((byte) 3, src, image);
		}
		return image;
	}

	private static synchronized ImageCache cache() {
		if (imageCache == null) {
			imageCache = new ImageCache();
		}
		return imageCache;
	}

	private Image createImage(String src) {
		try {
			byte[] b = read(src);
			if (b != null) {
				Image image = Image.createImage(b, 0, b.length);
				synchronized (cache()) {
					imageCache.putImage(src, image);
				}
				return image;
			}
			System.out.println("Image not found: " + src);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Appends the bytes to the file, creating it (and its directories) when it is not there.
	 */
	public final synchronized void writeBytes(String name, byte[] bytes) throws IOException {
		if (useFileSystem) {
			String url = toUrl(name);
			// Each missing directory on the way is made; the root ("file:///c/") is always there.
			for (int i = url.indexOf('/', url.indexOf("://") + 3); (i = url.indexOf('/', i + 1)) > 0;) {
				FileConnection dir = (FileConnection) Connector.open(url.substring(0, i + 1));
				try {
					if (!dir.exists()) {
						dir.mkdir();
					}
				} finally {
					dir.close();
				}
			}
			FileConnection fc = (FileConnection) Connector.open(url);
			try {
				if (!fc.exists()) {
					fc.create();
				}
				// Writing at fileSize() puts the bytes after those already in the file; to replace
				// a file, delete it first, as copyFile does.
				OutputStream out = fc.openOutputStream(fc.fileSize());
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			} finally {
				fc.close();
			}
			return;
		}
		String key = toRelativePath(name);
		int id = findRecord(key);
		try {
			ByteArrayOutputStream record = new ByteArrayOutputStream();
			if (id >= 0) {
				// An existing record is kept whole, name included, so the new bytes follow its old
				// content.
				record.write(store.getRecord(id));
			} else {
				new DataOutputStream(record).writeUTF(key);
			}
			record.write(bytes);
			byte[] b = record.toByteArray();
			if (id >= 0) {
				store.setRecord(id, b, 0, b.length);
			} else {
				store.addRecord(b, 0, b.length);
			}
		} catch (RecordStoreException e) {
			throw new IOException(e.getMessage());
		}
	}

	public final void setBlockingImageLoad(boolean block) {
		blocking = block;
	}

	public final boolean moveFile(String from, String to) {
		// The source is deleted only when the copy succeeded.
		return copyFile(from, to) && deleteFile(from);
	}

	/**
	 * Copies a file of the store (or of the resources) over the target.
	 */
	public final synchronized boolean copyFile(String from, String to) {
		try {
			byte[] b = read(from);
			if (b == null) {
				return false;
			}
			// The target is deleted first because writeBytes appends.
			deleteFile(to);
			writeBytes(to, b);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The record id of the named file in the record store, or -1.
	 */
	private int findRecord(String key) throws IOException {
		try {
			// Each record's leading name is read in turn, so the cost grows with the number of
			// records.
			RecordEnumeration records = openStore().enumerateRecords(null, null, false);
			try {
				while (records.hasNextElement()) {
					int id = records.nextRecordId();
					if (new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF().equals(key)) {
						return id;
					}
				}
			} finally {
				records.destroy();
			}
			return -1;
		} catch (RecordStoreException e) {
			throw new IOException(e.getMessage());
		}
	}

	private RecordStore openStore() throws RecordStoreException {
		if (store == null) {
			// The store is created when it is first used. flush closes it and clears the field, so
			// the next use opens it again.
			store = RecordStore.openRecordStore(STORE_NAME, true);
		}
		return store;
	}

	private Vector storeKeys() throws IOException {
		Vector keys = new Vector();
		try {
			RecordEnumeration records = openStore().enumerateRecords(null, null, false);
			try {
				while (records.hasNextElement()) {
					keys.addElement(new DataInputStream(new ByteArrayInputStream(records.nextRecord())).readUTF());
				}
			} finally {
				records.destroy();
			}
		} catch (RecordStoreException e) {
			throw new IOException(e.getMessage());
		}
		return keys;
	}

	/**
	 * The record key prefix of a directory: "CH/" for "/CH", "" for the application directory.
	 */
	private static String dirKey(String dir) {
		String key = toRelativePath(dir);
		return key.length() == 0 || key.endsWith("/") ? key : key + "/";
	}

	/**
	 * The file URL of a name: a path is taken from the application directory.
	 */
	private static String toUrl(String name) {
		return getProtocol(name).equals("") ? toAbsoluteUrl(name) : name;
	}

	private static String appDirectory() {
		String dir = Main.instance.getController().appDirectory;
		// The trailing '/' lets appDirectory() + a relative path form a URL.
		return dir.endsWith("/") ? dir : dir + "/";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * The extension of the last name in the path, without the dot; "" when there is none.
	 */
	public static String getExtension(String name) {
		// "CA/a.b/c" gives "", and "x/a.tar.gz" gives "gz".
		String last = name.substring(name.lastIndexOf('/') + 1);
		int dot = last.lastIndexOf('.');
		return dot < 0 ? "" : last.substring(dot + 1);
	}

	public static String appendDefaultExtension(String name) {
		return name + DEFAULT_EXTENSION;
	}

	/**
	 * A path from the application directory with its leading '/': "CA/a.txt" gives "/CA/a.txt";
	 * URLs are left as they are.
	 */
	public static String toAbsolutePath(String path) {
		return getProtocol(path).equals("") && !path.startsWith("/") ? "/" + path : path;
	}

	/**
	 * Backslashes become slashes, and empty, "." and ".." names are resolved: "CA\\x\\..\\.\\a"
	 * gives "CA/a". A leading and a trailing '/' stay, as does a protocol's "://".
	 */
	public static String normalizePath(String path) {
		path = path.replace('\\', '/');
		int start = path.indexOf("://") + 1;
		start = start > 0 ? start + 2 : 0;
		Vector names = new Vector();
		int i = start;
		// Using <= also visits the name after a final '/'. A ".." with nothing before it is
		// dropped: "../a" gives "a".
		while (i <= path.length()) {
			int end = path.indexOf('/', i);
			if (end < 0) {
				end = path.length();
			}
			String name = path.substring(i, end);
			if (name.equals("..")) {
				if (!names.isEmpty()) {
					names.removeElementAt(names.size() - 1);
				}
			} else if (name.length() > 0 && !name.equals(".")) {
				names.addElement(name);
			}
			i = end + 1;
		}
		StringBuffer sb = new StringBuffer(path.substring(0, start));
		if (path.startsWith("/", start)) {
			sb.append('/');
		}
		for (int j = 0; j < names.size(); j++) {
			if (j > 0) {
				sb.append('/');
			}
			sb.append(names.elementAt(j));
		}
		// The trailing '/' is kept only when a name is left: "a/../" gives "", and "/" gives "/".
		if (path.endsWith("/") && !names.isEmpty()) {
			sb.append('/');
		}
		return sb.toString();
	}

	/**
	 * Free bytes on the named root ("C" for "C:/" or "c/"), or -1 when it is not there.
	 */
	public static long getFreeSpace(String root) {
		try {
			Enumeration roots = FileSystemRegistry.listRoots();
			while (roots.hasMoreElements()) {
				String r = (String) roots.nextElement();
				// Roots such as "C:/" or "c/" are named without ":/" or "/".
				String name = r.endsWith(":/") ? r.substring(0, r.length() - 2) : r.substring(0, r.length() - 1);
				if (name.equalsIgnoreCase(root) || r.equalsIgnoreCase(root)) {
					FileConnection fc = (FileConnection) Connector.open("file:///" + r);
					try {
						return fc.availableSize();
					} finally {
						fc.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * The scheme before "://" ("http", "file"); "" for a path.
	 */
	public static String getProtocol(String url) {
		int i = url.indexOf("://");
		return i < 0 ? "" : url.substring(0, i);
	}

	/**
	 * The file URL of a path in the application directory: "/CA/a.wav" gives
	 * appDirectory + "CA/a.wav". URLs are left as they are.
	 */
	public static String toAbsoluteUrl(String url) {
		return getProtocol(url).equals("") ? appDirectory() + toRelativePath(url) : url;
	}

	/**
	 * The path from the application directory, without a leading '/': "/CA/a.wav" and
	 * appDirectory + "CA/a.wav" give "CA/a.wav". Other URLs are left as they are.
	 */
	public static String toRelativePath(String url) {
		String protocol = getProtocol(url);
		if (protocol.equals("")) {
			return url.startsWith("/") ? url.substring(1) : url;
		}
		// A file URL under the application directory becomes a relative path; other file URLs stay
		// URLs.
		if (protocol.equals("file") && url.startsWith(appDirectory())) {
			return url.substring(appDirectory().length());
		}
		return url;
	}

	/**
	 * The bytes of one of the application's own resources, or null when it has none of that name.
	 */
	public static byte[] readResource(String path) {
		InputStream in = FileUtil.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			return readAll(in);
		} catch (IOException e) {
			// A resource that cannot be read is treated as missing.
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public static int lengthOf(byte[] b) {
		return b.length;
	}

	/**
	 * Reads the stream to its end; -1 when it cannot be read.
	 */
	public static int lengthOf(InputStream in) {
		// This uses up the stream.
		try {
			return readAll(in).length;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * An image with zero width or height counts as empty.
	 */
	public static boolean isEmpty(Image image) {
		return image == null || image.getWidth() == 0 || image.getHeight() == 0;
	}
}

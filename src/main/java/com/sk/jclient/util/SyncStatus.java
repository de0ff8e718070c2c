package com.sk.jclient.util;

import com.sk.jclient.ActionRequest;
import com.sk.jclient.AppController;
import com.sk.jclient.ErrorInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The exchange with the content server (AppController.getServerUrl()), one at a time: request
 * lines are queued (send, addItem, doSync, grabPackage) and go out together when the exchange
 * starts; the answer's files are stored in the resource store.
 * <p>
 * Request: POST, multipart/form-data with BOUNDARY; parts "segment" (SurfSyncSegment), "ssuid"
 * (the session id of the last answer, absent before the first) and one "request" part per line,
 * each form-encoded without percent-encoding:
 * <ul>
 * <li>application=sync&amp;activity=doSync: the files this session was not sent yet or that
 * changed since</li>
 * <li>application=sync&amp;activity=grabPackage&amp;package=P: the files under folder P</li>
 * <li>application=sync&amp;activity=send&amp;key=value&amp;...: the items of addItem</li>
 * <li>application=channelManager&amp;channelId=...&amp;activity=...: from ChannelManager</li>
 * </ul>
 * Answer: status 200, the session id in the header ssuid, and a body of entries
 * "path\nlength\n&lt;length bytes&gt;", each stored under path; an empty body stores nothing.
 * An exchange that fails or is cancelled drops the requests waiting and forgets the session, so
 * the next doSync brings all.
 * <p>
 * The sync callback gets (id, 0, bytes read, content length) while the body is read and
 * (id, 1, files stored, 0) when the exchange is done; id is 1 for ChannelManager's requests
 * and 0 for the rest. Errors go to the script's errorCallback through event 123.
 * <p>
 * With SyncWithTemp or CopyFilesLater a file is stored beside its place as path + TEMP and
 * listed in LIST; with SyncWithTemp alone the files move into place when the exchange is done,
 * else they wait for copyFiles (sync.copyfiles, contentserver.doupdatecopy, shutdown).
 * <p>
 * AppController.flags: 1 while an exchange runs; 2, saved, from the start of doSync,
 * grabPackage or the update until one is done, so a client stopped in between, or whose sync
 * failed, opens SyncAsk when it starts again.
 */
public final class SyncStatus {

	private static final String BOUNDARY = "SKSyncBoundary";
	private static final String LIST = "sync_files";
	private static final String TEMP = ".sync";

	/** Set by sync.reset/stopsync: the running exchange stores nothing more. */
	public boolean cancelled;

	/** True while doSync, grabPackage or the update runs (they pass a request). */
	private static boolean updating;

	private final AppController controller;
	private final Vector requests = new Vector();
	private final StringBuffer items = new StringBuffer();
	private int requestId;
	private String sessionId;
	/** The request of an exchange asked for while another ran. */
	private ActionRequest waiting;

	public SyncStatus(AppController controller) {
		this.controller = controller;
	}

	public static boolean isBusy() {
		return (AppController.flags & 1) != 0;
	}

	public static boolean isUpdating() {
		// updating is not cleared when an exchange is dropped, so it counts only while an exchange
		// runs.
		return updating && isBusy();
	}

	/**
	 * Hands a request (the timer's update) to the controller, as a script's contentserver call.
	 */
	public final void post(ActionRequest request) {
		controller.dispatch(request);
	}

	/**
	 * The controller's update: a doSync whose progress goes to the DefaultSyncCallback.
	 */
	public final void startUpdate(ActionRequest request) {
		controller.syncCallback = controller.defaultSyncCallback;
		doSync(request);
	}

	public final void startCopy(ActionRequest request) {
		copyFiles(request);
	}

	public final void doSync(ActionRequest request) {
		send("application=sync&activity=doSync", 0);
		start(request);
	}

	/**
	 * Fetches the files under the folder pack, then runs the named callback.
	 */
	public final void grabPackage(String pack, String callback) {
		ActionRequest request = new ActionRequest("sync", "grabpackage", null);
		request.callback = callback;
		send("application=sync&activity=grabPackage&package=" + pack, 0);
		start(request);
	}

	public final void addItem(String key, int value) {
		// Items follow the send line: "...activity=send&a=1&b=2".
		items.append('&').append(key).append('=').append(value);
	}

	/**
	 * Sends the items added since the last send.
	 */
	public final void send() {
		send("application=sync&activity=send" + items.toString(), 0);
		// The items are cleared once they are queued, so they go out only once.
		items.setLength(0);
		flush();
	}

	/**
	 * Queues a request line for the next exchange; id goes to the sync callback.
	 */
	public final void send(String request, int id) {
		requests.addElement(request);
		// All queued lines share one id, and the last send sets it.
		requestId = id;
	}

	public final void flush() {
		start(null);
	}

	/**
	 * Starts an exchange of the queued lines; while one runs, they go out when it is done.
	 */
	private synchronized void start(ActionRequest request) {
		// start is synchronized, so two callers cannot both get past this check.
		if (isBusy()) {
			if (request != null) {
				// Only the last request asked for while busy is kept. Queued lines stay in
				// requests for the next exchange.
				waiting = request;
			}
			return;
		}
		AppController.flags |= 1;
		updating = request != null;
		if (updating) {
			AppController.flags |= 2;
			// Flag 2 is saved before the exchange, so a client stopped midway still has it set.
			saveFlags();
		}
		cancelled = false;
		HttpRequest.start(AppController.getServerUrl(), controller, "stream", BOUNDARY, null, requestId, request);
	}

	/**
	 * Writes the request body; HttpRequest calls it once the connection is open.
	 */
	public final void handleStream(OutputStream out) throws IOException {
		StringBuffer body = new StringBuffer();
		appendPart(body, "segment", AppController.getSegment());
		if (sessionId != null) {
			appendPart(body, "ssuid", sessionId);
		}
		// The lines written are removed here; lines queued after this go out with the next
		// exchange.
		synchronized (requests) {
			for (int i = 0; i < requests.size(); i++) {
				appendPart(body, "request", (String) requests.elementAt(i));
			}
			requests.removeAllElements();
		}
		// The closing delimiter is "--SKSyncBoundary--".
		body.append("--").append(BOUNDARY).append("--\r\n");
		out.write(body.toString().getBytes("UTF-8"));
	}

	private static void appendPart(StringBuffer body, String name, String value) {
		body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"")
				.append(name).append("\"\r\n\r\n").append(value).append("\r\n");
	}

	/**
	 * Stores the answer's files, then runs the callbacks. bytes is the body, or {-1} when it is
	 * left in input; an IOException thrown here reaches reportError through HttpRequest.
	 */
	public final void onResponse(byte[] bytes, String session, InputStream input, int contentLength, ActionRequest request) throws IOException {
		if (session != null) {
			sessionId = session;
		}
		// {-1} means the body was not read into bytes and is still in input.
		int files = store(bytes.length == 1 && bytes[0] == -1 ? input : new ByteArrayInputStream(bytes), contentLength);
		// A cancelled exchange runs no callbacks and leaves flag 2 set.
		if (cancelled) {
			drop();
			return;
		}
		// Closing the record store saves what was just stored, before files are moved or callbacks
		// run.
		AppController.resourceStore.flush(false);
		if (controller.syncWithTemp && !controller.copyFilesLater) {
			copyFiles(request);
		}
		// Flag 1 is cleared before the callbacks and before the start below, which would otherwise
		// return at isBusy.
		AppController.flags &= ~1;
		if (updating) {
			AppController.flags &= ~2;
			saveFlags();
		}
		controller.setBusy(false, null);
		controller.sendProgress(requestId, 1, files, 0);
		if (request != null && request.callback != null) {
			controller.scriptEngine.call(request.callback);
		}
		if (!requests.isEmpty() || waiting != null) {
			request = waiting;
			waiting = null;
			start(request);
		}
	}

	/**
	 * Stores the entries of the body until its end or a cancel; returns how many were stored.
	 */
	private int store(InputStream in, int contentLength) throws IOException {
		FileUtil store = AppController.resourceStore;
		boolean temp = controller.syncWithTemp || controller.copyFilesLater;
		int files = 0;
		int total = 0;
		String path;
		while (!cancelled && (path = readLine(in)) != null) {
			byte[] data;
			try {
				// A missing length line gives parseInt(null), which also throws
				// NumberFormatException.
				data = new byte[Integer.parseInt(readLine(in))];
			} catch (NumberFormatException ex) {
				throw new IOException("Not a sync answer");
			}
			for (int n = 0; n < data.length && !cancelled;) {
				// Reading in chunks of at most 2048 bytes lets progress be reported as the body
				// arrives.
				int read = in.read(data, n, Math.min(2048, data.length - n));
				if (read < 0) {
					throw new EOFException();
				}
				n += read;
				total += read;
				controller.sendProgress(requestId, 0, total, contentLength);
			}
			// An entry cut short by a cancel is not stored.
			if (cancelled) {
				break;
			}
			String name = temp ? path + TEMP : path;
			boolean existed = store.exists(name);
			if (existed) {
				// The old file is deleted because writeBytes appends.
				store.deleteFile(name);
			}
			store.writeBytes(name, data);
			// A path is listed only when its temp file is new, so a path stored twice before
			// copyFiles appears once.
			if (temp && !existed) {
				store.writeBytes(LIST, (path + "\n").getBytes("UTF-8"));
			}
			files++;
		}
		return files;
	}

	/**
	 * A line of the body without its '\n', or null at the end of the body.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			line.write(c);
		}
		// A last line without '\n' is still returned; only an empty read at the end gives null.
		if (c == -1 && line.size() == 0) {
			return null;
		}
		return new String(line.toByteArray(), "UTF-8");
	}

	/**
	 * Moves the files listed in LIST into place.
	 */
	public final void copyFiles(ActionRequest request) {
		FileUtil store = AppController.resourceStore;
		try {
			byte[] list = store.read(LIST);
			if (list != null) {
				String paths = new String(list, "UTF-8");
				// Only lines ending in '\n' are taken; store writes each path that way.
				for (int start = 0, end; (end = paths.indexOf('\n', start)) > -1; start = end + 1) {
					String path = paths.substring(start, end);
					// A move that fails is not retried, because LIST is deleted anyway.
					store.moveFile(path + TEMP, path);
				}
				store.deleteFile(LIST);
			}
		} catch (IOException ex) {
			controller.handleEvent(null, (byte) 123, new ErrorInfo(-4, Localizer.get("file_system_error"), ex.getMessage()));
		}
	}

	private void saveFlags() {
		// The flags are saved as a single byte.
		controller.midlet.saveSetting("flags", new byte[] {AppController.flags});
	}

	/**
	 * Ends an exchange that did not finish, with the requests waiting; the next doSync brings all.
	 */
	private void drop() {
		sessionId = null;
		requests.removeAllElements();
		waiting = null;
		// Flag 2 stays set, so the exchange counts as unfinished when the client starts again.
		AppController.flags &= ~1;
	}

	/**
	 * The exchange failed: HttpRequest's code (-4 I/O, -5 no server, -6 time-out, -7 no
	 * permission, -8 a status other than 200) goes to the errorCallback.
	 */
	public final void reportError(int code) {
		drop();
		String message;
		if (code == -5) {
			message = Localizer.get("host_not_found");
		} else if (code == -6) {
			message = Localizer.get("connection_error");
		} else if (code == -7) {
			message = Localizer.get("connection_permision_error");
		} else {
			message = Localizer.get("network_error");
		}
		controller.handleEvent(null, (byte) 123, new ErrorInfo(code, message, AppController.getServerUrl()));
	}
}

/*
 * Runs one HTTP exchange on its own thread and hands the result to the controller's sync status.
 * start marks the controller busy, and the thread then opens the connection, sends the request
 * according to method and reads the response. run passes the body, session header, still-open
 * input stream and length to onResponse, or maps a failure to a negative error code. Streams and
 * connection are closed and busy is cleared only after onResponse returns, so all reading of the
 * input must happen inside that call.
 */
package com.sk.jclient.util;

import com.sk.jclient.ActionRequest;
import com.sk.jclient.AppController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequest implements Runnable {

	private int contentLength = 0;
	/**
	 * Kept in fields so closeStreams, called from run's finally block, can close whatever
	 * readResponse managed to open.
	 */
	private HttpConnection connection;

	private InputStream input;
	private OutputStream output;

	private AppController controller;
	private ActionRequest request;

	private String url;
	private String method;
	private String boundary;
	private byte[] body;
	private int requestId;
	private String sessionId;

	private HttpRequest(String address, AppController controller, String method, String boundary, byte[] body, int requestId, ActionRequest request) {
		this.controller = controller;
		url = address;
		this.method = method;
		this.boundary = boundary;
		this.body = body;
		this.requestId = requestId;
		this.request = request;
	}

	public static final void start(String address, AppController controller, String method, String boundary, byte[] body, int requestId, ActionRequest request) {
		HttpRequest req = new HttpRequest(address, controller, method, boundary, body, requestId, request);
		controller.setBusy(true, Localizer.get("please_wait"));
		new Thread(req).start();
	}

	public final void run() {
		try {
			byte[] response = readResponse();

			controller.syncStatus.onResponse(response, sessionId, input, contentLength, request);
		} catch (ConnectionNotFoundException ex) {
			controller.syncStatus.reportError(-5);
		} catch (InterruptedIOException ex) {
			controller.syncStatus.reportError(-6);
		} catch (IOException ex) {
			// The status check in readResponse throws with this message prefix, which separates a
			// non-OK reply from other I/O failures.
			if (ex.getMessage() != null && ex.getMessage().startsWith("HTTP Status Code")) {
				controller.syncStatus.reportError(-8);
			} else {
				controller.syncStatus.reportError(-4);
			}
		} catch (SecurityException ex) {
			controller.syncStatus.reportError(-7);
		} finally {
			closeStreams();
			controller.setBusy(false, null);
		}
	}

	private void closeStreams() {
		try {
			if (output != null) {
				output.close();
			}
			if (input != null) {
				input.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (IOException ex) {
		}
	}

	private byte[] readResponse() throws IOException {
		int bytesRead;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int totalRead = 0;

		// The third argument requests timeout exceptions, which reach run as
		// InterruptedIOException.
		connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
		connection.setRequestProperty("Accept", "*/*");
		// An unrecognised method sets no request method and writes no body; "stream" lets the sync
		// status write the body through the open output stream.
		if ("get".equals(method)) {
			connection.setRequestMethod("GET");
		} else if ("post".equals(method)) {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			output = connection.openOutputStream();
			output.write(body);
		} else if ("stream".equals(method)) {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			output = connection.openOutputStream();
			controller.syncStatus.handleStream(output);
		}
		// Asking for the status code sends the request, so the body must already be fully written
		// here.
		if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
			throw new IOException("HTTP Status Code: " + connection.getResponseCode() + " " + connection.getResponseMessage());
		}
		sessionId = connection.getHeaderField("ssuid");
		input = connection.openInputStream();

		try {
			// A missing or unparsable header falls back to 4096, which is above the limit below,
			// so the body stays unread here.
			contentLength = Integer.parseInt(connection.getHeaderField("Content-Length"));
		} catch (Exception ex) {
			contentLength = 4096;
		}
		// larger bodies are left in the input stream for the dispatcher to read
		if (contentLength <= 3) {
			byte[] b = new byte[2048];
			// After each chunk of up to 2048 bytes, progress is reported as the running total
			// against contentLength.
			while ((bytesRead = input.read(b)) != -1) {
				bos.write(b, 0, bytesRead);
				Thread.yield();
				totalRead += bytesRead;
				controller.sendProgress(requestId, 0, totalRead, contentLength);
			}
			return bos.toByteArray();
		} else {
			// A single byte of -1 marks that the body was not read and still waits in input.
			return new byte[]{(byte) -1};
		}
	}

}

/*
 * Runs HTTP requests on its own thread. enqueue adds a NetConfig to the requests Vector and wakes
 * the worker; run takes everything queued as one batch, sends each request with retries and
 * reports each outcome to the AppController as a Message of type 100. A NetConfig with quit set
 * stops the loop and skips the rest of its batch, after which callers blocked in awaitStopped are
 * released. Responses are read in full, decoded as UTF-8 and, if requested, parsed into a
 * Hashtable by the shared JsonParser.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RequestQueue implements Runnable {

	private Thread thread;
	private AppController controller;
	private boolean stopped;
	private JsonParser parser;
	private Vector requests;
	/**
	 * Used only as the monitor that tells awaitStopped the worker has stopped.
	 */
	private String lock = ":|";
	
	public RequestQueue(AppController controller) {
		this.controller = controller;
		parser = new JsonParser();
		requests = new Vector();
		thread = new Thread(this);
		thread.start();
	}
	
	public final void enqueue(NetConfig req) {
		if (req == null) {
			return;
		}
		synchronized(requests) {
			requests.addElement(req);
			requests.notify();
		}
	}

	public final void awaitStopped() {
		synchronized(lock) {
			// Rechecks stopped after every wakeup, including an interrupt, so it returns only once
			// run has left its loop.
			while (!stopped) {
				try {
					lock.wait();
				} 
				catch (InterruptedException e) {
				}
			}
		}
	}

	private NetConfig[] drainQueue() {
		NetConfig[] pending = null;
		synchronized(requests) {
			// Waits at most once; a wakeup that brings no new element yields an empty batch, and
			// run loops back.
			if (requests.size() == 0)
				try {
					requests.wait();
				} 
				catch (InterruptedException e) {
				}
			pending = new NetConfig[requests.size()];
			requests.copyInto(pending);
			// Copying and clearing under the same lock that enqueue uses means each request lands
			// in exactly one batch.
			requests.removeAllElements();
		}
		return pending;
	}

	public final void run() {
		while (!stopped) {
			NetConfig[] configs = drainQueue();
			try {
				// A Throwable from the batch leaves stopped false, so the worker keeps serving
				// later requests.
				stopped = processBatch(configs);
			} catch (Throwable t) {
			}
		}
		synchronized(lock) {
			lock.notifyAll();
		}
	}

	private boolean processBatch(NetConfig[] requests) {
		for(int i = 0; i < requests.length; i++) {
			NetConfig req = requests[i];
			if (req.quit) {
				return true;
			}
			// retries counts extra attempts: with retries 2 the request is sent up to three times,
			// and three failures leave it at -1, which marks it failed.
			while(req.retries >= 0) {
				try {
					sendRequest(req);
				} catch (Throwable t) {
					req.failed = true;
				}
				if (req.failed) {
					req.failed = false;
					req.retries--;
				} else {
					break;
				}
			}
			if (req.retries < 0) {
				req.failed = true;
			}
			// Each request handled here is reported, whether it succeeded or failed, with the
			// request itself attached.
			Message msg = new Message();
			msg.type = 100;
			msg.action = req.action;
			msg.request = req;
			controller.enqueue(msg);
		}
		return false;
	}

	private void sendRequest(NetConfig config) throws Exception {
		HttpConnection conn = null;
		OutputStream out = null;
		InputStream in = null;
		try { 
			// host and path are joined as given, so path has to start with a slash to form a valid
			// URL.
			conn = (HttpConnection) Connector.open("http://" + config.host + config.path);
			// progress keeps the last step reached, so a failed request shows where it stopped.
			config.progress = "1"; //DEBUG
			conn.setRequestProperty("Cache-Control", "no-store, no-cache, must-revalidate");
			conn.setRequestProperty("Pragma", "no-cache");
			conn.setRequestProperty("User-Agent", config.userAgent);
			if (config.body != null) {
				conn.setRequestProperty("Content-Type", "application/json");
			}
			if (config.cookie != null){
				conn.setRequestProperty("Cookie", config.cookie);
			}
			
			config.progress = "2"; //DEBUG
			if (config.body != null) {
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				DataOutputStream dOut = new DataOutputStream(bOut);
				config.progress = "2.1";
				// 2 bytes in place of writeUTF's length prefix, then the body in standard UTF-8
				dOut.writeShort(0);
				dOut.write(config.body.getBytes("UTF-8"));
				dOut.flush();
				config.progress = "2.2";
				byte[] postData = bOut.toByteArray();
				config.progress = "2.3";
				dOut.close();
				config.progress = "2.4";
				// skip the 2-byte length prefix
				conn.setRequestProperty("Content-Length", "" + (postData.length - 2));
				config.progress = "2.4.1";
				conn.setRequestMethod(HttpConnection.POST);
				config.progress = "2.5"; //DEBUG
				out = conn.openOutputStream();
				config.progress = "2.6"; //DEBUG
				out.write(postData, 2, postData.length - 2);
				config.progress = "2.7"; //DEBUG
				out.flush();
				out.close();
				config.progress = "2.8"; //DEBUG
				out = null;
			}
			config.progress = "3"; //DEBUG
			// getResponseCode sends the request if it has not gone out yet, so a request without a
			// body is issued here.
			int statusCode = conn.getResponseCode();
			config.progress = "4"; //DEBUG
			if (statusCode == HttpConnection.HTTP_OK) {
				config.progress = "5"; //DEBUG
				in = conn.openInputStream();
				ByteArrayOutputStream resultOut = new ByteArrayOutputStream();
				int bytesReceived = 0;
				final int BUFFER_SIZE = 256;
				byte[] buffer = new byte[BUFFER_SIZE];
				// 2 bytes ahead of the body, skipped when it is decoded
				resultOut.write(0);
				resultOut.write(0);
				while (true) {
					// The first pass writes zero bytes because bytesReceived starts at 0; each
					// later pass writes the chunk read at the end of the pass before.
					resultOut.write(buffer, 0, bytesReceived);
					// the body stays within what a 2-byte length could describe
					if (resultOut.size() - 2 > 0xFFFF) {
						throw new IOException("Response body exceeds " + 0xFFFF + " bytes");
					}
					if ((bytesReceived = in.read(buffer)) == -1) { break; }
				}
				byte[] rs = resultOut.toByteArray();
				resultOut.close();
				int rsLength = rs.length - 2;
				
				config.response = new String(rs, 2, rsLength, "UTF-8");
				config.progress = "7"; //DEBUG
				if (config.parseJson) {
					// The cast expects the top-level JSON value to be an object; an array throws a
					// ClassCastException, which processBatch counts as a failed attempt.
					config.json = (Hashtable)parser.parse(config.response);
					config.progress = "8"; //DEBUG
				}
				config.progress = "9"; //DEBUG
				in.close();
				conn.close();
				in = null;
				conn = null;
				config.progress = "10"; //DEBUG
			} else {
				// Any status other than 200 is thrown as a failure, which processBatch retries.
				throw new IOException("Response status not OK [" + statusCode + "]");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
	}
}

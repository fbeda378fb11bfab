/*
 * Posts a JSON body to the pay server on a new thread and turns the JSON reply into a
 * PayServerResult for the callback; any failure goes to onError instead.
 */
package com.dalrolio.utils;

import com.dalrolio.pay.client.callback.PayServerCallBack;
import com.dalrolio.pay.client.entity.PayServerResult;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Talks to the pay server, whose address is the setting "elexpay.server" (a system property).
 */
public class NetUtil {
	/**
	 * Both callback methods run on the worker thread, not the caller's, so UI work has to be
	 * posted back.
	 */
	public static void connectPayServer(final String json, final int type, final PayServerCallBack callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The address comes from the system property elexpay.server, with a default when
				// unset; type becomes a query parameter, so type 2 posts to the server address
				// plus "?type=2".
				String server = System.getProperty("elexpay.server", "http://localhost:8080/pay");
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(server + "?type=" + type).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json");
					OutputStream out = conn.getOutputStream();
					out.write(json.getBytes(StandardCharsets.UTF_8));
					out.close();
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					// Reads in 1024-byte chunks until read returns -1 at the end of the stream.
					for (int n; (n = in.read(buf)) > 0;) {
						body.write(buf, 0, n);
					}
					in.close();
					JSONObject reply = new JSONObject(body.toString("UTF-8"));
					// The reply needs an integer "code"; a missing or non-numeric code throws
					// JSONException and ends in onError, while a missing "message" becomes an
					// empty string.
					callBack.onResponse(new PayServerResult(reply.getInt("code"), reply.optString("message")));
				} catch (Exception e) {
					// Connection errors, an HTTP error status raised by getInputStream and parse
					// failures all arrive as code -1 with the exception's text.
					callBack.onError(-1, String.valueOf(e));
				}
			}
		}).start();
	}
}

/*
 * Collects report events and posts them over HTTPS as a URL-encoded JSON array. Immediate batches
 * are copied and run at once on a two-thread pool. Other events wait in a shared buffer capped at
 * 200 until flush queues a task. sendBuffered takes a snapshot of the buffer and clears it under
 * its lock. Both paths end in send, which builds the JSON, wraps it in a form body and posts it
 * once; failures are only logged.
 */
package com.tencent.mm.opensdk.a;

import com.tencent.mm.opensdk.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class b implements a {
	// 内存缓冲, 超过 200 条时丢弃最旧的事件
	final List<f> buffer = new ArrayList<f>();
	/**
	 * Each queued send occupies one of the two workers for up to the 5 s connect and 5 s read
	 * timeouts.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(2, new c(this));

	@Override
	public final void a(List<f> evs, boolean immediate) {
		if (evs == null || evs.isEmpty()) return;
		try {
			if (immediate) {
				// The caller's list is copied, so changing it afterwards does not alter the queued
				// batch.
				executor.execute(new d(this, new ArrayList<f>(evs)));
			} else {
				// 非立即事件先入内存缓冲, 等待 flush 时发送
				synchronized (buffer) {
					buffer.addAll(evs);
					while (buffer.size() > 200) buffer.remove(0);
				}
			}
		} catch (Throwable t) {
			// This also catches an executor that refuses the task; the batch is then dropped.
			Log.w("MicroMsg.SDK.PayReport", "report drop: " + t.getMessage());
		}
	}

	@Override
	public final void flush() {
		try {
			executor.execute(new e(this));
		} catch (Throwable t) {
			Log.w("MicroMsg.SDK.PayReport", "flush drop: " + t.getMessage());
		}
	}

	// 取出并清空缓冲中的事件, 然后发送
	static void sendBuffered(b reporter) {
		ArrayList<f> pending;
		// Copying and clearing under the same lock that a() uses means events added meanwhile wait
		// for the next flush and are neither lost nor sent twice.
		synchronized (reporter.buffer) {
			if (reporter.buffer.isEmpty()) return;
			pending = new ArrayList<f>(reporter.buffer);
			reporter.buffer.clear();
		}
		// The network call runs outside the lock, so callers of a() are not blocked by it.
		send(pending);
	}

	static void sendNow(List<f> evs) {
		send(evs);
	}

	private static void send(List<f> evs) {
		String json = buildEventsJson(evs);
		if (json == null) return;
		String body = buildBody(json);
		if (body == null) return;
		post(body);
	}

	private static String buildBody(String eventsJson) {
		try {
			// Each value is encoded on its own, so & or = inside the JSON cannot split the form
			// fields.
			return "keyid=" + URLEncoder.encode("<KEY_ID>", "UTF-8")
					+ "&events=" + URLEncoder.encode(eventsJson, "UTF-8");
		} catch (Throwable t) {
			Log.w("MicroMsg.SDK.PayReport", "buildBody fail: " + t.getMessage());
			return null;
		}
	}

	private static String buildEventsJson(List<f> evs) {
		try {
			JSONArray arr = new JSONArray();
			for (int i = 0; i < evs.size(); i++) {
				f event = evs.get(i);
				// Null events and events whose b() gives null are skipped.
				if (event == null) continue;
				JSONObject obj = event.b();
				if (obj != null) arr.put(obj);
			}
			// An array left empty returns null, so send posts nothing.
			if (arr.length() == 0) return null;
			return arr.toString();
		} catch (Throwable t) {
			Log.w("MicroMsg.SDK.PayReport", "buildEventsJson fail: " + t.getMessage());
			return null;
		}
	}

	private static boolean post(String body) {
		HttpURLConnection conn = null;
		OutputStream os = null;
		int code = -1;
		try {
			URL url = new URL("https://log.wechatpay.cn/mmpayendpointreport/opensdkreport");
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			byte[] data = body.getBytes("UTF-8");
			// The length is the UTF-8 byte count, which exceeds the character count whenever the
			// body has multibyte characters.
			conn.setRequestProperty("Content-Length", String.valueOf(data.length));
			os = conn.getOutputStream();
			os.write(data);
			os.flush();

			code = conn.getResponseCode();
			// Only 2xx counts as success; send(List) ignores the result, so failed events are not
			// retried.
			boolean success = (code >= 200 && code < 300);
			// 读完并关闭响应流
			drain(success ? conn.getInputStream() : conn.getErrorStream());
			if (!success) Log.w("MicroMsg.SDK.PayReport", "report http code=" + code);
			return success;
		} catch (IOException io) {
			Log.w("MicroMsg.SDK.PayReport", "report io ex: " + io.getMessage());
			return false;
		} catch (Throwable t) {
			Log.w("MicroMsg.SDK.PayReport", "report ex: " + t.getMessage());
			return false;
		} finally {
			if (os != null) try { os.close(); } catch (Throwable t) {}
			if (conn != null) try { conn.disconnect(); } catch (Throwable t) {}
		}
	}

	private static void drain(InputStream in) {
		// getErrorStream can return null when the server sent no body.
		if (in == null) return;
		try {
			byte[] buf = new byte[512];
			while (in.read(buf) != -1) {}
		} catch (Throwable t) {
		} finally {
			try { in.close(); } catch (Throwable t) {}
		}
	}
}

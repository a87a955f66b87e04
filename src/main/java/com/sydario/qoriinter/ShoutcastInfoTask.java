package com.sydario.qoriinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status page (/7.html on the stream's host and
 * port) and hands the parsed status, or ShoutcastInfo.empty() when there is none, to the callback.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
	public interface Callback {
		void onShoutcastInfo(ShoutcastInfo info);
	}

	private static final int TIMEOUT_MILLIS = 15000;

	private final Callback callback;

	public ShoutcastInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			// An absolute path keeps the stream's scheme, host and port and drops the rest.
			URL url = new URL(new URL(uris[0]), "/7.html");
			connection = (HttpURLConnection) url.openConnection();
			// These servers send the stream itself, not the page, to clients that aren't browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return ShoutcastInfo.empty();

			ByteArrayOutputStream page = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;)
					page.write(buffer, 0, n);
			} finally {
				in.close();
			}
			return ShoutcastInfo.parse(page.toString("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			return ShoutcastInfo.empty();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		callback.onShoutcastInfo(info);
	}
}

/*
 * Derives the server's status page from the stream URL's protocol, host and port, downloads it,
 * strips HTML tags, and parses the comma-separated numbers and title into a TrackMetadata. Any
 * network, format or number problem reaches TrackInfoTask as an IOException.
 */
package com.TalsaBex.TalsaBex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's 7.html page. The page body is one line:
 * current listeners, status, peak, max, unique listeners, bitrate and song title, comma separated
 * (the song title may hold commas itself).
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

	public MetadataFetchTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata read(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		// The stream's own path is dropped; a port of -1 keeps the protocol's default port.
		URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Stream servers answer 7.html only to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
				body.write(buffer, 0, n);
			in.close();
			String text = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim();
			// A limit of 7 leaves later commas in the title, so 3,1,10,100,5,128,A, B gives the
			// title A, B.
			String[] fields = text.split(",", 7);
			if (fields.length < 7)
				throw new IOException("No stream status in " + page);
			try {
				// Page order is current, status, peak, max, unique, bitrate, title; the arguments
				// take status first, then current, unique, peak, max and bitrate.
				return new TrackMetadata(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
						Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
						Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6], "", "", "");
			} catch (NumberFormatException e) {
				throw new IOException("No stream status in " + page, e);
			}
		} finally {
			connection.disconnect();
		}
	}
}

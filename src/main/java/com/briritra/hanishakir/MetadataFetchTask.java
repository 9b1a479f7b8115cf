/*
 * In doInBackground, asks the stream's host for its status page, reads the whole body as UTF-8,
 * strips the HTML down to text and hands it to TrackInfo2.parse. The address and a code are kept
 * in fields that onPostExecute passes on.
 */
package com.briritra.hanishakir;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's status from its server's /7.html page (scheme://host:port/7.html of the
 * stream's address). The listener gets a status code, then the result once: empty() when there is
 * none. Codes: 0 read, -1 the page is not a status page, -3 the server has no status page (both mean
 * the address should not be asked again), -2 the server could not be reached.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackInfo2> {

    public interface ProgressListener {
        void onTrackInfo(TrackInfo2 info);

        void onStatus(String url, int code);
    }

    private final ProgressListener listener;
    private String url;
    /**
     * Written in doInBackground together with the result and read in onPostExecute.
     */
    private int code;

    public MetadataFetchTask(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... streams) {
        url = streams[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // Keeps the scheme, host and port and replaces the path and query: a stream on port
            // 8000 at /live is asked at /7.html on port 8000. With no port in the address,
            // getPort() gives -1, which means the scheme's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200, such as 404, gives -3.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                code = -3;
                return TrackInfo2.empty();
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
            }
            TrackInfo2 info = TrackInfo2.parse(Html.fromHtml(new String(page.toByteArray(), StandardCharsets.UTF_8)).toString());
            code = info != null ? 0 : -1;
            return info != null ? info : TrackInfo2.empty();
        } catch (IOException | IllegalArgumentException e) {
            code = -2;
            return TrackInfo2.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        // The status comes first, so the listener can mark the address before the result arrives.
        listener.onStatus(url, code);
        listener.onTrackInfo(info);
    }
}

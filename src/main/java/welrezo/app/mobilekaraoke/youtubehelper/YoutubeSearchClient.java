/*
 * Builds one GET request to the API's search endpoint from the base URL setting, the URL-encoded
 * query and the API key string resource, and turns the JSON answer into VideoItem rows in the
 * order the service sent them. The base URL is read from the default shared preferences on every
 * call, so pointing the setting at a local server redirects the next search without a new client.
 * A status other than 200 and any exception thrown while connecting, reading or parsing all end in
 * the same null result, and the connection is released on every path.
 */
package welrezo.app.mobilekaraoke.youtubehelper;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import welrezo.app.mobilekaraoke.R;

import static welrezo.app.mobilekaraoke.KaraokeUtils.logDebug;

/**
 * Searches videos through the YouTube Data API v3. The service's base URL is the
 * "youtube.search.base.url" setting, the real service unless it is set.
 */
public class YoutubeSearchClient {

    /**
     * The path "search?..." is appended straight after the base, so a base URL stored in the
     * setting needs the same trailing slash.
     */
    private static final String DEFAULT_BASE_URL = "https://www.googleapis.com/youtube/v3/";
    /**
     * Sent as the maxResults parameter, so one answer holds at most 25 items.
     */
    private static final int MAX_RESULTS = 25;
    /**
     * Milliseconds, used for both the connect and the read timeout, so a silent server gives up
     * after about 15 seconds per phase.
     */
    private static final int TIMEOUT = 15000;

    private Context context;

    public YoutubeSearchClient(Context context) {
        this.context = context;
    }

    /**
     * Runs on a worker thread. Returns null when there is no answer or a bad one.
     */
    public ArrayList<VideoItem> search(String query) {
        HttpURLConnection connection = null;
        try {
            // Read on each call rather than in the constructor, so a test that commits a new value
            // before the search gets its own server.
            String baseUrl = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("youtube.search.base.url", DEFAULT_BASE_URL);
            String url = baseUrl + "search?part=snippet&type=video&maxResults=" + MAX_RESULTS
                    + "&q=" + URLEncoder.encode(query, "UTF-8")
                    + "&key=" + URLEncoder.encode(context.getString(R.string.youtube_api_key), "UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // getResponseCode is what sends the request, and a redirect or an error status both
            // count as no answer here.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logDebug("mobilekaraoke-t", "search answered " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies until read returns -1 at the end of the stream; the whole body is held in
            // memory before parsing.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();

            // The body is decoded as UTF-8; an answer without an "items" array throws and so
            // returns null through the catch.
            JSONArray items = new JSONObject(body.toString("UTF-8")).getJSONArray("items");
            ArrayList<VideoItem> videos = new ArrayList<>();
            // If any item lacks id.videoId, snippet.title, snippet.channelTitle or
            // thumbnails.default.url, the whole search returns null rather than a shorter list.
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject snippet = item.getJSONObject("snippet");
                VideoItem video = new VideoItem();
                // The video id goes into the thumbnail field and the default thumbnail's URL into
                // the url field; the tests compare getThumbnail with the VIDEO_ID extra the player
                // receives.
                video.setThumbnail(item.getJSONObject("id").getString("videoId"));
                video.setTitle(snippet.getString("title"));
                video.setAuthor(snippet.getString("channelTitle"));
                video.setUrl(snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url"));
                video.setStatus(0);
                videos.add(video);
            }
            return videos;
        } catch (Exception e) {
            logDebug("mobilekaraoke-t", "search failed: " + e);
            return null;
        } finally {
            // Runs after the early null return and after exceptions too, not only after a full
            // read.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

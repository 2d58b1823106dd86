package com.zenlavo.nonstop.EDM.music2018;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, 7.html at the root of the stream's server, into a
 * LoadedTrack. The page's body is one line: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate, then the song title, which may itself hold commas. The
 * listener gets null when the page can't be had or isn't such a line.
 */
final class HtmlFetchTask extends TrackInfoTask<String> {

  /** The screens' listener for a stream's status. */
  interface HtmlFetchListener {
    void taskStarted();

    void taskFinished(LoadedTrack track);
  }

  /**
   * The listener of the track-info callback files: a loaded track, or the page and a status code.
   * Audio215077 runs its TrackSelectionListener; the other screens' files nothing constructs.
   */
  interface PlaylistListener {
    void onTrackLoaded(LoadedTrack track);

    void onError(String html, int code);
  }

  private final HtmlFetchListener listener;

  HtmlFetchTask(final HtmlFetchListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onPreExecute() {
    listener.taskStarted();
  }

  @Override
  protected LoadedTrack doInBackground(final String... streamUrls) {
    try {
      final HttpURLConnection connection =
          (HttpURLConnection)new URL(new URL(streamUrls[0]), "/7.html").openConnection();
      // A SHOUTcast server answers with the page, not the stream, only to a browser.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      try {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
        final BufferedReader reader =
            new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        final StringBuilder page = new StringBuilder();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
          page.append(line).append('\n');
        }
        reader.close();
        return parse(page.toString());
      } finally {
        connection.disconnect();
      }
    } catch (final IOException e) {
      return null;
    }
  }

  private static LoadedTrack parse(final String page) {
    final String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
    if (fields.length < 6) return null;
    final LoadedTrack track = new LoadedTrack();
    try {
      track.currentListeners = Integer.parseInt(fields[0].trim());
      track.status = Integer.parseInt(fields[1].trim());
      track.peakListeners = Integer.parseInt(fields[2].trim());
      track.maxListeners = Integer.parseInt(fields[3].trim());
      track.uniqueListeners = Integer.parseInt(fields[4].trim());
      track.bitrate = Integer.parseInt(fields[5].trim());
    } catch (final NumberFormatException e) {
      return null;
    }
    if (fields.length == 7) track.songTitle = fields[6].trim();
    return track;
  }

  @Override
  protected void onPostExecute(final LoadedTrack track) {
    listener.taskFinished(track);
  }
}

/*
 * Fetches a web page over HTTP and looks through its meta tags for the first og:audio tag with
 * non-empty content, then resolves that content against the page URL to get the stream URL. load
 * drives the work: fetch gets the page body, two regexes pick out each tag and its quoted
 * attributes, and the outcome goes to the LoadCallback as a result or an error code.
 */
package com.mitetro.onahetharua;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads a youtube-type track: fetches its page and finds the audio stream that the page names in
 * its og:audio meta tag, absolute or relative to the page.
 */
final class TrackLoader {
  interface LoadCallback {
    void onLoadResult(LoadResult loadResult);

    void onLoadError(String message, int errorCode);
  }

  private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
  /**
   * Group 1 is the attribute name, group 2 a double-quoted value and group 3 a single-quoted one;
   * unquoted values do not match.
   */
  private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

  private TrackLoader() {
  }

  /**
   * Answers onLoadResult, or onLoadError with -1 when the page can't be fetched and -3 when it
   * names no audio stream. Runs on the caller's thread.
   */
  static void load(String pageUrl, LoadCallback callback) {
    final String page;
    try {
      page = fetch(pageUrl);
    } catch (IOException e) {
      callback.onLoadError(e.getMessage(), -1);
      return;
    }
    final Matcher meta = META.matcher(page);
    while (meta.find()) {
      String property = null;
      String content = null;
      final Matcher attribute = ATTRIBUTE.matcher(meta.group());
      while (attribute.find()) {
        final String value = attribute.group(2) != null ? attribute.group(2) : attribute.group(3);
        if ("property".equalsIgnoreCase(attribute.group(1))) {
          property = value;
        } else if ("content".equalsIgnoreCase(attribute.group(1))) {
          // Turns &amp; back into & so that query strings in the URL survive.
          content = value.replace("&amp;", "&");
        }
      }
      if ("og:audio".equals(property) && content != null && content.length() > 0) {
        try {
          callback.onLoadResult(new LoadResult(new URL(new URL(pageUrl), content).toString()));
        } catch (IOException e) {
          callback.onLoadError(e.getMessage(), -3);
        }
        return;
      }
    }
    callback.onLoadError("No audio stream found at " + pageUrl, -3);
  }

  private static String fetch(String pageUrl) throws IOException {
    final HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
    try {
      final int code = connection.getResponseCode();
      // Any status outside 200 to 299 becomes an IOException, which load reports as -1.
      if (code < 200 || code > 299) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + pageUrl);
      }
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
          bytes.write(buffer, 0, count);
        }
      }
      return bytes.toString("UTF-8");
    } finally {
      connection.disconnect();
    }
  }
}

/*
 * Holds a track's artist, album and genre, with a background task that reads them from a file path
 * and hands the result to a ResultCallback on the main thread.
 */
package com.mitetro.onahetharua;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Tags of a cached track.
 */
final class TrackInfo {
  final String artist;
  final String album;
  final String genre;

  TrackInfo(String artist, String album, String genre) {
    // Null tags become empty strings, so every field is non-null.
    this.artist = artist != null ? artist : "";
    this.album = album != null ? album : "";
    this.genre = genre != null ? genre : "";
  }

  /**
   * Reads the tags of the file given to execute off the main thread, with MediaMetadataRetriever.
   */
  static final class Reader extends AsyncTask<String, Void, TrackInfo> {
    private final ResultCallback callback;

    Reader(ResultCallback callback) {
      this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
      final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        retriever.setDataSource(paths[0]);
        final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // A file with none of the three tags gives null, not a TrackInfo of empty strings.
        if (artist == null && album == null && genre == null) {
          return null;
        }
        return new TrackInfo(artist, album, genre);
      } catch (RuntimeException e) {
        return null;
      } finally {
        // The retriever is released on every path, whether or not reading succeeded.
        try {
          retriever.release();
        } catch (IOException e) {
        }
      }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
      callback.onResult(trackInfo);
    }
  }
}

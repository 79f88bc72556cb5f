package com.mitetro.onahetharua;

/**
 * What TrackLoader found for a track: the URL of its audio stream.
 */
final class LoadResult {
  final String url;

  LoadResult(String url) {
    this.url = url;
  }
}

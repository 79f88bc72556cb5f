package com.mitetro.onahetharua;

/**
 * Hears on the main thread the tags read off a track, or null when nothing could be read.
 */
interface ResultCallback {
  void onResult(TrackInfo trackInfo);
}

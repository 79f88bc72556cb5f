package com.mitetro.onahetharua;

final class TrackLoadCallback implements TrackLoader.LoadCallback {
  final Audioplayer_1608740161_1003c59869 owner;
  final AudioItem item;
  TrackLoadCallback(Audioplayer_1608740161_1003c59869 owner, AudioItem item) { this.owner = owner;this.item = item; }

  @Override
  public final void onLoadResult(LoadResult loadResult) {
    owner.loadTrackFromYT(item, loadResult); }

  /**
   * Codes other than -3 and -1 are ignored, and trackErrorMessage keeps its earlier value.
   */
  @Override
  public final void onLoadError(String message , int errorCode) {
    // Only these two error codes keep their message
    if (errorCode == -3 || errorCode == -1)
      owner.trackErrorMessage = message;
  }
} // end TrackLoadCallback

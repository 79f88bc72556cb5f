package com.mitetro.onahetharua;

/**
 * This gives the same outcome as a null TrackInfo result: title and path only, empty metadata,
 * then dialog 2.
 */
final class TrackInfoFallbackRunnable implements Runnable {
  final Audioplayer_1608740161_1003c59869 owner;
  final AudioItem item;
  TrackInfoFallbackRunnable(Audioplayer_1608740161_1003c59869 owner, AudioItem item) { this.owner = owner;this.item = item; }
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.cancelTrackInfoTimeout();
    owner.cancelTrackInfoDialog();
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoGenre = "";
    owner.infoComment = "";
    owner.infoPath = item.path;
    owner.addCurrentTrackToRecents();
    owner.trackInfoAvailable = true;
    owner.showDialog(2);
  }
} // end TrackInfoFallbackRunnable

package com.mitetro.onahetharua;

final class TrackInfoResultCallback implements ResultCallback {
  final Audioplayer_1608740161_1003c59869 owner;
  final AudioItem item;
  TrackInfoResultCallback(Audioplayer_1608740161_1003c59869 owner, AudioItem item) { this.owner = owner;this.item = item; }

  @Override
  public final void onResult(TrackInfo trackInfo) {
    owner.removeDialog(3); // TrackInfo has been received
    owner.cancelTrackInfoTimeout();
    owner.infoTitle = item.title;
    // A null result still shows dialog 2, with title and path but empty artist, album and genre.
    if (trackInfo != null) {
      owner.infoArtist = trackInfo.artist;
      owner.infoAlbum = trackInfo.album;
      owner.infoGenre = trackInfo.genre;
    } else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoGenre = "";
    }
    owner.infoComment = "";
    owner.infoPath = item.path;

    owner.addCurrentTrackToRecents();
    // Give the dialog the data
    owner.trackInfoAvailable = true; // track info available
    owner.cancelTrackInfoDialog();
    owner.showDialog(2);
  } // end onResult()
} // end TrackInfoResultCallback

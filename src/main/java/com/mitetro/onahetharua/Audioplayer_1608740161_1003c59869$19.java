package com.mitetro.onahetharua;

import android.widget.Toast;

/**
 * This removes dialog 3 and shows a toast instead of dialog 2. No info fields change.
 */
final class TrackInfoToastRunnable implements Runnable {
  final Audioplayer_1608740161_1003c59869 owner;
  TrackInfoToastRunnable(Audioplayer_1608740161_1003c59869 owner) { this.owner = owner; }
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
} // end TrackInfoToastRunnable

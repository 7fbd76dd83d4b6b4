/*
 * Runs when track info cannot be read: it closes progress dialog 3 and shows a long toast saying
 * so.
 */
package nl.brinebex.apps;

import android.widget.Toast;

final class Audio433538_TrackInfoErrorRunnable implements Runnable {
   final Audio433538 audio;

   Audio433538_TrackInfoErrorRunnable(Audio433538 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

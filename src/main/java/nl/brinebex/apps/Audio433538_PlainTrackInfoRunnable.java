/*
 * Shows an Audio433538 item's info dialog without looking anything up. It closes progress dialog
 * 3, drops the pending task and the old dialog 2, sets title and description from the item,
 * empties the other fields, then shows dialog 2.
 */
package nl.brinebex.apps;

final class Audio433538_PlainTrackInfoRunnable implements Runnable {
   final Audio433538 audio;
   final AudioItem item;

   Audio433538_PlainTrackInfoRunnable(Audio433538 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.clearInfoTask();
      this.audio.removeInfoDialog();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.resetTrackInfoScroll();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}

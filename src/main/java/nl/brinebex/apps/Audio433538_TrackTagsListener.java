/*
 * Turns a tag lookup result for an Audio433538 item into the info dialog. It closes progress
 * dialog 3, clears the task, fills the trackInfo fields from the item and the result, and rebuilds
 * dialog 2 from them.
 */
package nl.brinebex.apps;

final class Audio433538_TrackTagsListener implements TrackInfoListener {
   final Audio433538 audio;
   final AudioItem item;

   Audio433538_TrackTagsListener(Audio433538 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo result) {
      this.audio.removeDialog(3);
      this.audio.clearInfoTask();
      this.audio.trackInfoTitle = this.item.title;
      // A null result means no tags, so the three fields are emptied rather than left over from an
      // earlier lookup.
      if (result != null) {
         this.audio.trackInfoArtist = result.artist;
         this.audio.trackInfoAlbum = result.album;
         this.audio.trackInfoYear = result.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // No Shoutcast text is shown for a track looked up this way.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.resetTrackInfoScroll();
      this.audio.showingTrackInfo = true;
      this.audio.removeInfoDialog();
      this.audio.showDialog(2);
   }
}

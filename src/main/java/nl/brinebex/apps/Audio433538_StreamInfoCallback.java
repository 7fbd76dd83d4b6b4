/*
 * Relays a stream lookup for one Audio433538 item. A result goes straight to showTrackInfo, while
 * errors -3 and -1 only record the item's url in lastBadHtml and nothing else is done.
 */
package nl.brinebex.apps;

/**
 * Callback for a stream info lookup on an Audio433538 item.
 */
final class Audio433538_StreamInfoCallback implements StreamInfoTask.Callback {
   final Audio433538 audio;
   final AudioItem item;

   Audio433538_StreamInfoCallback(Audio433538 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onError(String html, int error) {
      // Only error codes -3 and -1 keep the stream's url in lastBadHtml, which isNewHtml compares
      // with the url. Any other code is ignored.
      switch (error) {
         case -3:
         case -1:
            this.audio.lastBadHtml = this.item.url;
         default:
      }
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      this.audio.showTrackInfo(this.item, info);
   }
}

package nl.brinebex.apps;

/**
 * Callback for a stream info lookup on an Audio433538 item.
 */
final class Audio433538$16 implements StreamInfoTask.Callback {
   final Audio433538 audio;
   final AudioItem item;

   Audio433538$16(Audio433538 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onError(String html, int error) {
      // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Any other code is
      // ignored.
      switch (error) {
         case -3:
         case -1:
            this.audio.lastBadHtml = html;
         default:
      }
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      Audio433538.access$3100(this.audio, this.item, info);
   }
}

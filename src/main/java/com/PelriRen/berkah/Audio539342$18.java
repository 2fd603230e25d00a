package com.PelriRen.berkah;

final class Audio539342$18
implements Runnable {
    final Audio539342 this$0;
    final AudioItem val$item;

    Audio539342$18(Audio539342 audio539342, AudioItem audioItem) {
        this.this$0 = audio539342;
        this.val$item = audioItem;
    }

    /**
     * Opens the panel with only the item's title and description, as for a null track-info result.
     * Here stopBlink runs before the fields are set.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearPendingTrackInfo();
        this.this$0.stopBlink();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoPanel();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

package com.PelriRen.berkah;

final class Audio539342$17
implements TrackInfoListener {
    final Audio539342 this$0;
    final AudioItem val$item;

    Audio539342$17(Audio539342 audio539342, AudioItem audioItem) {
        this.this$0 = audio539342;
        this.val$item = audioItem;
    }

    /**
     * Closes dialog 3 and opens dialog 2 with the fetched details. A null result still opens the
     * panel with blank artist, album and year. The title and description always come from the
     * item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearPendingTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoPanel();
        this.this$0.showingTrackInfo = true;
        this.this$0.stopBlink();
        this.this$0.showDialog(2);
    }
}

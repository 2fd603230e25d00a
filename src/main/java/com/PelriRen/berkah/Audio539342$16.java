package com.PelriRen.berkah;

final class Audio539342$16
implements ShoutcastFetchTask.PlaylistLoadListener {
    final Audio539342 this$0;
    final AudioItem val$item;

    Audio539342$16(Audio539342 audio539342, AudioItem audioItem) {
        this.this$0 = audio539342;
        this.val$item = audioItem;
    }

    @Override
    public final void onPlaylistLoaded(AudioResult audioResult) {
        this.this$0.showTrackInfo(this.val$item, audioResult);
    }

    @Override
    public final void onFileResolved(String string, int n) {
        // Only result codes -3 and -1 store the returned text in lastBadHtml; every other code is
        // ignored.
        if (n != -3) {
            if (n != -1) {
                return;
            }
        }
        this.this$0.lastBadHtml = string;
    }
}

package com.wellevex.djhaninglagudayak;

class Audio540069$18 implements Runnable {
    final Audio540069 outer;
    final AudioItem item;

    Audio540069$18(Audio540069 param1Audio540069, AudioItem param1AudioItem) {
        this.outer = param1Audio540069;
        this.item = param1AudioItem;
    }

    /**
     * Shows dialog 2 without a lookup result. Only title and description come from the item;
     * artist, album, year and shoutcast are cleared so earlier values do not carry over.
     */
    public final void run() {
        this.outer.removeDialog(3);
        Audio540069.access$5300(this.outer);
        Audio540069.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio540069.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}

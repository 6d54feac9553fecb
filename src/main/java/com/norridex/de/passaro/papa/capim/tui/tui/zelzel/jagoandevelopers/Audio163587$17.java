package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163587$17 implements AudioInfoListener {
    final Audio163587 owner;
    final AudioItem item;
    
    Audio163587$17(Audio163587 audio163587, AudioItem audioItem) {
    	owner = audio163587;
        item = audioItem;
    }

    @Override
    public final void onInfo(final AudioTrackInfo info) {
        owner.removeDialog(3);
        Audio163587.access$5100(owner);
        owner.infoTitle = item.title;
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        } else {
        	owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audio163587.access$4900(owner);
        owner.infoChanged = true;
        Audio163587.access$5300(owner);
        owner.showDialog(2);
    }

}

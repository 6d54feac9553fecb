package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163587$18 implements Runnable {
    final Audio163587 owner;
    final AudioItem item;

    Audio163587$18(Audio163587 audio163587, AudioItem audioItem) {
    	owner = audio163587;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio163587.access$5100(owner);
        Audio163587.access$5300(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audio163587.access$4900(owner);
        owner.infoChanged = true;
        owner.showDialog(2);
    }
}

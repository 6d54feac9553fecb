package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class ShowTrackDialogRunnable implements Runnable { 
	private final Audio163724 outer;
	private final AudioItem item;
	
	ShowTrackDialogRunnable(Audio163724 outer, AudioItem item) {
		this.outer=outer;
		this.item=item;
	};	
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio163724.clearTrackInfo(outer);
		Audio163724.prepareDialog(outer);
		outer.itemTitle=item.title;
		outer.artist="";
		outer.album="";
		outer.genre="";
		outer.note="";
		outer.itemPath=item.path;
		Audio163724.updateTrackViews(outer);
		outer.loaded=true;
		outer.showDialog(2);
	};
}

package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class TrackInfoDialogListener implements TrackInfoListener {
	private final Audio163724 outer;
	private final AudioItem item;

	TrackInfoDialogListener(Audio163724 outer, AudioItem item) {
		this.outer=outer;
		this.item=item;
	};
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audio163724.clearTrackInfo(outer);
		outer.itemTitle=item.title;
		// A null info blanks the fields so that no values are left over from the previous track.
		if (info!=null) {
			outer.artist=info.artist;
			outer.album=info.album;
			outer.genre=info.genre;
		} else {
			// No details
			outer.artist="";
			outer.album="";
			outer.genre="";
		};
		outer.note="";
		outer.itemPath=item.path;
		Audio163724.updateTrackViews(outer);
		// loaded is set before prepareDialog and showDialog run.
		outer.loaded=true;
		Audio163724.prepareDialog(outer);
		outer.showDialog(2);	
	};
}

package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163723$18
	implements Runnable
{
	final AudioItem item;
	final Audio163723 audio;

	Audio163723$18(Audio163723 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio163723.access$5100(audio);
		Audio163723.access$5300(audio);
		audio.metadataLocation = this.item.location;
		audio.metadataTitle = "";
		audio.metadataArtist = "";
		audio.metadataAlbum = "";
		audio.metadataComment = "";
		audio.metadataDescription = this.item.description;
		Audio163723.access$4900(audio);
		audio.editingMetadata = true;
		audio.showDialog(2);
	}
}

/*
 * Download listener for one item: a loaded track is shown with that item, while an error stores
 * its html in lastBadHtml only for codes -3 and -1.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163585$16 implements HtmlMetadataTask.DownloadListener {
  Audio163585$16(Audio163585 audio, AudioItem item) {
	  this.audio= audio;
	  this.item = item;
  }

  @Override
  public final void onError(String html, int code) {
	  switch (code)
	  {
	  case -3:
	  case -1:
		  this.audio.lastBadHtml = html;
		  break;
	  default:
		  break;
	  }
  }

  @Override
  public final void onTrackLoaded(LoadedTrack track)
  {
	  this.audio.showTrackInfo(this.item, track);
  }

  final Audio163585 audio;
  final AudioItem item;
}

package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

/**
 * How a track is played by default, the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType
{
	STREAM
}

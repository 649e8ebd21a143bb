package com.bellarix.laguselfi;

/** How the audio service plays a track; streaming is the only way here. */
public enum PlayerType {
	STREAM
}

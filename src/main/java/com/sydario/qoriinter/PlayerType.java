package com.sydario.qoriinter;

/**
 * How the audio screen plays its tracks.
 */
public enum PlayerType {
	STREAM
}

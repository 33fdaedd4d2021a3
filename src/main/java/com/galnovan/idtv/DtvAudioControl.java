/*
 * Controls audio output: muting, mode selection and volume level.
 */
package com.galnovan.idtv;

public interface DtvAudioControl {
	
	void setMute(boolean ismute);
	
	void setMode(int mode);
	
	void setVolume(int volume);
}

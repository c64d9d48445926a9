package com.evsavex.core;

/**
 * Told by the Emulator after each emulated frame, on the UI thread.
 */
public interface EmuListener {
	public void onEmuUpdate();
}

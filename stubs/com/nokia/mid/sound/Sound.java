// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound), which no registry serves.
package com.nokia.mid.sound;

/** Tone data that plays and stops as a phone's would, without a speaker. */
public class Sound
{
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_STOPPED = 1;

	byte[] data;
	int type;
	boolean playing;
	SoundListener listener;

	public Sound(byte[] data, int type)
	{
		this.data = data;
		this.type = type;
	}

	public void setSoundListener(SoundListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Ignores loop and plays nothing, unlike a Nokia phone.
	 */
	public void play(int loop)
	{
		playing = true;
	}

	public void stop()
	{
		playing = false;
		if (listener != null)
		{
			listener.soundStateChanged(this, SOUND_STOPPED);
		}
	}

	/** Lets go of the tone data: it stops without telling the listener, which is let go too. */
	public void release()
	{
		playing = false;
		data = null;
		listener = null;
	}
}

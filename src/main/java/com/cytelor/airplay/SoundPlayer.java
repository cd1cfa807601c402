package com.cytelor.airplay;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * PCM output for the engine's mixer. An AudioTrack is fed on its own thread, and the engine fills
 * each buffer through fillBuffer with 16-bit little-endian samples, interleaved when stereo.
 */
class SoundPlayer implements Runnable
{
    private static final int SAMPLE_RATE = 22050;

    private AudioTrack m_Track;
    private byte[] m_Buffer;
    private volatile Thread m_Thread;
    private boolean m_Paused;
    private int m_Volume = 100;

    private native void fillBuffer(byte[] buffer);

    /**
     * Bit 0 of flags asks for stereo. Output that goes with recording uses the voice call stream.
     * Returns the sample rate the engine mixes at, or 0 when no track could be opened.
     */
    public int init(boolean forRecord, int flags)
    {
        stop();
        if (m_Track != null)
            m_Track.release();

        int stream = forRecord ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        int channels = (flags & 1) != 0 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, channels, AudioFormat.ENCODING_PCM_16BIT);
        m_Track = new AudioTrack(stream, SAMPLE_RATE, channels, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        if (m_Track.getState() != AudioTrack.STATE_INITIALIZED)
        {
            m_Track.release();
            m_Track = null;
            return 0;
        }
        m_Buffer = new byte[size];
        setVolume(m_Volume);
        return SAMPLE_RATE;
    }

    /**
     * 0 is silent and 100 full volume. It is kept for a track opened later.
     */
    public void setVolume(int volume)
    {
        m_Volume = volume;
        if (m_Track != null)
            m_Track.setVolume(volume / 100.0f);
    }

    public void start()
    {
        if (m_Track == null || m_Thread != null)
            return;
        m_Paused = false;
        m_Track.play();
        m_Thread = new Thread(this, "SoundPlayer");
        m_Thread.start();
    }

    /**
     * Ends the feeding thread and waits for it. Nothing happens when output is not running.
     */
    public void stop()
    {
        Thread thread = m_Thread;
        if (thread == null)
            return;
        synchronized (this)
        {
            m_Thread = null;
            notify();
        }
        try
        {
            thread.join();
        }
        catch (InterruptedException e) {}
        m_Track.stop();
        m_Track.flush();
    }

    public synchronized void pause()
    {
        if (m_Thread != null && !m_Paused)
        {
            m_Paused = true;
            m_Track.pause();
        }
    }

    public synchronized void resume()
    {
        if (m_Paused)
        {
            m_Paused = false;
            m_Track.play();
            notify();
        }
    }

    public void run()
    {
        while (m_Thread == Thread.currentThread())
        {
            synchronized (this)
            {
                // A paused player holds the thread here until resume or stop.
                while (m_Paused && m_Thread == Thread.currentThread())
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException e) {}
                }
            }
            fillBuffer(m_Buffer);
            m_Track.write(m_Buffer, 0, m_Buffer.length);
        }
    }
}

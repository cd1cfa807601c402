package com.cytelor.airplay;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Microphone input for the engine. An AudioRecord is read on its own thread, and each buffer of
 * 16-bit mono samples goes to the engine through onRecordData.
 */
class SoundRecord implements Runnable
{
    private AudioRecord m_Record;
    private volatile Thread m_Thread;
    private short[] m_Buffer;
    private int m_SampleRate;

    private native void onRecordData(short[] samples, int count);

    /**
     * A rate of 0xFFFFFFFF, as on resume after a pause, records at the last rate again. Returns 0
     * on success and 1 when the microphone could not be opened.
     */
    public int start(int sampleRate)
    {
        if (sampleRate != 0xFFFFFFFF)
            m_SampleRate = sampleRate;

        int size = AudioRecord.getMinBufferSize(m_SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        m_Record = new AudioRecord(MediaRecorder.AudioSource.MIC, m_SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        if (m_Record.getState() != AudioRecord.STATE_INITIALIZED)
        {
            m_Record.release();
            m_Record = null;
            return 1;
        }
        m_Buffer = new short[size / 2];
        m_Record.startRecording();
        m_Thread = new Thread(this, "SoundRecord");
        m_Thread.start();
        return 0;
    }

    /**
     * Returns 0 once recording has ended, 1 when nothing was recording.
     */
    public int stop()
    {
        Thread thread = m_Thread;
        if (thread == null)
            return 1;
        m_Thread = null;
        m_Record.stop();
        try
        {
            thread.join();
        }
        catch (InterruptedException e) {}
        m_Record.release();
        m_Record = null;
        return 0;
    }

    public void run()
    {
        while (m_Thread == Thread.currentThread())
        {
            int count = m_Record.read(m_Buffer, 0, m_Buffer.length);
            if (count > 0)
                onRecordData(m_Buffer, count);
        }
    }
}

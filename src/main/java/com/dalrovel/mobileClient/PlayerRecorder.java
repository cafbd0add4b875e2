/*
 * Records 16 kHz mono 16-bit PCM from the microphone into an in-memory byte stream, and plays such
 * a byte array back through a streaming audio track. A volatile three-value state gates both start
 * methods: each starts only from the stop state and only while no recorder, track or worker thread
 * is held. Each start spawns one worker thread. The recording worker reads microphone blocks,
 * updates a 0..100 loudness value and appends the bytes; the playback worker copies the input to
 * the track in chunks. Stopping sets the state to stop first, then joins the worker before
 * releasing the audio object, and playback also stops itself when the track reaches a marker at
 * the data's last frame.
 */
package com.dalrovel.mobileClient;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.AudioTrack.OnPlaybackPositionUpdateListener;
import android.media.MediaRecorder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PlayerRecorder implements OnPlaybackPositionUpdateListener 
{
	enum EState
	{
		eS_Record,
		eS_Play,
		eS_Stop
	}
	
	private static final int RECORDER_SAMPLERATE  = 16000;
	private static final int RECORDER_CHANNELS    = AudioFormat.CHANNEL_IN_MONO;
	private static final int PLAYER_CHANNELS      = AudioFormat.CHANNEL_OUT_MONO;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	private ByteArrayOutputStream m_kRecordData;
	private ByteArrayInputStream m_kAudioData;
    private AudioRecord m_kRecorder;
    private AudioTrack m_kAudioTrack;

    /**
     * Samples per block: the recorder buffer is 10240 * 2 = 20480 bytes, while playback copies
     * chunks of 10240 bytes.
     */
    int BufferElements2Rec = 1024*10;
    int BytesPerElement = 2; // 2 bytes in 16bit format

    private Thread  m_kThread;
    /**
     * Volatile because each worker loop polls this value while the caller's thread writes it.
     */
    private volatile EState m_eState    = EState.eS_Stop;
    /**
     * Written by the recording thread and reset to 0 when its loop ends.
     */
    private int     m_nAmplitude;
    
    /**
     * Stops whatever is active; after a recording the captured bytes are discarded, and in the
     * stop state nothing happens.
     */
    public void release()
    {
    	if( m_eState == EState.eS_Record )
    	{
    		CancelRecord();
    		ClearRecordBuffer();
    	}
    	else
    	if( m_eState == EState.eS_Play )
    	{
    		StopPlayRecord();
    	}
    }
    
    public void StartRecord()
    {
    	if( m_eState != EState.eS_Stop || m_eState == EState.eS_Record || m_kRecorder != null || m_kThread != null )
    	{
    		return;
    	}
   	
		m_kRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
									RECORDER_SAMPLERATE,
									RECORDER_CHANNELS,
									RECORDER_AUDIO_ENCODING,
									BufferElements2Rec * BytesPerElement);
		
		m_kRecorder.startRecording();
		// Set before the thread starts so that the entry check in writeAudioData passes.
		m_eState = EState.eS_Record;
		m_kThread = new Thread(new RecordRunnable(this), "AudioRecorder Thread");
		m_kThread.start();
    }
    
    private void CancelRecord()
    {
    	// The state changes first so the recording thread's loop ends; the stop ends its pending
    	// read, and the recorder is released only once the thread is done with it.
    	m_eState = EState.eS_Stop;
    	if( m_kRecorder != null )
    	{
    		m_kRecorder.stop();
    		JoinThread();
        	m_kRecorder.release();
        	
        	m_kRecorder = null;
        	m_kThread = null;
    	}
    }
    
    public boolean IsRecording()
    {
    	return m_eState == EState.eS_Record;
    }
    
    /**
     * Returns a one-byte array when no stream is held, for example after ClearRecordBuffer.
     * Otherwise the length is a multiple of 20480, because each loop pass writes a full block. The
     * stream is kept, so a repeated call returns the same bytes.
     */
    public byte[] StopRecord()
    {
    	byte[] kData;
    	CancelRecord();
    	if( m_kRecordData == null )
    	{
    		kData = new byte[1];
    	}
    	else
    	{
	    	kData = m_kRecordData.toByteArray();
    	}
    	
    	return kData;
    }
    
    /**
     * Plays only the first _nLen bytes of _kData, and does nothing unless idle.
     */
    public void PlayRecord( final byte[] _kData , final int _nLen )
    {
    	if( m_eState != EState.eS_Stop || m_kAudioTrack != null || m_kThread != null )
    	{
    		return;
    	}
    	
    	m_eState = EState.eS_Play;
    	int nSize = AudioTrack.getMinBufferSize(RECORDER_SAMPLERATE,
    								            PLAYER_CHANNELS,
    								            RECORDER_AUDIO_ENCODING);
        
    	m_kAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                      RECORDER_SAMPLERATE,
                                      AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                      RECORDER_AUDIO_ENCODING,
                                      nSize,
                                      AudioTrack.MODE_STREAM );
      
      m_kAudioTrack.setPlaybackPositionUpdateListener( this );
      // marker in frames: 2 bytes per 16bit mono frame
      m_kAudioTrack.setNotificationMarkerPosition( _nLen / 2 );
      // Any held recording is dropped before playback.
      ClearRecordBuffer();
	  m_kAudioData = new ByteArrayInputStream(_kData, 0, _nLen);
    					
	  m_kThread = new Thread(new Runnable() 
	  		{
	  			public void run() 
	  			{
	  				readAudioData();
	  			}
	  		}, "AudioRecorder Thread");
	  
	  m_kThread.start();
	  m_kAudioTrack.play();

    }
    
    /**
     * Reached from callers or from onMarkerReached; once the state is stop, a second call returns
     * at once.
     */
    public void StopPlayRecord()
    {
    	if( m_eState != EState.eS_Play || m_kAudioTrack == null )
    	{
    		return;
    	}
    	
        // The state changes first so the playing thread's loop ends before the track goes.
        m_eState = EState.eS_Stop;
        JoinThread();
        m_kAudioTrack.stop();
        m_kAudioTrack.release();

        m_kAudioTrack = null;
        m_kThread = null;
    }

    private void JoinThread()
    {
    	try
    	{
    		// On interruption the stack trace is printed and the wait ends without the thread
    		// having finished.
    		m_kThread.join();
    	}
    	catch ( InterruptedException kExcep )
    	{
    		kExcep.printStackTrace();
    	}
    }

	/**
	 * The marker is _nLen / 2 frames: 32000 bytes gives frame 16000, one second at 16 kHz.
	 */
	@Override
	public void onMarkerReached(AudioTrack _kTrack)
	{
		StopPlayRecord();
	}

	@Override
	public void onPeriodicNotification(AudioTrack _kTrack)
	{
		// nothing to do here
	}
	
	public void ClearRecordBuffer()
	{
		if( m_kRecordData != null )
		{
			try 
			{
				m_kRecordData.close();
			} 
			catch ( IOException kExcep ) 
			{
				kExcep.printStackTrace();
			}
			m_kRecordData = null;
		}
	}
	
	private class RecordRunnable implements Runnable
	{
		PlayerRecorder m_kRecorder;
		public RecordRunnable( PlayerRecorder _kRecorder )
		{
			m_kRecorder = _kRecorder;
		}

		@Override
		public void run() 
		{
			writeAudioData( m_kRecorder );
		}
		
	}
    
    /**
     * Little-endian, low byte first: 0x1234 becomes 0x34, 0x12, and -1 becomes 0xFF, 0xFF. Each
     * source sample is zeroed after it is copied.
     */
    private byte[] short2byte( short[] sData )
    {
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 2];

        for (int i = 0; i < shortArrsize; i++) 
        {
        	bytes[i * 2] = (byte) (sData[i] & 0x00FF);
        	bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
        	sData[i] = 0;
        }
        
        return bytes;
    }
    
    private void writeAudioData( PlayerRecorder _kRecorder )
    {
    	if( m_eState != EState.eS_Record )
    	{
    		return;
    	}
    	
    	ClearRecordBuffer();
    	short[] BufferData = new short[BufferElements2Rec];
    	m_kRecordData = new ByteArrayOutputStream();
        while( m_eState == EState.eS_Record )
        {  
            // Blocks until samples arrive or the recorder is stopped; a negative return skips the
            // amplitude update.
            int nReadSize = m_kRecorder.read(BufferData, 0, BufferElements2Rec);
            double nSum = 0.0D;
 		    for( int i = 0; i < nReadSize; i++)
 		    {
 		    	// Each square is at most 32768 * 32768 = 2^30, so the int product cannot overflow.
 		    	nSum += BufferData[i] * BufferData[i];
 		    }
 		    
 		    // RMS of the read samples, scaled to 0..100
 		    if( nReadSize > 0 )
 		    {
 		    	// The value is the RMS divided by 40. Samples of 4000 give exactly 100, and full
 		    	// scale (32767) gives about 819, which is clamped to 100.
 		    	double nFin = nSum / nReadSize;
 		    	nFin = Math.sqrt(nFin) / 40.0D;
 		    	
 		    	_kRecorder.m_nAmplitude = (int)Math.min(100.0D, nFin);
 		    }
 	
		    byte[] bData = short2byte( BufferData );
	        // The whole 20480-byte block is written, whatever count read returned.
	        m_kRecordData.write(bData, 0, BufferElements2Rec * BytesPerElement);

        }
        
        _kRecorder.m_nAmplitude = 0;
    }

    /**
     * Copies the stream into the track until it is empty or the state leaves play. For example,
     * 25000 bytes go as 10240, 10240 and 4520.
     */
    private void readAudioData()
    {
    	if( m_eState != EState.eS_Play || m_kAudioData.available() == 0)
    	{
    		return;
    	}
    	
        byte byteData[] = new byte[BufferElements2Rec];
        while( m_eState == EState.eS_Play && m_kAudioData.available() != 0 )
        {
        	int nRet= m_kAudioData.read(byteData, 0, BufferElements2Rec);           
            if (nRet == -1)
            {
            	break;
            }
            
            m_kAudioTrack.write(byteData, 0, nRet);
        }
    }
    public int getMicrophoneAmplitude()
    {
    	return m_nAmplitude;
    }
    
    public EState getState()
    {
    	return m_eState;
    }
}

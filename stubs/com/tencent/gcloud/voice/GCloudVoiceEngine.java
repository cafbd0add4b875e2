/*
 * Answers the voice SDK's calls within the process: uploads go to a static map instead of a remote
 * server, init and SetServerInfo ignore their arguments, rooms carry no audio, and speech to text
 * yields no words.
 */
package com.tencent.gcloud.voice;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the GCloud voice SDK engine and its voice server (kept in memory). Calls answer 0
 * when accepted; their results wait in a queue until Poll() hands them to the notify object.
 */
public class GCloudVoiceEngine {
    // Completion codes given to the notify object
    static final int JOINROOM_SUCC = 1, QUITROOM_SUCC = 6, KEY_APPLIED = 7, UPLOAD_DONE = 11;
    static final int DOWNLOAD_DONE = 13, DOWNLOAD_ERR = 14, STT_SUCC = 15, STT_ERR = 17, PLAY_DONE = 21;
    // Return codes
    static final int ERR_PARAM = 0x1001, ERR_STATE = 0x1002, ERR_FILE = 0x1003;

    // 16 kHz mono 16-bit PCM; a message holds at most 60 s of voice.
    private static final int RATE = 16000, CHUNK = 4096, MAX_BYTES = RATE * 2 * 60;

    private static GCloudVoiceEngine m_Inst = null;
    /** The voice server: uploaded files by id. */
    private static final Map<String, byte[]> m_kServer = new HashMap<>();
    private static int m_nMemberID = 0;

    private final Queue<Runnable> m_kResults = new ConcurrentLinkedQueue<>();
    private final Set<String> m_kRooms = new HashSet<>();
    private IGCloudVoiceNotify m_kNotify = null;
    private String m_kAppID = "";
    private boolean m_bInit = false;
    private boolean m_bPaused = false;
    private int m_nMode = 0;
    private Thread m_kRecThread = null;
    private volatile boolean m_bRecording = false;
    private volatile AudioTrack m_kTrack = null;

    public static synchronized GCloudVoiceEngine getInstance() {
        if (m_Inst == null) {
            m_Inst = new GCloudVoiceEngine();
        }
        return m_Inst;
    }

    /**
     * Ignores both arguments and always returns 0; the SDK sets its engine up with them.
     */
    public int init(Context _ctx, Activity _ac) {
        return 0;
    }

    public int SetAppInfo(String _kAppID, String _kAppKey, String _kOpenID) {
        if (_kAppID == null || _kAppID.isEmpty()) {
            return ERR_PARAM;
        }
        m_kAppID = _kAppID;
        return 0;
    }

    /**
     * The URL is ignored; the SDK connects to the server it names.
     */
    public int SetServerInfo(String _kURL) {
        return 0;
    }

    /** Starts a fresh session: real-time mode, no rooms, nothing queued. */
    public int Init() {
        if (m_kAppID.isEmpty()) {
            return ERR_STATE;
        }
        m_kResults.clear();
        m_kRooms.clear();
        m_nMode = 0;
        m_bPaused = false;
        m_bInit = true;
        return 0;
    }

    public int SetNotify(IGCloudVoiceNotify _kNotify) {
        m_kNotify = _kNotify;
        return 0;
    }

    /** Hands the queued results to the notify object; none while paused. */
    public int Poll() {
        if (!m_bInit || m_kNotify == null) {
            return ERR_STATE;
        }
        Runnable r;
        while (!m_bPaused && (r = m_kResults.poll()) != null) {
            r.run();
        }
        return 0;
    }

    public int Pause() {
        m_bPaused = true;
        return 0;
    }

    public int Resume() {
        m_bPaused = false;
        return 0;
    }

    public int SetMode(int _nMode) {
        if (!m_bInit) {
            return ERR_STATE;
        }
        m_nMode = _nMode;
        return 0;
    }

    /** Initialised, and in a message mode (1, 2) or in real-time mode (0). */
    private boolean ready(boolean _bMessage) {
        return m_bInit && (m_nMode != 0) == _bMessage;
    }

    public int ApplyMessageKey(int _nTimeOut) {
        if (!ready(true)) {
            return ERR_STATE;
        }
        m_kResults.add(() -> m_kNotify.OnApplyMessageKey(KEY_APPLIED));
        return 0;
    }

    public int StartRecording(String _kPath) {
        if (!ready(true) || m_bRecording) {
            return ERR_STATE;
        }
        final OutputStream out;
        try {
            out = new FileOutputStream(_kPath);
        } catch (IOException e) {
            return ERR_FILE;
        }
        int nSize = Math.max(CHUNK, AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        final AudioRecord kRec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, nSize);
        kRec.startRecording();
        m_bRecording = true;
        m_kRecThread = new Thread(() -> {
            byte[] b = new byte[CHUNK];
            try (OutputStream o = out) {
                for (int n = 0, nTotal = 0; m_bRecording && nTotal < MAX_BYTES; nTotal += n) {
                    n = Math.max(0, kRec.read(b, 0, CHUNK));
                    o.write(b, 0, n);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            kRec.stop();
            kRec.release();
        }, "GVoice record");
        m_kRecThread.start();
        return 0;
    }

    /** Ends the recording and waits until its file is written. */
    public int StopRecording() {
        if (!m_bRecording) {
            return ERR_STATE;
        }
        m_bRecording = false;
        try {
            m_kRecThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    /** Keeps the file's bytes on the server under a new id. */
    public int UploadRecordedFile(String _kPath, int _nTimeOut) {
        if (!ready(true)) {
            return ERR_STATE;
        }
        final String kID = UUID.randomUUID().toString();
        try {
            m_kServer.put(kID, Files.readAllBytes(Paths.get(_kPath)));
        } catch (IOException e) {
            return ERR_FILE;
        }
        m_kResults.add(() -> m_kNotify.OnUploadFile(UPLOAD_DONE, _kPath, kID));
        return 0;
    }

    /** Writes the bytes kept under the id to the path; an unknown id fails. */
    public int DownloadRecordedFile(String _kFileID, String _kPath, int _nTimeOut) {
        if (!ready(true)) {
            return ERR_STATE;
        }
        final byte[] b = m_kServer.get(_kFileID);
        m_kResults.add(() -> {
            boolean bDone = b != null;
            if (bDone) {
                try (OutputStream o = new FileOutputStream(_kPath)) {
                    o.write(b);
                } catch (IOException e) {
                    bDone = false;
                }
            }
            m_kNotify.OnDownloadFile(bDone ? DOWNLOAD_DONE : DOWNLOAD_ERR, _kPath, _kFileID);
        });
        return 0;
    }

    /** Plays the PCM file on a thread and reports when it ends or is stopped. */
    public int PlayRecordedFile(String _kPath) {
        if (!ready(true) || m_kTrack != null) {
            return ERR_STATE;
        }
        final byte[] b;
        try {
            b = Files.readAllBytes(Paths.get(_kPath));
        } catch (IOException e) {
            return ERR_FILE;
        }
        int nSize = Math.max(CHUNK, AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        final AudioTrack kTrack = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, nSize, AudioTrack.MODE_STREAM);
        m_kTrack = kTrack;
        kTrack.play();
        new Thread(() -> {
            for (int i = 0; i < b.length && m_kTrack == kTrack; i += CHUNK) {
                kTrack.write(b, i, Math.min(CHUNK, b.length - i));
            }
            kTrack.stop();
            kTrack.release();
            if (m_kTrack == kTrack) {
                m_kTrack = null;
            }
            m_kResults.add(() -> m_kNotify.OnPlayRecordedFile(PLAY_DONE, _kPath));
        }, "GVoice play").start();
        return 0;
    }

    public int StopPlayFile() {
        if (m_kTrack == null) {
            return ERR_STATE;
        }
        m_kTrack = null;
        return 0;
    }

    /** No recogniser is served: a known file gives an empty text. */
    public int SpeechToText(String _kFileID, int _nTimeOut, int _nLanguage) {
        if (!ready(true)) {
            return ERR_STATE;
        }
        final int nCode = m_kServer.containsKey(_kFileID) ? STT_SUCC : STT_ERR;
        m_kResults.add(() -> m_kNotify.OnSpeechToText(nCode, _kFileID, ""));
        return 0;
    }

    private int join(String _kRoom) {
        if (!ready(false) || !m_kRooms.add(_kRoom)) {
            return ERR_STATE;
        }
        // Member ids come from a process-wide counter starting at 1, not from a server.
        final int nMember = ++m_nMemberID;
        m_kResults.add(() -> m_kNotify.OnJoinRoom(JOINROOM_SUCC, _kRoom, nMember));
        return 0;
    }

    public int JoinTeamRoom(String _kRoom, int _nTimeOut) {
        return join(_kRoom);
    }

    public int JoinNationalRoom(String _kRoom, int _nRole, int _nTimeOut) {
        return join(_kRoom);
    }

    public int QuitRoom(String _kRoom, int _nTimeOut) {
        if (!m_kRooms.remove(_kRoom)) {
            return ERR_STATE;
        }
        m_kResults.add(() -> m_kNotify.OnQuitRoom(QUITROOM_SUCC, _kRoom));
        return 0;
    }

    /** Mic, speaker and member commands need a room. */
    private int inRoom() {
        return m_kRooms.isEmpty() ? ERR_STATE : 0;
    }

    /**
     * Ignores the member and the flag and only checks that a room was joined; the SDK mutes or
     * unmutes that member.
     */
    public int ForbidMemberVoice(int _nMember, boolean _bEnable) {
        return inRoom();
    }

    /**
     * Opens no microphone or speaker: this call and the three below only check that a room was
     * joined.
     */
    public int OpenMic() {
        return inRoom();
    }

    public int CloseMic() {
        return inRoom();
    }

    public int OpenSpeaker() {
        return inRoom();
    }

    public int CloseSpeaker() {
        return inRoom();
    }
}

package wishverify;

import android.os.SystemClock;

/**
 * The state of the answer being recorded, shared by the presenter and VoiceRecordManager.
 */
public class RecordState {
    /** When lip movement was first seen in this answer; -1 for none. */
    public long startTime = -1L;
    public int faceId = -1;
    public boolean resetOnTimeout;
    public boolean active;
    public boolean ended;
    public boolean voiceDone;
    /** The recorder is ready for the next item. */
    public boolean faceReady;
    /** A screen-evidence recording was stopped and its answer is still to come. */
    public boolean evidencePending;
    public boolean captureGranted;

    public void markLipMovement() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void onRecordStart() {
        faceReady = false;
        evidencePending = false;
    }

    public void onRecordStop() {
        active = false;
        ended = true;
    }

    public boolean canRecordScreen() {
        return captureGranted;
    }

    /**
     * Forgets the answer under way; the recorder's readiness, the face and resetOnTimeout stay.
     */
    public void reset() {
        startTime = -1L;
        active = false;
        ended = false;
        voiceDone = false;
    }
}

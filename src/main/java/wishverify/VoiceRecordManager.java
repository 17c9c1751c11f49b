/*
 * Tracks which recorder handles the current answer. That is the voice SDK's VoiceFacade, or the
 * EvidenceService binder once the screen-capture grant has been passed and the service is bound.
 * Answers from the screen recording task reach the caller through the wrapping voiceCallBack,
 * which then clears waitingResponse and marks the face ready. With screenEvidence set, faceReady
 * stays false until the service connects or a response arrives. The binder path exists only after
 * onCaptureResult has run.
 */
package wishverify;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alipay.voice.api.IVoiceCallBack;
import com.alipay.voice.api.VoiceFacade;
import com.alipay.voice.api.VoiceResponse;
import com.alipay.wish.evidence.EvidenceService;

import control.WishControlCallback;

/**
 * Holds the recorder of the answers: the voice SDK, or EvidenceService when the screen is recorded
 * too. Its answers reach the presenter through voiceCallBack.
 */
public class VoiceRecordManager {
    public final Context context;
    public final RecordState recordState;
    public final boolean screenEvidence;
    public final IVoiceCallBack voiceCallBack;
    public WishControlCallback wishControlCallback;
    public VoiceFacade voiceFacade;
    public EvidenceBinder evidenceBinder;
    public ServiceConnection serviceConnection;
    /** A stopped recording's answer, not to be counted, may still come. */
    public boolean waitingResponse;

    public VoiceRecordManager(Context context, final RecordState recordState, final IVoiceCallBack callBack, boolean screenEvidence) {
        this.context = context;
        this.recordState = recordState;
        this.screenEvidence = screenEvidence;
        // Without screen evidence the face counts as ready at once; with it, readiness waits for
        // the service connection.
        recordState.faceReady = !screenEvidence;
        voiceCallBack = new IVoiceCallBack() {
            @Override
            public void onVoiceResponse(VoiceResponse response) {
                // The caller runs before the flags change, so during its callback waitingResponse
                // still tells whether this answer belongs to a stopped recording.
                callBack.onVoiceResponse(response);
                waitingResponse = false;
                recordState.faceReady = true;
            }
        };
    }

    /**
     * Ends the running recording; its answer is not counted.
     */
    public void stop() {
        // Nothing happens when no recording is active, so waitingResponse is never set for an
        // answer that will not come.
        if (!recordState.active) {
            return;
        }
        waitingResponse = true;
        // When both are set, the binder takes precedence over voiceFacade.
        if (evidenceBinder != null) {
            ((EvidenceService.RecordBinder) evidenceBinder).stopRecording();
        } else if (voiceFacade != null) {
            voiceFacade.stopRecord();
        }
    }

    /**
     * Binds EvidenceService and hands it the screen-capture grant.
     */
    public void onCaptureResult(final int resultCode, final Intent data, String videoPath, String voicePath) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                EvidenceService.RecordBinder binder = (EvidenceService.RecordBinder) service;
                // The capture result and this manager reach the service before the binder is
                // stored, so stop() only sees a binder that has already been granted.
                binder.service.grant(resultCode, data, VoiceRecordManager.this);
                evidenceBinder = binder;
                recordState.captureGranted = true;
                recordState.faceReady = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the binder is cleared; captureGranted and faceReady keep their values.
                evidenceBinder = null;
            }
        };
        // BIND_AUTO_CREATE creates the service if needed. The binder arrives later, in
        // onServiceConnected.
        context.bindService(new Intent(context, EvidenceService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }
}

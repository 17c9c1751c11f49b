/*
 * Keeps the accepted voice responses in order, with duration held equal to the sum of their
 * durations. It also keeps flags for the upload request, the verify result and the evidence
 * result, and for whether verification may begin. canGotoVerify starts true and the other flags
 * start false.
 */
package wishverify;

import com.alipay.voice.api.VoiceResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The answers kept so far, their length in ms, and how far the verification has come.
 */
public class VerifyState {
    public final List<VoiceResponse> responses = new ArrayList<>();
    /**
     * This is the sum of the durations of the listed responses, in ms. addResponse and
     * rollbackResponse keep it in step with the list.
     */
    public long duration;
    public boolean uploadRequested;
    public boolean verifySucceeded;
    public boolean evidenceSucceeded;
    public boolean canGotoVerify = true;

    public void addResponse(VoiceResponse response) {
        responses.add(response);
        duration += response.duration;
    }

    /**
     * Drops the last answer kept.
     */
    public void rollbackResponse() {
        // Subtracts the removed response's own duration. For example, adding 1500 and 2000 and
        // then rolling back leaves 1500. It needs at least one response, because on an empty list
        // remove(-1) throws IndexOutOfBoundsException.
        duration -= responses.remove(responses.size() - 1).duration;
    }

    public boolean isUploadRequested() {
        return uploadRequested;
    }

    public void setUploadRequested(boolean uploadRequested) {
        this.uploadRequested = uploadRequested;
    }

    public boolean isVerifySucceeded() {
        return verifySucceeded;
    }

    public void setVerifySucceeded(boolean verifySucceeded) {
        this.verifySucceeded = verifySucceeded;
    }

    public boolean isEvidenceSucceeded() {
        return evidenceSucceeded;
    }

    public void setEvidenceSucceeded(boolean evidenceSucceeded) {
        this.evidenceSucceeded = evidenceSucceeded;
    }

    public boolean isCanGotoVerify() {
        return canGotoVerify;
    }

    public void setCanGotoVerify(boolean canGotoVerify) {
        this.canGotoVerify = canGotoVerify;
    }
}

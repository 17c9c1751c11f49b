package com.alipay.voice.api;

/**
 * Replacement for the outside voice SDK: receives the answer of a recording.
 */
public interface IVoiceCallBack {
    void onVoiceResponse(VoiceResponse response);
}

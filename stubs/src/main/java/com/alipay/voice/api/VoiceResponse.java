package com.alipay.voice.api;

/**
 * Replacement for the outside voice SDK: a recording's answer. reason is "Z7000" when the voice
 * was loud enough, else "Z7008"; voiceContent is the WAV's path and duration its length in ms.
 */
public class VoiceResponse {
    public String reason;
    public String msg;
    public String voiceContent;
    public long duration;
}

package com.alipay.wish.api;

import com.alipay.voice.api.VoiceResponse;

/**
 * A voice answer recorded with screen evidence; evidenceContent is the video's path.
 */
public class WishResponse extends VoiceResponse {
    public String evidenceContent;
}

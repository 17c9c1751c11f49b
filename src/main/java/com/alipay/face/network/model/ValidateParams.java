/*
 * Holds two lists of uploaded file ids and serialises them as the JSON body that
 * WishVerifyActivity POSTs for validation.
 */
package com.alipay.face.network.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The validation request: the object storage ids of the files recorded.
 */
public class ValidateParams {
    public List<String> voiceAudioFileIds;
    public List<String> screenVideoFileIds;

    /**
     * Both setters return this so the two calls can chain.
     */
    public ValidateParams setVoiceAudioFileIds(List<String> ids) {
        voiceAudioFileIds = ids;
        return this;
    }

    public ValidateParams setScreenVideoFileIds(List<String> ids) {
        screenVideoFileIds = ids;
        return this;
    }

    /**
     * Each list goes in as a JSON array under a key equal to its field name, e.g.
     * {"voiceAudioFileIds":["a"],"screenVideoFileIds":["b"]}.
     */
    public String toJson() throws JSONException {
        return new JSONObject().put("voiceAudioFileIds", new JSONArray(voiceAudioFileIds))
                .put("screenVideoFileIds", new JSONArray(screenVideoFileIds)).toString();
    }
}

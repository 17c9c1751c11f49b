package control;

import com.alipay.face.config.OSSConfig;
import com.alipay.face.config.VoiceConfig;
import com.alipay.face.config.WishConfig;

import java.util.Map;

/**
 * What the host gives the wish presenter: its configs, and the end of the recording.
 */
public interface WishControlCallback {
    WishConfig getWishConfig();

    VoiceConfig getVoiceConfig();

    OSSConfig getOssConfig();

    Map<String, String> getRecordParams();

    void setRecording(boolean recording);

    void notifyRecordFinished();
}

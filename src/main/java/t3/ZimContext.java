package t3;

import com.alipay.face.api.ZIMUICustomListener;
import com.alipay.face.config.OSSConfig;
import com.alipay.face.config.VoiceConfig;
import com.alipay.face.config.WishConfig;

/**
 * The settings of one verification, set by the caller before it starts WishVerifyActivity.
 */
public class ZimContext {
    public static ZimContext current = new ZimContext();

    public ZIMUICustomListener customListener;
    public WishConfig wishConfig;
    public VoiceConfig voiceConfig;
    public OSSConfig ossConfig;
    public String validateUrl;
}

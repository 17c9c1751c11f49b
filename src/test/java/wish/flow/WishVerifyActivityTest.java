package wish.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alipay.face.config.OSSConfig;
import com.alipay.face.config.VoiceConfig;
import com.alipay.face.config.WishConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import reason.ReasonCodes;
import res.R;
import standin.StandInServer;
import t3.ZimContext;
import zim.ui.fragment.BaseFragment;

@RunWith(RobolectricTestRunner.class)
public class WishVerifyActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        new File(folder.getRoot(), "bucket").mkdir();
        server = StandInServer.start(0, folder.getRoot());
        speak(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
        ShadowAudioRecord.clearSource();
    }

    static WishConfig.WishContent wish(String type, String title, int... times) {
        WishConfig.WishContent content = new WishConfig.WishContent();
        content.recognizeType = type;
        content.recognizeTypeName = title;
        content.content = new ArrayList<>();
        for (int i = 0; i < times.length; i++) {
            WishConfig.WishItem item = new WishConfig.WishItem();
            item.question = title + " question " + i;
            item.answerTitle = title + " answer " + i;
            item.time = times[i];
            content.content.add(item);
        }
        return content;
    }

    /**
     * A fresh ZimContext pointing at the stand-in server; answers must last minTime seconds.
     */
    void configure(boolean screenEvidence, int minTime, WishConfig.WishContent... wishes) {
        ZimContext.current = new ZimContext();
        WishConfig wishConfig = new WishConfig();
        wishConfig.wishContent = Arrays.asList(wishes);
        wishConfig.controlConfig = new WishConfig.ControlConfig();
        wishConfig.controlConfig.screenEvidence = screenEvidence;
        VoiceConfig voiceConfig = new VoiceConfig();
        voiceConfig.coll = new VoiceConfig.Coll();
        voiceConfig.coll.minTime = minTime;
        voiceConfig.coll.maxTime = 60;
        voiceConfig.coll.channelNum = 1;
        voiceConfig.coll.sampleFreq = 16000;
        voiceConfig.coll.sampleBit = 16;
        voiceConfig.coll.minDb = 40;
        OSSConfig ossConfig = new OSSConfig();
        ossConfig.OssEndPoint = "http://localhost:" + server.getAddress().getPort();
        ossConfig.AccessKeyId = "id";
        ossConfig.AccessKeySecret = "secret";
        ossConfig.SecurityToken = "token";
        ossConfig.BucketName = "bucket";
        ossConfig.FileNamePrefix = "t";
        ZimContext.current.wishConfig = wishConfig;
        ZimContext.current.voiceConfig = voiceConfig;
        ZimContext.current.ossConfig = ossConfig;
        ZimContext.current.validateUrl = ossConfig.OssEndPoint + "/validate";
    }

    static WishVerifyActivity start() {
        WishVerifyActivity activity = Robolectric.buildActivity(WishVerifyActivity.class).setup().get();
        idle(0);
        return activity;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Feeds the microphone a tone of amplitude 10000 (80 dB), or silence.
     */
    static void speak(boolean loud) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2) {
                    data[offset + i] = (byte) (loud ? (i % 4 == 0 ? 0x10 : 0xF0) : 0);
                    data[offset + i + 1] = (byte) (loud ? (i % 4 == 0 ? 0x27 : 0xD8) : 0);
                }
                return size;
            }
        });
    }

    /**
     * Waits for the face to enable the button, then answers for 1.5 s.
     */
    static void answer(WishVerifyActivity activity) {
        idle(600);
        activity.page.recordButton.performClick();
        idle(1500);
        activity.page.recordButton.performClick();
        idle(100);
    }

    static String dialogMessage(WishVerifyActivity activity) {
        assertTrue(activity.page.hasShowMessageBox());
        return activity.page.getAlertOverlay().messageView.getText().toString();
    }

    static String awaitResult(WishVerifyActivity activity) throws InterruptedException {
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            idle(10);
        }
        Intent result = shadowOf(activity).getResultIntent();
        return result == null ? null : result.getStringExtra(BaseFragment.EXTRA_REASON);
    }

    @Test
    public void showsTheFirstWishAndMapsEachMode() {
        configure(false, 0, wish("readMode", "Read", 5, 5), wish("qaMode", "QA", 5),
                wish("registerMode", "Register", 5), wish("codeMode", "Code", 5));
        WishVerifyActivity activity = start();
        assertEquals("Read", activity.page.wishTitleView.getText().toString());
        assertEquals("Read question 0", activity.page.questionView.getText().toString());
        assertEquals("Read answer 0", activity.page.answerTitleView.getText().toString());
        StringBuilder modes = new StringBuilder();
        for (com.alipay.wish.api.IZimWishFragment.Wish wish : activity.presenter.wishContent.getWishes()) {
            modes.append(wish.getWishMode().getType()).append(' ');
        }
        assertEquals("readMode qaMode registerMode codeMode ", modes.toString());
    }
}

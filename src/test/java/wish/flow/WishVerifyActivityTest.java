/*
 * Robolectric tests that drive WishVerifyActivity end to end. Each test builds a fresh ZimContext
 * whose upload endpoint and validate URL point at a local HTTP server rooted in a temporary
 * folder. The microphone is fed through ShadowAudioRecord, and the main looper's clock is advanced
 * by fixed amounts. The tests cover how wishes and items are shown and advanced, the dialog each
 * failed answer raises, and how uploads and the server's status become the activity's result
 * reason. They also cover screen-capture refusal and grant with evidence upload, and the camera
 * page's layout and custom dialog texts.
 */
package wish.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.alipay.face.api.IZimFragmentCallBack;
import com.alipay.face.api.ZIMUICustomListener;
import com.alipay.face.config.OSSConfig;
import com.alipay.face.config.VoiceConfig;
import com.alipay.face.config.WishConfig;
import com.alipay.face.ui.overlay.CommAlertOverlay;
import com.alipay.face.ui.widget.CircleHoleView;
import com.alipay.wish.evidence.EvidenceService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import g4.ZimResourceIds;
import reason.ReasonCodes;
import res.R;
import standin.StandInServer;
import t3.ZimContext;
import wishverify.RecordPaths;
import y3.ZimUiConfig;
import zim.ui.fragment.ZimWishFragment;
import zim.ui.fragment.BaseFragment;

@RunWith(RobolectricTestRunner.class)
public class WishVerifyActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The bucket directory must exist for uploads under the BucketName "bucket". A test that
        // uses "missing" expects Z1003 instead.
        new File(folder.getRoot(), "bucket").mkdir();
        // Port 0 lets the system pick a free port, which configure reads back through
        // server.getAddress().
        server = StandInServer.start(0, folder.getRoot());
        // The microphone is loud by default, so answers pass the volume check unless a test calls
        // speak(false).
        speak(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clears the audio source provider so the next test starts without one.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Builds one wish of the given type with one item per time value. For example,
     * wish("readMode", "Read", 5, 5) gives two items whose questions are "Read question 0" and
     * "Read question 1".
     */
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
        // This is the shortest accepted answer. The rest of the collection format is mono, 16 kHz,
        // 16-bit, with a 40 dB floor and a 60 s maximum.
        voiceConfig.coll.minTime = minTime;
        voiceConfig.coll.maxTime = 60;
        voiceConfig.coll.channelNum = 1;
        voiceConfig.coll.sampleFreq = 16000;
        voiceConfig.coll.sampleBit = 16;
        voiceConfig.coll.minDb = 40;
        OSSConfig ossConfig = new OSSConfig();
        // Both the upload endpoint and the validate URL point at the local server, so uploaded
        // files land under the temporary folder.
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
        // setup runs create, start and resume. idle(0) then runs every task already due on the
        // main looper.
        WishVerifyActivity activity = Robolectric.buildActivity(WishVerifyActivity.class).setup().get();
        idle(0);
        return activity;
    }

    static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs each task due by then, so delays in
        // the activity pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Feeds the microphone a tone of amplitude 10000 (80 dB), or silence.
     */
    static void speak(boolean loud) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes 16-bit samples two bytes at a time. i % 4 picks one byte pair for even
                // samples and the other for odd ones, and i + 1 < size leaves a trailing odd byte
                // untouched. Returning size reports every requested byte as read.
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
        // 600 ms covers the delay before the button is enabled; recordsTwoWishesOfOneItemEach
        // shows it still disabled at 400 ms and enabled at 600 ms.
        idle(600);
        activity.page.recordButton.performClick();
        // 1.5 s of speech, then 100 ms more so the stop is handled before the caller checks
        // anything.
        idle(1500);
        activity.page.recordButton.performClick();
        idle(100);
    }

    static String dialogMessage(WishVerifyActivity activity) {
        // Fails at once if no dialog is showing, rather than reading a stale message.
        assertTrue(activity.page.hasShowMessageBox());
        return activity.page.getAlertOverlay().messageView.getText().toString();
    }

    static String awaitResult(WishVerifyActivity activity) throws InterruptedException {
        // Allows at most 200 rounds of 20 ms of real sleep and 10 ms of looper time, about 4 s of
        // wall time. The real sleeps give work outside the main looper time to finish, and idle
        // runs whatever it posts back.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            idle(10);
        }
        Intent result = shadowOf(activity).getResultIntent();
        // Returns null when the activity set no result; otherwise returns the reason extra that
        // BaseFragment.close puts.
        return result == null ? null : result.getStringExtra(BaseFragment.EXTRA_REASON);
    }

    @Test
    public void showsTheFirstWishAndMapsEachMode() throws Exception {
        configure(false, 0, wish("readMode", "Read", 5, 5), wish("qaMode", "QA", 5),
                wish("registerMode", "Register", 5), wish("codeMode", "Code", 5));
        WishVerifyActivity activity = start();
        // At start, only the first wish and its first item are shown, and the four recognize types
        // keep their order as wish modes.
        assertEquals("Read", activity.page.wishTitleView.getText().toString());
        assertEquals("Read question 0", activity.page.questionView.getText().toString());
        assertEquals("Read answer 0", activity.page.answerTitleView.getText().toString());
        StringBuilder modes = new StringBuilder();
        for (com.alipay.wish.api.IZimWishFragment.Wish wish : activity.presenter.wishContent.getWishes()) {
            modes.append(wish.getWishMode().getType()).append(' ');
        }
        assertEquals("readMode qaMode registerMode codeMode ", modes.toString());

        // With an empty wish list, the activity ends with Z7001.
        configure(false, 0);
        activity = start();
        assertEquals("Z7001", awaitResult(activity));
        activity.onDestroy();
    }

    @Test
    public void recordsTwoWishesOfOneItemEach() {
        configure(false, 0, wish("readMode", "Read", 5), wish("qaMode", "QA", 5));
        WishVerifyActivity activity = start();
        // The record button stays disabled at 400 ms after start and is enabled by 600 ms.
        idle(400);
        assertFalse(activity.page.recordButton.isEnabled());
        idle(200);
        assertTrue(activity.page.recordButton.isEnabled());
        activity.page.recordButton.performClick();
        idle(1000);
        // One second into the answer, the progress bar shows 1.
        assertEquals(1, activity.page.getProgressBar().progress);
        activity.page.recordButton.performClick();
        idle(100);
        // Stopping the only item of the first wish moves straight to the second wish's question.
        assertEquals("QA question 0", activity.page.questionView.getText().toString());
        speak(false);
        answer(activity);
        // A silent answer is rejected with Z7008 and is not kept. The loud retry is accepted,
        // which brings the count to two and requests the upload.
        assertEquals(activity.getString(R.string.MSG_Z7008), dialogMessage(activity));
        speak(true);
        answer(activity);
        assertEquals(2, activity.presenter.verifyState.responses.size());
        assertTrue(activity.presenter.verifyState.isUploadRequested());
    }

    @Test
    public void uploadsTheAnswersAndReturnsTheServersStatus() throws Exception {
        configure(false, 0, wish("readMode", "Read", 5, 5));
        WishVerifyActivity activity = start();
        answer(activity);
        answer(activity);
        assertEquals(ReasonCodes.Codes.VERIFY, awaitResult(activity));
        // Each item's voice is uploaded as t_wish_voice_<index>.wav under the bucket. A length
        // over 44 bytes means the file holds more than a WAV header.
        assertTrue(new File(folder.getRoot(), "bucket/t_wish_voice_0.wav").length() > 44);
        assertTrue(new File(folder.getRoot(), "bucket/t_wish_voice_1.wav").length() > 44);

        configure(false, 0, wish("readMode", "Read", 5));
        // A bucket name with no directory behind it makes the upload fail, and the activity
        // returns Z1003.
        ZimContext.current.ossConfig.BucketName = "missing";
        activity = start();
        answer(activity);
        assertEquals("Z1003", awaitResult(activity));
    }

    @Test
    public void eachFailedAnswerShowsItsDialog() {
        // minTime is 10 s while each item lasts 3 s. The dialogs are then produced in turn:
        // silence gives Z7008 and no lip movement gives Z7009.
        configure(false, 10, wish("readMode", "Read", 3), wish("qaMode", "QA", 3));
        WishVerifyActivity activity = start();
        speak(false);
        answer(activity);
        assertEquals(activity.getString(R.string.MSG_Z7008), dialogMessage(activity));
        speak(true);
        activity.faceEngine.lipMovement = false;
        answer(activity);
        assertEquals(activity.getString(R.string.MSG_Z7009), dialogMessage(activity));
        activity.faceEngine.lipMovement = true;
        activity.page.recordButton.performClick();
        // Leaving the answer running for 3.1 s shows the Z7013 message formatted with 3.
        idle(3100);
        assertEquals(activity.getString(R.string.MSG_Z7013_FORMAT, 3), dialogMessage(activity));
        activity.page.recordButton.performClick();
        idle(500);
        // Changing faceId while an answer runs shows the Z7012 dialog within 300 ms.
        activity.faceEngine.faceId = 2;
        idle(300);
        assertEquals(activity.getString(R.string.MSG_Z7012), dialogMessage(activity));
        answer(activity);
        answer(activity);
        // After two more answers, the Z7006 dialog shows. The QA question stays in place and only
        // one response is kept.
        assertEquals(activity.getString(R.string.MSG_Z7006), dialogMessage(activity));
        assertEquals("QA question 0", activity.page.questionView.getText().toString());
        assertEquals(1, activity.presenter.verifyState.responses.size());
    }

    @Test
    public void closeDialogStaysOnOkAndClosesOnCancel() throws Exception {
        configure(false, 0, wish("readMode", "Read", 5));
        WishVerifyActivity activity = start();
        activity.page.getCloseButton().performClick();
        assertEquals(activity.getString(R.string.CLOSE_MESSAGE), dialogMessage(activity));
        // Confirming the close dialog keeps the page open; cancelling it finishes the activity
        // with the CLOSE code.
        activity.page.getAlertOverlay().confirmButton.performClick();
        idle(100);
        assertFalse(activity.page.hasShowMessageBox() || activity.isFinishing());
        activity.page.getCloseButton().performClick();
        activity.page.getAlertOverlay().cancelButton.performClick();
        assertEquals(ReasonCodes.Codes.CLOSE, awaitResult(activity));
    }

    @Test
    public void frameMismatchClosesAndFaceStatesGiveTheirTips() throws Exception {
        configure(false, 0, wish("readMode", "Read", 5));
        WishVerifyActivity activity = start();
        // The presenter gives FACE_TIP for states 0 and 17, while face engine status 3 shows
        // FACE_ADJUST in the tips view.
        assertEquals(activity.getString(R.string.FACE_TIP), activity.presenter.getErrorText(0));
        assertEquals(activity.getString(R.string.FACE_TIP), activity.presenter.getErrorText(17));
        activity.faceEngine.status = 3;
        idle(200);
        assertEquals(activity.getString(R.string.FACE_ADJUST), activity.page.getTipsView().getText().toString());
        // Matching codes leave the page open; differing codes end it with FRAME_MISMATCH.
        activity.presenter.onFrameMismatch(1, 1);
        idle(100);
        assertFalse(activity.isFinishing());
        activity.presenter.onFrameMismatch(1, 2);
        assertEquals(ReasonCodes.Codes.FRAME_MISMATCH, awaitResult(activity));
    }

    @Test
    public void refusedScreenCaptureShowsZ1031() {
        configure(true, 0, wish("readMode", "Read", 5));
        WishVerifyActivity activity = start();
        // With screenEvidence set, the activity requests screen capture as soon as it starts; a
        // cancelled result shows the Z1031 dialog.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.MSG_Z1031), dialogMessage(activity));
    }

    @Test
    public void grantedScreenCaptureRecordsAndUploadsTheEvidence() throws Exception {
        configure(true, 0, wish("readMode", "Read", 5));
        WishVerifyActivity activity = start();
        EvidenceService service = Robolectric.buildService(EvidenceService.class).create().get();
        // The service is created directly and registered for bindService, so the bind made from
        // onCaptureResult receives this service's binder.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, EvidenceService.class), service.onBind(null));
        Bundle grant = new Bundle();
        // The OK result carries a Binder under the media projection extra key.
        grant.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtras(grant));
        idle(600);
        activity.page.recordButton.performClick();
        // Runs the service's own looper so that the recording task queued on it executes.
        shadowOf(service.handler.getLooper()).idle();
        // MediaRecorder writes no file here: the test provides the video.
        Files.write(new File(RecordPaths.buildPath(activity.presenter.cacheDir, 0, 0, "mp4")).toPath(), new byte[]{1, 2, 3});
        idle(1500);
        activity.page.recordButton.performClick();
        shadowOf(service.handler.getLooper()).idle();
        idle(100);
        assertEquals(ReasonCodes.Codes.VERIFY, awaitResult(activity));
        // The validate params list the uploaded video's path inside the bucket.
        assertEquals(Arrays.asList("/bucket/t_wish_video_0.mp4"), activity.presenter.buildValidateParams().screenVideoFileIds);
        // The evidence upload finishes outside the main looper, so this loop waits up to 2 s for
        // its flag before the 3-byte file is checked.
        for (int i = 0; i < 100 && !activity.presenter.verifyState.isEvidenceSucceeded(); i++) {
            Thread.sleep(20);
        }
        assertEquals(3, new File(folder.getRoot(), "bucket/t_wish_video_0.mp4").length());
        activity.onDestroy();
        // Joining the service thread after destroy lets its teardown finish before the projection
        // and the binder are checked as cleared.
        service.thread.join(2000);
        assertTrue(service.projection == null && activity.presenter.recordManager.evidenceBinder == null);
    }

    @Test
    public void cameraPageFollowsTheConfigAndTheCustomListener() {
        configure(false, 0, wish("readMode", "Read", 5));
        // ZimUiConfig's fields are static. titleText is cleared right after the page is built, so
        // later tests do not inherit it.
        ZimUiConfig.titleText = "Wish check";
        ZimUiConfig.progressColor = "#FF0000";
        ZimContext.current.customListener = new ZIMUICustomListener() {
            public boolean onIsPageScanCloseImageLeft() {
                return false;
            }

            public int onPageScanCloseImage() {
                return 0;
            }

            public String onAlertTitle(String title) {
                return "T:" + title;
            }

            public String onAlertMessage(String message) {
                return "";
            }

            public String onAlertCancelButton(String text) {
                return "C:" + text;
            }

            public String onAlertOKButton(String text) {
                return "O:" + text;
            }
        };
        // xhdpi fixes the density, so dimension resources resolve to known pixel sizes.
        RuntimeEnvironment.setQualifiers("xhdpi");
        ZimWishFragment page = start().page;
        ZimUiConfig.titleText = null;
        assertEquals("Wish check", page.getTitleView().getText().toString());
        assertEquals(page.getResources().getDimension(R.dimen.title_text_size), page.getTitleView().getTextSize(), 0.01f);
        // onIsPageScanCloseImageLeft returning false puts the close button on the right.
        assertEquals(Gravity.RIGHT, ((FrameLayout.LayoutParams) page.getCloseButton().getLayoutParams()).gravity);

        View root = page.findView(ZimResourceIds.ViewIds.rootLayout);
        View preview = page.findView(ZimResourceIds.ViewIds.previewLayout);
        CircleHoleView hole = page.findView(ZimResourceIds.ViewIds.circleHole);
        // The width is capped at height / 1.8. For example, a 720x1280 root gives min(720, 711.1)
        // = 711.1, and the preview and hole widths are 66% of that, 469.
        float rootWidth = Math.min(root.getWidth(), root.getHeight() / 1.8f);
        assertEquals((int) (rootWidth * 0.66f), preview.getLayoutParams().width);
        assertEquals(preview.getLayoutParams().width, hole.holeWidth);
        RuntimeEnvironment.setQualifiers("+land");
        page.onCameraSizeChanged(640, 480);
        // In landscape, the preview height is 66% of the root height minus the close button
        // height, and the width keeps the 640:480 camera ratio. For example, a height of 300 gives
        // a width of 400.
        int height = (int) ((root.getHeight() - page.getResources().getDimension(R.dimen.close_button_height)) * 0.66f);
        assertEquals(height, preview.getLayoutParams().height);
        assertEquals((int) (height / 480.0 * 640), preview.getLayoutParams().width);
        assertEquals(height, hole.holeHeight);

        page.onVerifyBegin();
        // During verification the loading layout shows and the close button is disabled until
        // onVerifyEnd.
        assertEquals(View.VISIBLE, page.findView(ZimResourceIds.ViewIds.loadingLayout).getVisibility());
        assertFalse(page.getCloseButton().isEnabled());
        page.onVerifyEnd();
        assertTrue(page.getCloseButton().isEnabled());

        page.onTimeChanged(3, 10);
        // onTimeChanged(3, 10) shows the remaining time: progress 7 out of a max of 10.
        assertEquals(7, page.getProgressBar().progress);
        assertEquals(10, page.getProgressBar().max);

        boolean[] called = new boolean[2];
        IZimFragmentCallBack.MessageBoxCallBack box = new IZimFragmentCallBack.MessageBoxCallBack() {
            public void onCancel() {
                called[0] = true;
            }

            public void onOK() {
                called[1] = true;
            }
        };
        page.onMessageBoxShow("Title", "Body", "Yes", "No", box);
        CommAlertOverlay overlay = page.getAlertOverlay();
        // Title and button texts pass through the listener's alert hooks. Because onAlertMessage
        // returns an empty string, the message still reads "Body".
        assertEquals("T:Title Body C:No O:Yes", overlay.titleView.getText() + " " + overlay.messageView.getText()
                + " " + overlay.cancelButton.getText() + " " + overlay.confirmButton.getText());
        overlay.confirmButton.performClick();
        assertTrue(called[1] && !page.hasShowMessageBox());
        page.onMessageBoxShow("Title", "Body", "Yes", "No", box);
        overlay.cancelButton.performClick();
        assertTrue(called[0]);
        // A null negative text hides the cancel button.
        page.onMessageBoxShow("Title", "Body", "Yes", null, box);
        assertEquals(View.GONE, overlay.cancelButton.getVisibility());

        // The close button opens the close confirmation in the same overlay.
        page.getCloseButton().performClick();
        assertEquals(page.getString(R.string.CLOSE_MESSAGE), overlay.messageView.getText().toString());
    }
}

/*
 * Runs a multi-step spoken verification flow on top of a face-capture fragment: configured wish
 * content becomes a list of wishes, each with items, and wishIndex and itemIndex walk through them
 * as recordings end and voice responses come back. Face status callbacks gate recording. A face in
 * an accepted state enables the control after 500 ms, while losing the face or a change of face ID
 * posts finishRecordRunnable, which stops the recorder and restarts the whole wish.
 * startRecordWish and endRecordWish start and stop either screen recording through an evidence
 * service or a voice recorder, with a per-item countdown, and onVoiceResponse stores successful
 * responses and advances. After the last item, finishWishRecording checks the total duration and
 * notifies the control callback; generateOssContent waits on recordLock, queues voice files and
 * builds file IDs, and uploadEvidence uploads screen videos once recording completes.
 */
package wish.flow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.face.api.IZimFragment;
import com.alipay.face.api.IZimFragmentCallBack;
import com.alipay.face.config.OSSConfig;
import com.alipay.face.config.VoiceConfig;
import com.alipay.face.config.WishConfig;
import com.alipay.face.log.RecordLevel;
import com.alipay.face.log.RecordService;
import com.alipay.face.network.model.ValidateParams;
import com.alipay.voice.api.IVoiceCallBack;
import com.alipay.voice.api.VoiceFacade;
import com.alipay.voice.api.VoiceResponse;
import com.alipay.wish.api.IZimWishFragment;
import com.alipay.wish.api.WishResponse;
import com.alipay.wish.evidence.EvidenceService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.CacheUtils;
import util.CountdownTimer;
import util.IoUtils;
import control.WishControlCallback;
import res.R;
import reason.ReasonCodes;
import oss.OssUploader;

import wishverify.EvidenceBinder;
import wishverify.RecordPaths;
import wishverify.RecordState;
import wishverify.ScreenRecordTask;
import wishverify.VerifyState;
import wishverify.VoiceRecordManager;

import zim.ui.fragment.BaseFragment;
import zim.ui.fragment.WishCallBack;

public class WishVerifyFragment extends BaseFragment implements IVoiceCallBack, IZimWishFragment.IWishCallBack, WishCallBack {

    /**
     * Request code for the screen-capture permission activity; onActivityResult matches it to
     * route the grant or refusal.
     */
    public static final int REQUEST_SCREEN_CAPTURE = 1001;

    public IZimWishFragment wishFragment;
    public IZimWishFragment.WishContent wishContent;
    /**
     * Item list of currentWish; resetWish and onRecognizeProgress keep it in step with wishIndex.
     */
    public List<IZimWishFragment.Item> currentItems;
    public IZimWishFragment.Wish currentWish;
    public CountdownTimer countdownTimer;
    public WishControlCallback wishControlCallback;

    /**
     * Set when the screen-capture result arrives, so the resume that follows the system dialog
     * does not request capture again.
     */
    public boolean ignoreNextResume = false;
    public MediaProjectionManager mediaProjectionManager;
    /**
     * Receives recordState in its constructor and owns the evidence binder, voice facade and
     * service connection used by start, stop and destroy.
     */
    public VoiceRecordManager recordManager;

    public RecordState recordState = new RecordState();
    public VerifyState verifyState = new VerifyState();

    public String cacheDir = null;
    /**
     * True while an accepted face status is current; startRecordWish refuses to start when it is
     * false.
     */
    public boolean recording = false;
    /**
     * Monitor shared by generateOssContent, which waits on it, and onVoiceResponse, which notifies
     * it once verification may proceed.
     */
    public Object recordLock = new Object();
    public int wishIndex = 0;
    /**
     * Ranges from 0 to currentItems.size(); the value equal to the size marks the final wish as
     * fully recorded, and startRecordWish then has nothing left to start.
     */
    public int itemIndex = 0;
    /**
     * Paths of the form /bucket/file, filled by generateOssContent and sent by
     * buildValidateParams.
     */
    public final List<String> voiceFileIds = new ArrayList<>();
    /**
     * A non-empty list routes uploadEvidence and onVerifyStatus onto the screen-video upload path.
     */
    public final List<String> screenFileIds = new ArrayList<>();

    /**
     * Posted when the face is lost or changes. It stops the countdown and recorder, disables the
     * control and returns to the first item. The dialog only appears when resetOnTimeout was set,
     * that is, when progress past the first item or a recording under way was lost.
     */
    public Runnable finishRecordRunnable = new Runnable() {
        @Override
        public void run() {
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
            recordManager.stop();
            wishFragment.onWishStatusDisable();
            resetWish();
            if (recordState.resetOnTimeout) {
                showErrorDialog("Z7012");
            }
        }
    };

    /**
     * Runs 500 ms after a face appears; losing the face in that window removes it, so a face that
     * merely flickers never enables the control.
     */
    public Runnable enableRunnable = new Runnable() {
        @Override
        public void run() {
            wishFragment.onWishStatusEnable();
        }
    };

    /**
     * Posted after the evidence upload finishes or a verify status is held back; it reports the
     * VERIFY code only after finishWishRecording has requested upload.
     */
    public Runnable uploadRunnable = new Runnable() {
        @Override
        public void run() {
            if (verifyState.isUploadRequested()) {
                showError(ReasonCodes.Codes.VERIFY);
            }
        }
    };

    public WishVerifyFragment() {
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishBegin");
    }

    @Override
    public void onFaceStatus(int status, int faceCount, Bundle params) {
        super.onFaceStatus(status, faceCount, params);
        // Lip movement is only recorded before the current recording has a start time.
        if (params != null) {
            if (recordState.startTime <= 0 && params.getBoolean("lipMovement")) {
                recordState.markLipMovement();
            }
            // A missing key yields -1. Once an ID has been stored, any different ID is treated as
            // a new face and resets immediately, without the 200 ms grace used for a lost face.
            // For example, stored 3 and incoming 5 posts finishRecordRunnable at once and stores
            // 5.
            final int faceId = params.getInt("faceID", -1);
            if (recordState.faceId != -1) {
                if (recordState.faceId != faceId) {
                    wishControlCallback.setRecording(false);
                    recording = false;
                    recordState.resetOnTimeout = itemIndex > 0 || recordState.active;
                    handler.removeCallbacks(finishRecordRunnable);
                    handler.removeCallbacks(enableRunnable);
                    handler.post(finishRecordRunnable);
                    recordState.faceId = faceId;
                    return;
                }
            } else {
                // While the stored ID is still -1, the incoming ID is simply adopted.
                recordState.faceId = faceId;
            }
        }
        // Both runnables are removed before every post, so only the latest face transition is ever
        // pending.
        if (isFaceInState(status)) {
            if (!recording) {
                recording = true;
                handler.removeCallbacks(finishRecordRunnable);
                handler.removeCallbacks(enableRunnable);
                handler.postDelayed(enableRunnable, 500);
            }
        } else {
            if (recording) {
                wishControlCallback.setRecording(false);
                recordState.resetOnTimeout = itemIndex > 0 || recordState.active;
                recording = false;
                handler.removeCallbacks(finishRecordRunnable);
                handler.removeCallbacks(enableRunnable);
                // The 200 ms delay lets a brief dropout recover: if an accepted status returns
                // first, the branch above removes finishRecordRunnable before it runs.
                handler.postDelayed(finishRecordRunnable, 200);
            }
        }
    }

    /**
     * Advances only when both endRecordWish (ended) and onVoiceResponse (voiceDone) have happened,
     * whichever comes second, since both call it. Clearing voiceDone limits each item to one
     * advance. With wishes of 2 and 3 items, itemIndex goes 0→1→2, which triggers the switch to
     * wish 1 at item 0. After that wish's third item, wishIndex would become 2, so it steps back
     * to 1, sets itemIndex to 3 and finishes.
     */
    public final synchronized void onRecognizeProgress() {

        if (recordState.ended && recordState.voiceDone) {
            recordState.voiceDone = false;
            itemIndex++;
            if (itemIndex >= currentItems.size()) {
                // Single-wish content finishes directly when its items run out, leaving itemIndex
                // equal to the item count.
                if (wishContent.getWishes().size() > 1) {
                    itemIndex = 0;
                    wishIndex++;
                    if (wishIndex >= wishContent.getWishes().size()) {
                        wishIndex--;
                        itemIndex = currentItems.size();
                        finishWishRecording();
                        return;
                    }
                    // The previous wish's last item is reported complete before currentWish and
                    // currentItems switch to the next wish.
                    wishFragment.onWishItemCompleted(currentItems.size() - 1);
                    currentWish = wishContent.getWishes().get(wishIndex);
                    currentItems = currentWish.getContent();
                    wishFragment.onWishVerify(wishIndex);
                } else {
                    finishWishRecording();
                }
            } else {
                // Marks the item just recorded and highlights the next one.
                wishFragment.onWishItemCompleted(itemIndex - 1);
                wishFragment.onWishItemVerify(itemIndex);
            }
        }
    }

    /**
     * Converts WishConfig content into the fragment's wish model. recognizeType strings map to a
     * WishMode, and an empty or unknown type leaves the mode unset. Each item copies its answer
     * type, question, title and time. A missing control callback, null content or no wishes ends
     * with Z7001. Otherwise resetWish selects the first wish and item. When getWishConfig returns
     * null, nothing is built or reset.
     */
    @Override
    public void onViewAttach(IZimFragment fragment, Activity activity) {
        super.onViewAttach(fragment, activity);
        if (wishControlCallback == null) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishLifeCycle", "type", "wishControlCallback null");
            showError("Z7001");
            return;
        } else {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishLifeCycle", "type", "onViewAttach");
        }
        if (wishControlCallback.getWishConfig() != null) {
            List<WishConfig.WishContent> contents = wishControlCallback.getWishConfig().wishContent;
            IZimWishFragment.WishContent wishContent = null;
            if (contents != null) {
                wishContent = new IZimWishFragment.WishContent();
                final List<IZimWishFragment.Wish> wishes = new ArrayList<>();
                wishContent.setWishes(wishes);
                for (WishConfig.WishContent content : contents) {
                    IZimWishFragment.Wish wish = new IZimWishFragment.Wish();
                    wish.setWishTitle(content.recognizeTypeName);
                    if (!TextUtils.isEmpty(content.recognizeType)) {
                        switch (content.recognizeType) {
                            case "readMode":
                                wish.setWishMode(IZimWishFragment.WishMode.FOLLOW_READ_MODE);
                                break;
                            case "qaMode":
                                wish.setWishMode(IZimWishFragment.WishMode.QA_MODE);
                                break;
                            case "registerMode":
                                wish.setWishMode(IZimWishFragment.WishMode.REGISTER_MODE);
                                break;
                            case "codeMode":
                                wish.setWishMode(IZimWishFragment.WishMode.CODE_MODE);
                                break;
                        }
                    }
                    List<IZimWishFragment.Item> items = new ArrayList<>();
                    for (WishConfig.WishItem item : content.content) {
                        items.add(new IZimWishFragment.Item().setAnswerType(item.answerType)
                                .setQuestion(item.question)
                                .setAnswerTitle(item.answerTitle)
                                .setTime(item.time));
                    }
                    wish.setContent(items);
                    wishes.add(wish);
                }
            }
            this.wishContent = wishContent;
            // The fragment receives the content before the empty check, so a null value reaches it
            // too.
            wishFragment.onWishContentUpdate(wishContent);
            if (wishContent == null || wishContent.getWishes().isEmpty()) {
                showError("Z7001");
                return;
            }
            resetWish();
        }
    }

    /**
     * Keeps recordManager's copy current when the callback arrives after onViewCreate;
     * onViewCreate copies it over in the opposite order.
     */
    @Override
    public void setControlCallback(WishControlCallback controlCallback) {
        this.wishControlCallback = controlCallback;
        if (recordManager != null) {
            recordManager.wishControlCallback = controlCallback;
        }
    }

    /**
     * Binds to the wish fragment and prepares a ZLZWish directory under the activity cache. If the
     * directory can't be created, cacheDir stays null and Z7001 is shown; otherwise leftover files
     * are cleared. The recorder manager is created here with hasScreenEvidence read once, so the
     * screen-versus-voice choice is fixed from this point. hasScreenEvidence reads
     * wishControlCallback.
     */
    @Override
    public void onViewCreate(IZimFragment fragment, Activity activity) {
        super.onViewCreate(fragment, activity);
        this.wishFragment = (IZimWishFragment) this.fragment;
        this.wishFragment.setWishTriggerCallBack(this);
        String cacheDir = null;
        if (activity != null) {
            cacheDir = activity.getCacheDir().getAbsolutePath()
                    + File.separator + "ZLZWish";
            File file = new File(cacheDir);
            if (!file.exists() && !file.mkdir()) {
                cacheDir = null;
            }
        }
        this.cacheDir = cacheDir;
        if (TextUtils.isEmpty(this.cacheDir)) {
            showError("Z7001");
        } else {
            CacheUtils.clear(this.cacheDir);
        }
        recordManager = new VoiceRecordManager(activity, recordState, this, hasScreenEvidence());
        if (wishControlCallback != null) {
            recordManager.wishControlCallback = wishControlCallback;
        }
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishLifeCycle", "type", "onCreate");
    }

    @Override
    public void onRecordComplete(boolean success) {
        super.onRecordComplete(success);
        uploadEvidence();
    }

    /**
     * With no screen file IDs, there is nothing to upload and the cache is only cleared. A null
     * OSS config counts as evidence success. Otherwise each video is read from the response at the
     * same index and queued as prefix_wish_video_i.mp4, so prefix "p" with two IDs queues
     * p_wish_video_0.mp4 and p_wish_video_1.mp4. onFinish marks success only when errCount is 0,
     * then posts uploadRunnable and clears the cache.
     */
    public final void uploadEvidence() {
        if (screenFileIds.size() <= 0) {
            CacheUtils.clear(cacheDir);
            return;
        }
        OssUploader.getInstance().reset();
        OSSConfig ossConfig = wishControlCallback.getOssConfig();
        if (ossConfig == null) {
            verifyState.setEvidenceSucceeded(true);
            return;
        }
        for (int i = 0; i < screenFileIds.size(); i++) {
            byte[] screenVideo = IoUtils.readBytes(((WishResponse) verifyState.responses.get(i)).evidenceContent);
            final String fileName = ossConfig.FileNamePrefix + "_wish_video_" + i + ".mp4";
            OssUploader.getInstance().addFile(7
                    , ossConfig.BucketName, fileName,screenVideo);
        }
        OssUploader.getInstance().upload(activity.getApplicationContext(), ossConfig.OssEndPoint, ossConfig.AccessKeyId, ossConfig.AccessKeySecret
                , ossConfig.SecurityToken, new OssUploader.UploadCallback() {
                    @Override
                    public boolean onUploadError(int resultCode, String bucketName, String objectKey, String msg) {
                        // Failures are only logged here; the outcome is judged from errCount in
                        // onFinish.
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "ossUploadFileError", "idx", resultCode + "", "fileName", objectKey, "errMsg", msg);
                        return false;
                    }

                    @Override
                    public boolean onUploadSuccess(int index, String bucketName, String key) {
                        return true;
                    }

                    @Override
                    public void onFinish(int errCount, int successCount) {
                        verifyState.setEvidenceSucceeded(errCount == 0);
                        handler.removeCallbacks(uploadRunnable);
                        handler.post(uploadRunnable);
                        CacheUtils.clear(cacheDir);
                    }
                });
    }

    /**
     * Holds the calling thread on recordLock for up to 20 seconds while canGotoVerify is false,
     * giving the final voice response time to arrive; a timeout or interrupt simply continues.
     * Each response i then queues prefix_wish_voice_i.wav and records its path, and a WishResponse
     * also adds the video path that uploadEvidence will use. With bucket b, prefix p and two
     * responses, where only the first is a WishResponse, screenFileIds is [/b/p_wish_video_0.mp4]
     * and voiceFileIds holds both .wav paths.
     */
    @Override
    public void generateOssContent(byte[] validateToken, OSSConfig config) {
        if (config == null) {
            return;
        }
        final List<VoiceResponse> voiceResponses = verifyState.responses;
        if (voiceResponses != null) {
            synchronized (recordLock) {
                // wait until the last voice response allows verification
                if (!verifyState.isCanGotoVerify()) {
                    RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishLifeCycle", "type", "generateOSSContent wait");
                    try {
                        recordLock.wait(20000);
                    } catch (InterruptedException e) {
                    }
                    RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishLifeCycle", "type", "generateOSSContent wait end");
                }
            }
            for (int i = 0; i < voiceResponses.size(); i++) {
                if (voiceResponses.get(i) instanceof WishResponse) {
                    final String fileName = config.FileNamePrefix + "_wish_video_" + i + ".mp4";
                    screenFileIds.add("/" + config.BucketName + "/" + fileName);
                }
                final String fileName = config.FileNamePrefix + "_wish_voice_" + i + ".wav";
                byte[] voiceData = IoUtils.readBytes(voiceResponses.get(i).voiceContent);
                OssUploader.getInstance().addFile(6
                        , config.BucketName, fileName, voiceData);
                voiceFileIds.add("/" + config.BucketName + "/" + fileName);
            }
        }
        // The base implementation runs only after both ID lists are filled.
        super.generateOssContent(validateToken, config);
    }

    @Override
    public void onPageReady() {

    }

    /**
     * Any difference between the codes ends the flow with FRAME_MISMATCH; only matching codes
     * reach the base handler.
     */
    @Override
    public void onFrameMismatch(int code, final int targetCode) {
        if (code != targetCode) {
            showError(ReasonCodes.Codes.FRAME_MISMATCH);
            return;
        }
        super.onFrameMismatch(code, targetCode);
    }

    /**
     * Clears per-attempt record and verify state and returns to wish 0, item 0. It sets
     * canGotoVerify to true so a later generateOssContent does not wait on a stale flag. It needs
     * wishContent with at least one wish, since it reads index 0, and it deletes any recorded
     * files in the cache.
     */
    public void resetWish() {
        recordState.reset();
        verifyState.responses.clear();
        verifyState.duration = 0L;
        verifyState.uploadRequested = false;
        verifyState.verifySucceeded = false;
        verifyState.evidenceSucceeded = false;
        verifyState.canGotoVerify = true;
        wishIndex = 0;
        itemIndex = 0;
        currentWish = wishContent.getWishes().get(wishIndex);
        currentItems = currentWish.getContent();
        wishFragment.onWishVerify(wishIndex);
        wishFragment.onWishItemVerify(itemIndex);
        wishFragment.onWishItemReset();
        CacheUtils.clear(cacheDir);
    }

    /**
     * Logs the outcome. On failure, the current question is included, with itemIndex clamped
     * because it can equal the item count after the last item: with 3 items and itemIndex 3, item
     * 2 is logged. It then releases the evidence service, cancels voice recording and unbinds the
     * service connection. An unbind failure is printed and swallowed so destruction still reaches
     * super.
     */
    @Override
    public void onDestroy() {
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishLifeCycle", "type", "onDestroy");
        if (verifyState.isVerifySucceeded() && verifyState.isEvidenceSucceeded()) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishFinish",
                    "verifySuccess", String.valueOf(true), "evidenceSuccess", String.valueOf(true));
        } else {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishFinish",
                    "verifySuccess", String.valueOf(verifyState.isVerifySucceeded()), "evidenceSuccess", String.valueOf(verifyState.isEvidenceSucceeded())
                    , "taskName", currentItems == null ? null : currentItems.get(Math.min(itemIndex, currentItems.size() - 1)).getQuestion(), "taskIndex", wishIndex + "|" + itemIndex);
        }
        VoiceRecordManager manager = recordManager;
        EvidenceBinder binder = manager.evidenceBinder;
        if (binder != null) {
            EvidenceService.release(((EvidenceService.RecordBinder) binder).service);
        }
        VoiceFacade voiceFacade = manager.voiceFacade;
        if (voiceFacade != null) {
            voiceFacade.cancelRecord();
        }
        if (manager.evidenceBinder != null) {
            try {
                manager.context.unbindService(manager.serviceConnection);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            manager.evidenceBinder = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A granted capture passes the result plus this item's mp4 and wav paths to the manager; a
        // refusal shows Z1031, whose OK ends the flow.
        if (requestCode == REQUEST_SCREEN_CAPTURE) {
            ignoreNextResume = true;
            if (resultCode == Activity.RESULT_OK) {
                recordManager.onCaptureResult(resultCode, data,
                        RecordPaths.buildPath(cacheDir, wishIndex, itemIndex, "mp4"),
                        RecordPaths.buildPath(cacheDir, wishIndex, itemIndex, "wav"));
            } else {
                showErrorDialog("Z1031");
            }
        }
    }

    /**
     * A resume right after the capture dialog, or after onPause, only restores the normal state
     * and skips the base resume. Otherwise, for screen-evidence flows, capture permission is
     * requested until recordState.captureGranted is set. Below Lollipop, Z1029 is shown instead,
     * and its OK ends the flow.
     */
    @Override
    public void onResume() {
        if (ignoreNextResume || fragmentState == STATE_PAUSED) {
            fragmentState = STATE_NORMAL;
            ignoreNextResume = false;
        } else {
            super.onResume();
            if (hasScreenEvidence()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (!recordState.captureGranted) {
                        if (mediaProjectionManager == null) {
                            mediaProjectionManager = (MediaProjectionManager) activity.getApplicationContext().
                                    getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        }
                        final Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
                        activity.startActivityForResult(captureIntent, REQUEST_SCREEN_CAPTURE);
                    }
                } else {
                    showErrorDialog("Z1029");
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Does not call super; the paused state makes isFaceInState return false, so face frames
        // during a pause count as a lost face.
        fragmentState = STATE_PAUSED;
    }

    /**
     * Cancel ends the flow with the CLOSE code; OK only logs a retry for the current item and
     * leaves the flow where it is.
     */
    public final boolean showCloseDialog() {
        return showMessageBox(getText(R.string.CLOSE_TITLE), getText(R.string.CLOSE_MESSAGE), getText(R.string.CLOSE_OK_BUTTON), getText(R.string.RETRY_BUTTON), new IZimFragmentCallBack.MessageBoxCallBack() {
            @Override
            public void onCancel() {
                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "userBack", "type", "pressCloseButton");
                showError(ReasonCodes.Codes.CLOSE);
            }

            @Override
            public void onOK() {
                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "recordRetry", "taskName", currentItems.get(itemIndex).getQuestion(), "taskIndex", wishIndex + "|" + itemIndex);
            }
        });
    }

    /**
     * Picks a title, message and button for the code. Z7013 formats the current item's time into
     * its message, Z7015 is reported as Z1032, and any unlisted code gets the default message and
     * the CLOSE code. The failure is logged with the message text as its reason.
     */
    public final void showErrorDialog(String errCode) {
        String text = null;
        String title = getText(R.string.DIALOG_TITLE);
        String positiveText = getText(R.string.OK_BUTTON);
        switch (errCode) {
            case "Z1029":
                text = getText(R.string.MSG_Z1029);
                positiveText = getText(R.string.RETRY_BUTTON);
                break;
            case "Z1031":
                text = getText(R.string.MSG_Z1031);
                positiveText = getText(R.string.RETRY_BUTTON);
                break;
            case "Z7012":
                text = getText(R.string.MSG_Z7012);
                break;
            case "Z7008":
                text = getText(R.string.MSG_Z7008);
                break;
            case "Z7009":
                text = getText(R.string.MSG_Z7009);
                break;
            case "Z7007":
                text = getText(R.string.MSG_Z7007);
                break;
            case "Z7006":
                text = getText(R.string.MSG_Z7006);
                break;
            case "Z7013":
                title = getText(R.string.DIALOG_TITLE_Z7013);
                text = String.format(getText(R.string.MSG_Z7013_FORMAT),
                        currentItems.get(itemIndex).getTime());
                break;
            case "Z7015":
                positiveText = getText(R.string.RETRY_BUTTON);
                text = getText(R.string.MSG_Z7015);
                errCode = "Z1032";
                break;
            default:
                text = getText(R.string.MSG_DEFAULT);
                errCode = ReasonCodes.Codes.CLOSE;
                break;
        }
        // Only Z1029, Z1031, Z7015 (as Z1032) and unlisted codes (as CLOSE) make OK end the flow.
        // For example, Z7006 shows its message and OK merely logs a retry.
        final boolean close = "Z1029".equalsIgnoreCase(errCode)
                || "Z1031".equalsIgnoreCase(errCode)
                || "Z1032".equals(errCode)
                || ReasonCodes.Codes.CLOSE.equals(errCode);
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "recordFinish"
                , "type", currentWish.getWishMode().getType(), "taskName", currentItems.get(itemIndex).getQuestion(), "taskIndex", wishIndex + "|" + itemIndex, "isSuccess", "false", "reason", text);
        final String finalErrCode = errCode;
        showMessageBox(title, text, positiveText, null, new IZimFragmentCallBack.MessageBoxCallBack() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onOK() {
                if (close) {
                    showError(finalErrCode);
                }
                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "recordRetry", "taskName", currentItems.get(itemIndex).getQuestion(), "taskIndex", wishIndex + "|" + itemIndex);
            }
        });
    }

    /**
     * Outside the normal fragment state, every status counts as no face; in the normal state, only
     * the four listed statuses count.
     */
    public final boolean isFaceInState(int state) {
        if (fragmentState != STATE_NORMAL) {
            return false;
        }
        return state == 12
                || state == 17
                || state == 0
                || state == 10;
    }

    /**
     * True only when the wish config and its controlConfig both exist and screenEvidence is set.
     */
    public final boolean hasScreenEvidence() {
        return wishControlCallback.getWishConfig() != null
                && wishControlCallback.getWishConfig().controlConfig != null
                && wishControlCallback.getWishConfig().controlConfig.screenEvidence;
    }

    @Override
    public ValidateParams buildValidateParams() {
        ValidateParams validateParams = super.buildValidateParams();
        // Attaches the object paths collected in generateOssContent to the base validation
        // parameters.
        validateParams.setVoiceAudioFileIds(voiceFileIds).setScreenVideoFileIds(screenFileIds);
        return validateParams;
    }

    @Override
    public IZimFragment.ICloseCallBack getCloseCallback() {
        return new IZimFragment.ICloseCallBack() {
            @Override
            public void onClose() {
                showCloseDialog();
            }
        };
    }

    /**
     * Cancels any earlier timer so only one countdown runs, then counts down the item's time. Both
     * callbacks re-post themselves through handler when called off the main thread, because they
     * touch the UI. When time runs out, the recorder stops, the item's record state and UI reset,
     * and Z7013 reports the allowed time. Always returns true.
     */
    public final boolean startCountdown() {
        wishControlCallback.setRecording(true);
        final IZimWishFragment.Item item = currentItems.get(itemIndex);
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        countdownTimer = CountdownTimer.start(item.getTime(), new CountdownTimer.TimerListener() {
            @Override
            public void onTick(final int second) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onTick(second);
                        }
                    });
                    return;
                }
                wishFragment.onTimeChanged(second, item.getTime());
            }

            @Override
            public void onFinish() {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onFinish();
                        }
                    });
                    return;
                }
                recordManager.stop();
                recordState.reset();
                wishFragment.onWishItemReset();
                showErrorDialog("Z7013");
            }
        });
        return true;
    }

    /**
     * Re-posted at the front of the main queue so it runs ahead of already queued work. Z7001 is
     * ignored. Any reason other than Z7015 becomes Z7009 when the recording never got a start
     * time. A null reason or Z7014 ends the flow with Z7001.
     */
    @Override
    public void onVoiceResponse(final VoiceResponse response) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    onVoiceResponse(response);
                }
            });
            return;
        }
        if (response == null) {
            return;
        }
        if ("Z7001".equals(response.reason)) {
            return;
        } else if (!"Z7015".equals(response.reason)) {
            if (recordState.startTime <= 0) {
                response.reason = "Z7009";
            }
        }
        if (response.reason == null || "Z7014".equals(response.reason)) {
            showError("Z7001");
            return;
        }
        // While the manager waits for a final response, any message other than Z7010 allows
        // verification, wakes generateOssContent and returns. Z7010 keeps verification blocked and
        // continues normal handling.
        if (recordManager.waitingResponse) {
            if (!"Z7010".equals(response.msg)) {
                verifyState.setCanGotoVerify(true);
                synchronized (recordLock) {
                    if (verifyState.isCanGotoVerify()) {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishLifeCycle", "type", "CanGotoVerify");
                        recordLock.notifyAll();
                    }
                    return;
                }
            } else {
                verifyState.setCanGotoVerify(false);
            }
        }
        // Only Z7000 marks the item as spoken. For example, Z7000 with a recorded start time
        // stores the response and advances if endRecordWish already set ended; any other reason
        // shows its dialog and resets the item.
        if ("Z7000".equals(response.reason)) {
            recordState.voiceDone = true;
        }
        if (recordState.voiceDone) {
            verifyState.addResponse(response);
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "recordFinish"
                    , "type", currentWish.getWishMode().getType(), "taskName", currentItems.get(itemIndex).getQuestion(), "taskIndex", wishIndex + "|" + itemIndex, "recordSize", String.valueOf(verifyState.responses.size()), "isSuccess", "true");
            onRecognizeProgress();
        } else {
            showErrorDialog(response.reason);
            wishFragment.onWishItemReset();
        }
    }

    /**
     * Steps back one item and drops the last stored response, so re-recording replaces it. After
     * finishing a wish of 3 items, itemIndex goes from 3 back to 2.
     */
    public void rollbackItem() {
        wishFragment.onWishItemVerify(--itemIndex);
        verifyState.rollbackResponse();
    }

    /**
     * minTime and maxTime are multiplied by 1000 before comparing with the duration. With minTime
     * 5 and a duration of 4200, 5000 exceeds 4200, so the last item is rolled back and Z7006 is
     * shown. Within the limits, the final item is marked complete, upload is requested and the
     * control callback is told that recording finished.
     */
    public final void finishWishRecording() {
        //check record duration
        VoiceConfig voiceConfig = wishControlCallback.getVoiceConfig();
        if (voiceConfig != null && voiceConfig.getColl() != null) {
            if (voiceConfig.getColl().minTime * 1000 > verifyState.duration) {
                rollbackItem();
                showErrorDialog("Z7006");
                return;
            }
            if (voiceConfig.getColl().maxTime * 1000 < verifyState.duration) {
                rollbackItem();
                showErrorDialog("Z7007");
                return;
            }

        }
        wishFragment.onWishItemCompleted(currentItems.size() - 1);
        verifyState.setUploadRequested(true);
        wishControlCallback.notifyRecordFinished();
    }

    /**
     * A VERIFY status that arrives before upload is requested, while screen files exist, is held
     * back. It records verify success and posts uploadRunnable instead of going to the base
     * handler.
     */
    @Override
    public void onVerifyStatus(String status, String msg) {
        if (ReasonCodes.Codes.VERIFY.equals(status)
                && !verifyState.isUploadRequested()
                && screenFileIds.size() > 0) {
            verifyState.setVerifySucceeded(true);
            handler.removeCallbacks(uploadRunnable);
            handler.post(uploadRunnable);
        } else {
            super.onVerifyStatus(status, msg);
        }
    }

    /**
     * Statuses 17 and 0 share the FACE_TIP text; every other status uses the base text.
     */
    @Override
    public String getErrorText(int state) {
        if (state != 17 && state != 0) {
            return super.getErrorText(state);
        }
        return getText(R.string.FACE_TIP);
    }

    /**
     * Returns false without a face or when itemIndex equals the item count. A start is attempted
     * when the face is ready and no recording is active, or when evidence is still pending, since
     * && binds tighter than ||. The manager's state is reset, with a start time of -1 until it is
     * set. Once those conditions hold, it returns true whether or not recording began.
     */
    @Override
    public boolean startRecordWish() {
        if (!recording) {
            return false;
        }
        if (itemIndex != currentItems.size()) {
            if (recordState.faceReady && !recordState.active || recordState.evidencePending) {
                VoiceRecordManager manager = recordManager;
                String voicePath = RecordPaths.buildPath(cacheDir, wishIndex, itemIndex, "wav");
                String videoPath = RecordPaths.buildPath(cacheDir, wishIndex, itemIndex, "mp4");
                RecordState managerState = manager.recordState;
                managerState.active = true;
                managerState.ended = false;
                managerState.voiceDone = false;
                managerState.startTime = -1L;
                managerState.onRecordStart();
                boolean started;
                // Below Lollipop, screen recording is not started. Otherwise started is set even
                // when no ScreenRecordTask could be posted because the binder or service handler
                // was missing.
                if (manager.screenEvidence) {
                    // screen evidence relies on MediaProjection
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        started = false;
                    } else {
                        if (manager.recordState.canRecordScreen()) {
                            EvidenceBinder binder = manager.evidenceBinder;
                            if (binder != null) {
                                EvidenceService service = ((EvidenceService.RecordBinder) binder).service;
                                Handler serviceHandler = service.handler;
                                if (serviceHandler != null) {
                                    serviceHandler.post(new ScreenRecordTask(service, videoPath, voicePath));
                                }
                            }
                        }
                        started = true;
                    }
                } else {
                    // A fresh VoiceFacade is created for every item. The collection settings and
                    // the output path go into extParams only when a collection config exists.
                    VoiceFacade.install(manager.context);
                    manager.voiceFacade = new VoiceFacade(manager.context);
                    VoiceConfig voiceConfig = manager.wishControlCallback.getVoiceConfig();
                    Map<String, String> extParams = new HashMap<>();
                    if (voiceConfig != null && voiceConfig.getColl() != null) {
                        extParams.put("ext_params_channel_count", String.valueOf(voiceConfig.getColl().channelNum));
                        extParams.put("ext_params_sample_rate", String.valueOf(voiceConfig.getColl().sampleFreq));
                        extParams.put("ext_params_bit_rate", String.valueOf(voiceConfig.getColl().sampleBit));
                        extParams.put("ext_params_mini_db", String.valueOf(voiceConfig.getColl().minDb));
                        extParams.put("ext_params_file_path", voicePath);
                    }
                    manager.voiceFacade.startRecord(manager.wishControlCallback.getRecordParams(), extParams, manager.voiceCallBack);
                    started = true;
                }
                if (started) {
                    RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "recordBegin", "type", currentWish.getWishMode().getType(), "taskName", currentItems.get(itemIndex).getQuestion(), "taskIndex", wishIndex + "|" + itemIndex);
                    startCountdown();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the recording ended even when no countdown is running; in that case it returns without
     * stopping anything or advancing.
     */
    @Override
    public boolean endRecordWish() {
        recordState.active = false;
        recordState.ended = true;
        if (countdownTimer == null) {
            return true;
        }
        countdownTimer.cancel();
        countdownTimer = null;
        VoiceRecordManager manager = recordManager;
        manager.recordState.onRecordStop();
        if (manager.screenEvidence) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                EvidenceBinder binder = manager.evidenceBinder;
                if (binder != null) {
                    // Evidence stays pending until the service finishes writing; meanwhile
                    // startRecordWish may start the next item.
                    manager.recordState.evidencePending = true;
                    ((EvidenceService.RecordBinder) binder).stopRecording();
                }
            }
        } else {
            VoiceFacade voiceFacade = manager.voiceFacade;
            if (voiceFacade != null) {
                voiceFacade.stopRecord();
            }
        }
        // Advances now if the voice response for this item has already arrived; otherwise
        // onVoiceResponse will advance later.
        onRecognizeProgress();
        return true;
    }

}

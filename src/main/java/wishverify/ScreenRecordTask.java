/*
 * Builds a MediaRecorder that writes the screen as H.264 in an MPEG-4 file at the display's pixel
 * size, feeds it through an auto-mirroring virtual display, and then starts a voice recording with
 * the collection settings from the manager's control callback. Results go to the manager's
 * voiceCallBack in one of two ways. If prepare fails, a Z7015 response carries the exception text.
 * Otherwise one response is built from the voice SDK's answer, with videoPath added as the
 * evidence. The recorder, the display and the voice facade are stored on the service, which keeps
 * them after run returns.
 */
package wishverify;

import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.util.DisplayMetrics;

import com.alipay.face.config.VoiceConfig;
import com.alipay.voice.api.IVoiceCallBack;
import com.alipay.voice.api.VoiceFacade;
import com.alipay.voice.api.VoiceResponse;
import com.alipay.wish.api.WishResponse;
import com.alipay.wish.evidence.EvidenceService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs on EvidenceService's thread: records the screen to videoPath and the voice to voicePath.
 * The answer is a WishResponse; Z7015 when the recording can't start.
 */
public class ScreenRecordTask implements Runnable {
    private final EvidenceService service;
    private final String videoPath;
    private final String voicePath;

    public ScreenRecordTask(EvidenceService service, String videoPath, String voicePath) {
        this.service = service;
        this.videoPath = videoPath;
        this.voicePath = voicePath;
    }

    @Override
    public void run() {
        DisplayMetrics metrics = service.getResources().getDisplayMetrics();
        MediaRecorder recorder = new MediaRecorder();
        // MediaRecorder needs the source, then the output format, then the encoder, size and file;
        // setting the encoder before the format throws IllegalStateException.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // The video size matches the virtual display created below. For example, a 1080 by 2340
        // screen gives a 1080 by 2340 video.
        recorder.setVideoSize(metrics.widthPixels, metrics.heightPixels);
        recorder.setOutputFile(videoPath);
        final VoiceRecordManager manager = service.manager;
        try {
            // getSurface is valid only after prepare, so the virtual display can be created only
            // once this succeeds.
            recorder.prepare();
        } catch (IOException e) {
            // On this path the voice recording never starts, and the single response has no voice
            // content and no evidence path.
            WishResponse failed = new WishResponse();
            failed.reason = "Z7015";
            failed.msg = e.toString();
            manager.voiceCallBack.onVoiceResponse(failed);
            return;
        }
        // AUTO_MIRROR copies the default display into the recorder's surface, at the same width,
        // height and density used for the video size.
        service.display = service.projection.createVirtualDisplay("evidence", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
        // Recording starts only after a display is feeding the surface.
        recorder.start();
        service.recorder = recorder;
        // The collection settings go to the voice SDK as strings: sampleBit under
        // ext_params_bit_rate and minDb under ext_params_mini_db.
        VoiceConfig.Coll coll = manager.wishControlCallback.getVoiceConfig().getColl();
        Map<String, String> extParams = new HashMap<>();
        extParams.put("ext_params_channel_count", String.valueOf(coll.channelNum));
        extParams.put("ext_params_sample_rate", String.valueOf(coll.sampleFreq));
        extParams.put("ext_params_bit_rate", String.valueOf(coll.sampleBit));
        extParams.put("ext_params_mini_db", String.valueOf(coll.minDb));
        // The audio goes to voicePath through this map, while the video goes to videoPath, so one
        // answer produces two files.
        extParams.put("ext_params_file_path", voicePath);
        service.voiceFacade = new VoiceFacade(service);
        service.voiceFacade.startRecord(manager.wishControlCallback.getRecordParams(), extParams, new IVoiceCallBack() {
            @Override
            public void onVoiceResponse(VoiceResponse voice) {
                // Reason, message, content and duration are copied whatever the reason code is,
                // and videoPath is always added. The caller therefore gets both files' data in one
                // WishResponse.
                WishResponse response = new WishResponse();
                response.reason = voice.reason;
                response.msg = voice.msg;
                response.voiceContent = voice.voiceContent;
                response.duration = voice.duration;
                response.evidenceContent = videoPath;
                manager.voiceCallBack.onVoiceResponse(response);
            }
        });
    }
}

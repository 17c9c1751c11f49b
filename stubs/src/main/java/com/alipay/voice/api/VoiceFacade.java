package com.alipay.voice.api;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

/**
 * Replacement for the outside voice SDK: records the microphone with AudioRecord into a WAV file
 * and answers a VoiceResponse with the file, its length and whether the level reached the minimum.
 * All work runs on the main looper. Speech recognition is not rebuilt.
 */
public class VoiceFacade implements Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private AudioRecord audioRecord;
    private IVoiceCallBack callBack;
    private String filePath;
    private int channels;
    private int sampleRate;
    private int bits;
    private int minDb;
    private double maxDb = -1;
    private long startTime;

    public VoiceFacade(Context context) {
    }

    /**
     * The SDK's set-up; this replacement has nothing to load.
     */
    public static void install(Context context) {
    }

    public void startRecord(Map<String, String> params, final Map<String, String> extParams, final IVoiceCallBack callBack) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                VoiceFacade.this.callBack = callBack;
                filePath = extParams.get("ext_params_file_path");
                channels = Integer.parseInt(extParams.get("ext_params_channel_count"));
                sampleRate = Integer.parseInt(extParams.get("ext_params_sample_rate"));
                bits = Integer.parseInt(extParams.get("ext_params_bit_rate"));
                minDb = Integer.parseInt(extParams.get("ext_params_mini_db"));
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                        channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO,
                        bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT,
                        sampleRate * channels * bits / 8);
                audioRecord.startRecording();
                startTime = SystemClock.elapsedRealtime();
                handler.postDelayed(VoiceFacade.this, 100);
            }
        });
    }

    /**
     * Reads what the microphone gave since the last poll and keeps the loudest level seen.
     */
    @Override
    public void run() {
        int frameSize = channels * bits / 8;
        long frames = (SystemClock.elapsedRealtime() - startTime) * sampleRate / 1000;
        byte[] buffer = new byte[(int) (frames * frameSize - pcm.size())];
        int read = audioRecord.read(buffer, 0, buffer.length);
        if (read > 0) {
            pcm.write(buffer, 0, read);
            double sum = 0;
            for (int i = 0; i + bits / 8 <= read; i += bits / 8) {
                int sample = bits == 8 ? ((buffer[i] & 0xff) - 128) << 8 : (buffer[i] & 0xff) | (buffer[i + 1] << 8);
                sum += (double) sample * sample;
            }
            maxDb = Math.max(maxDb, 10 * Math.log10(sum / (read / (bits / 8))));
        }
        handler.postDelayed(this, 100);
    }

    /**
     * Ends the recording, writes the WAV and answers.
     */
    public void stopRecord() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (audioRecord == null) {
                    return;
                }
                VoiceFacade.this.run();
                release();
                VoiceResponse response = new VoiceResponse();
                response.voiceContent = filePath;
                response.duration = pcm.size() * 1000L / (sampleRate * channels * bits / 8);
                response.reason = maxDb >= minDb ? "Z7000" : "Z7008";
                try (FileOutputStream out = new FileOutputStream(filePath)) {
                    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                    header.put("RIFF".getBytes()).putInt(36 + pcm.size()).put("WAVEfmt ".getBytes())
                            .putInt(16).putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                            .putInt(sampleRate * channels * bits / 8).putShort((short) (channels * bits / 8))
                            .putShort((short) bits).put("data".getBytes()).putInt(pcm.size());
                    out.write(header.array());
                    pcm.writeTo(out);
                } catch (IOException e) {
                    response.reason = "Z7014";
                    response.msg = e.toString();
                }
                callBack.onVoiceResponse(response);
            }
        });
    }

    /**
     * Ends the recording with no answer.
     */
    public void cancelRecord() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                release();
            }
        });
    }

    private void release() {
        handler.removeCallbacks(this);
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }
}

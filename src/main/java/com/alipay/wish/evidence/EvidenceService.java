/*
 * Bound service that owns one background HandlerThread, started in onCreate. The projection
 * callback runs on that thread, and stops and release are posted to it. A client binds to get a
 * RecordBinder, hands over the capture grant through grant, and later ends a recording through the
 * binder; release tears everything down. The recorder, display and voice facade fields are public
 * and are not assigned here; stopRecording frees whichever of them are set.
 */
package com.alipay.wish.evidence;

import android.app.Service;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.alipay.voice.api.VoiceFacade;

import wishverify.EvidenceBinder;
import wishverify.VoiceRecordManager;

/**
 * Records the screen evidence with the screen-capture grant, on its own thread.
 */
public class EvidenceService extends Service {
    public Handler handler;
    public HandlerThread thread;
    public MediaProjection projection;
    public VoiceRecordManager manager;
    public MediaRecorder recorder;
    public VirtualDisplay display;
    public VoiceFacade voiceFacade;

    @Override
    public void onCreate() {
        thread = new HandlerThread("evidence");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new RecordBinder(this);
    }

    public void grant(int resultCode, Intent data, VoiceRecordManager manager) {
        this.manager = manager;
        // resultCode and data are the pair returned by the screen-capture permission activity; a
        // second grant replaces both projection and manager.
        projection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, data);
        // Capture needs a registered callback; this service stops its recording itself.
        projection.registerCallback(new MediaProjection.Callback() {
        }, handler);
    }

    /**
     * Stops the screen recording; the voice answers only when answer is true.
     */
    void stopRecording(boolean answer) {
        if (recorder != null) {
            // stop comes before release, and the field is nulled afterwards, so a second
            // stopRecording finds nothing to stop.
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        if (display != null) {
            display.release();
            display = null;
        }
        // With answer true the facade ends the voice recording with stopRecord; otherwise
        // cancelRecord discards it. Either way the reference is dropped.
        if (voiceFacade != null && answer) {
            voiceFacade.stopRecord();
        } else if (voiceFacade != null) {
            voiceFacade.cancelRecord();
        }
        voiceFacade = null;
    }

    /**
     * Stops everything and releases the grant and the thread.
     */
    public static void release(final EvidenceService service) {
        // Posting puts the teardown behind any stop already queued. quitSafely then lets those
        // queued messages, this one included, finish before the looper ends.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.stopRecording(false);
                if (service.projection != null) {
                    service.projection.stop();
                    service.projection = null;
                }
            }
        });
        service.thread.quitSafely();
    }

    public static class RecordBinder extends Binder implements EvidenceBinder {
        public final EvidenceService service;

        RecordBinder(EvidenceService service) {
            this.service = service;
        }

        /**
         * Stops the running recording, so that its WishResponse reaches the callback.
         */
        public void stopRecording() {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.stopRecording(true);
                }
            });
        }
    }
}

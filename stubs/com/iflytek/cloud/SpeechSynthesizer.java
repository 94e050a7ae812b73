package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;

/**
 * Stand-in for iFlytek MSC's SpeechSynthesizer (a speech engine with a cloud service, which can't
 * be had here). It plays no sound: startSpeaking reports the start at once and the end after a
 * time that grows with the text, on the main looper. Pause holds the end back until resume; stop
 * or a new text drops it.
 */
public class SpeechSynthesizer {

    /**
     * Time one character takes to speak.
     */
    private static final long CHAR_MILLIS = 150;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, String> parameters = new HashMap<>();

    private SynthesizerListener listener;
    private Runnable completion;
    private long remainingMillis;
    private long resumedAt;
    private boolean paused;

    private SpeechSynthesizer() {
    }

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener initListener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (initListener != null) {
            synthesizer.handler.post(new Runnable() {
                @Override
                public void run() {
                    initListener.onInit(0);
                }
            });
        }
        return synthesizer;
    }

    /**
     * A null value removes the parameter; "params" with null clears them all.
     */
    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            parameters.clear();
        } else if (value == null) {
            parameters.remove(key);
        } else {
            parameters.put(key, value);
        }
        return true;
    }

    public int startSpeaking(final String text, final SynthesizerListener synthesizerListener) {
        stopSpeaking();
        final int length = text == null ? 0 : text.length();
        listener = synthesizerListener;
        paused = false;
        remainingMillis = length * CHAR_MILLIS;
        completion = new Runnable() {
            @Override
            public void run() {
                completion = null;
                synthesizerListener.onSpeakProgress(100, 0, length);
                synthesizerListener.onCompleted(null);
            }
        };
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != synthesizerListener) {
                    return;
                }
                synthesizerListener.onSpeakBegin();
                synthesizerListener.onBufferProgress(100, 0, length, null);
            }
        });
        resumedAt = SystemClock.uptimeMillis();
        handler.postDelayed(completion, remainingMillis);
        return 0;
    }

    public void stopSpeaking() {
        if (completion != null) {
            handler.removeCallbacks(completion);
            completion = null;
        }
        listener = null;
    }

    public void pauseSpeaking() {
        if (completion == null || paused) {
            return;
        }
        paused = true;
        handler.removeCallbacks(completion);
        remainingMillis = Math.max(0, remainingMillis - (SystemClock.uptimeMillis() - resumedAt));
        listener.onSpeakPaused();
    }

    public void resumeSpeaking() {
        if (completion == null || !paused) {
            return;
        }
        paused = false;
        resumedAt = SystemClock.uptimeMillis();
        handler.postDelayed(completion, remainingMillis);
        listener.onSpeakResumed();
    }
}

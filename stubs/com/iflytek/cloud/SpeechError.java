package com.iflytek.cloud;

/**
 * Stand-in for iFlytek MSC's SpeechError, the error handed to SynthesizerListener.onCompleted.
 */
public class SpeechError extends Exception {

    public SpeechError(String description) {
        super(description);
    }

    public String getErrorDescription() {
        return getMessage();
    }
}

package com.iflytek.cloud;

/**
 * Stand-in for iFlytek MSC's InitListener: told once the synthesizer is ready (0 = success).
 */
public interface InitListener {

    void onInit(int code);
}

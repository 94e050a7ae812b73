/*
 * BasePicker.initViews passes the inflated top bar here instead of wiring its default buttons and
 * title.
 */
package com.priratia.svwentrynaviapp.calendar.wheelviewjar.listener;

import android.view.View;

/**
 * Receives a picker's custom top bar once it is inflated, so the caller can wire its buttons and
 * title.
 */
public interface CustomViewListener {
    void customLayout(View v);
}

package com.belsatro.sdk.service.analytics;

import android.os.Bundle;

/**
 * One analytics event: its name, an optional action, data and, for events that follow a screen,
 * the time spent in the foreground and in the background in milliseconds.
 */
public class BelsatroAnalytic {

    private final String eventName;
    private final String action;
    private final Bundle data;
    private final Long foregroundDuration;
    private final Long backgroundDuration;

    BelsatroAnalytic(String eventName, String action, Bundle data, Long foregroundDuration, Long backgroundDuration) {
        this.eventName = eventName;
        this.action = action;
        this.data = data;
        this.foregroundDuration = foregroundDuration;
        this.backgroundDuration = backgroundDuration;
    }

    public static CABuilder event(String eventName) {
        return new CABuilder(eventName);
    }

    public String getEventName() {
        return eventName;
    }

    public String getAction() {
        return action;
    }

    public Bundle getData() {
        return data;
    }

    public Long getForegroundDuration() {
        return foregroundDuration;
    }

    public Long getBackgroundDuration() {
        return backgroundDuration;
    }
}

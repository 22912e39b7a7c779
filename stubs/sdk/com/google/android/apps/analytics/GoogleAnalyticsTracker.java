/*
 * Plain stand-in for the analytics tracker com.google.android.apps.analytics.GoogleAnalyticsTracker,
 * NOT the real library. Nothing is sent anywhere: calls are only logged, and event labels are also
 * kept in memory so a test can read what was tracked.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
    private static final String LOG_TAG = "GoogleAnalyticsTracker(stand-in)";

    private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

    /**
     * One tracked event.
     */
    public static class Event {
        public final String label;

        Event(String label) {
            this.label = label;
        }
    }

    private final List<Event> events = new ArrayList<Event>();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * Starts a visit tracked under the given tracking code.
     */
    public void start(String trackingCode, Context context) {
        Log.i(LOG_TAG, "started: " + trackingCode);
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        // Only the label is stored, while the real tracker queues the whole event, with its
        // category, action and value, for dispatch.
        events.add(new Event(label));
        Log.i(LOG_TAG, "event: " + category + "/" + action + "/" + label + "/" + value);
    }

    public void trackPageView(String page) {
        Log.i(LOG_TAG, "page view: " + page);
    }

    /**
     * Ends the visit.
     */
    public void stop() {
        Log.i(LOG_TAG, "visit ended");
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<Event>(events);
    }
}

/*
 * Plain stand-in for the Google Analytics tracker, NOT the real library. Nothing is sent anywhere:
 * events and page views are kept in memory and logged, so the app's tracking calls run and a test
 * can read what was tracked.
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
        public final String category;
        public final String action;
        public final String label;
        public final int value;

        Event(String category, String action, String label, int value) {
            this.category = category;
            this.action = action;
            this.label = label;
            this.value = value;
        }

        @Override
        public String toString() {
            return category + "/" + action + "/" + label + "/" + value;
        }
    }

    private final List<Event> events = new ArrayList<Event>();
    private final List<String> pageViews = new ArrayList<String>();
    private String trackingCode;
    private int visitsEnded;

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * Starts a visit tracked under the given tracking code.
     */
    public synchronized void start(String trackingCode, Context context) {
        this.trackingCode = trackingCode;
        Log.i(LOG_TAG, "started: " + trackingCode);
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        Event event = new Event(category, action, label, value);
        events.add(event);
        Log.i(LOG_TAG, "event: " + event);
    }

    public synchronized void trackPageView(String page) {
        pageViews.add(page);
        Log.i(LOG_TAG, "page view: " + page);
    }

    /**
     * Ends the visit.
     */
    public synchronized void stop() {
        visitsEnded++;
        Log.i(LOG_TAG, "visit ended");
    }

    public synchronized String getTrackingCode() {
        return trackingCode;
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<Event>(events);
    }

    public synchronized List<String> getPageViews() {
        return new ArrayList<String>(pageViews);
    }

    public synchronized int getVisitsEnded() {
        return visitsEnded;
    }
}

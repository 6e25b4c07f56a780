/*
 * Map view that reports centre and zoom changes to one listener. computeScroll, called while the
 * map scrolls or animates, compares the current centre and zoom with recorded values: it reports
 * every step as a "changing" event and restarts a 250 ms delayed task for each settled change. The
 * delayed tasks fire the "did change" events and record the new centre or zoom, so a burst of
 * movement yields one final callback. Touch events track whether a finger is down, and a centre
 * change counts as settled only while no finger is down.
 */
package com.cytebex.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.Timer;

public class EventsMapView extends MapView {

    /**
     * Quiet time in milliseconds that must pass after the last centre or zoom change before the
     * "did change" callbacks run.
     */
    private long mEventsTimeout = 250L;
    /**
     * True from a down event until an up event; any action other than ACTION_UP, moves included,
     * counts as touched.
     */
    private boolean mIsTouched = false;
    private Timer mChangeDelayTimer = new Timer();

    public interface OnChangeListener {

        public void onChangingMapCenter(MapView view, int zoomLevelCurrent, int zoomLevelNew, GeoPoint center);

        public void onChangingMapCenter(MapView view, GeoPoint centerCurrent, GeoPoint centerNew);

        public void onDidChangedMapCenter(MapView view, GeoPoint centerCurrent, GeoPoint centerNew);

        public void onDidChangedMapZoom(MapView view, int zoomLevelCurrent, int zoomLevelNew);

        public void onUpdateCenterFix(MapView view, GeoPoint center);
    }

    private OnChangeListener mChangeListener = null;
    /**
     * Centre and zoom as of the last "did change" callback; set only by the delayed tasks.
     */
    private GeoPoint mLastCenterPosition;
    private int mLastZoomLevel;
    /**
     * Reference to this view that the anonymous runnables pass to the listener.
     */
    private EventsMapView mThis;
    /**
     * Centre and zoom as of the last "changing" callback; updated on every scroll step that
     * differs.
     */
    private GeoPoint mLastCenterPositionForScrolling = null;
    private int mLastZoomLevelForScrolling;

    public EventsMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public EventsMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EventsMapView(Context context, String apiKey) {
        super(context, apiKey);
        init();
    }

    private void init() {
        mThis = this;
        mLastCenterPosition = getMapCenter();
        mLastZoomLevel = getZoomLevel();
        mLastCenterPositionForScrolling = getMapCenter();
        mLastZoomLevelForScrolling = getZoomLevel();
     }

    public void setOnChangeListener(OnChangeListener listener) {
        mChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            mIsTouched = (ev.getAction() != MotionEvent.ACTION_UP);

            // Both pressing and lifting a finger send the current centre to onUpdateCenterFix.
            if ((ev.getAction() == MotionEvent.ACTION_DOWN) || (ev.getAction() == MotionEvent.ACTION_UP)) {
                if (mChangeListener != null) {
                    mChangeListener.onUpdateCenterFix(mThis, getMapCenter());
                }
            }

            return super.onTouchEvent(ev);
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Called each time the view scrolls or animates, so the checks below run many times during one
     * pan or zoom.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();

        if (mChangeListener != null) {
            if (!this.getMapCenter().equals(mLastCenterPositionForScrolling)) {
                // Passes the current centre first and the previously recorded centre second.
                mChangeListener.onChangingMapCenter(this, getMapCenter(), mLastCenterPositionForScrolling);
                mLastCenterPositionForScrolling = getMapCenter();
            }

            if (this.getZoomLevel() != mLastZoomLevelForScrolling) {
                // Passes the current zoom, then the previously recorded zoom, then the last
                // recorded scrolling centre.
                mChangeListener.onChangingMapCenter(this, getZoomLevel(), mLastZoomLevelForScrolling, mLastCenterPositionForScrolling);
                mLastZoomLevelForScrolling = this.getZoomLevel();
            }
        }

        // While a finger is down, centre changes do not restart the timer; after the finger lifts,
        // the next scroll step that still differs starts it.
        if (isSpanChange()) {
            resetMapCenterChangeTimer();
        }

        if (isZoomChange()) {
            resetMapZoomChangeTimer();
        }
    }

    /**
     * Removing the pending task before posting again means only the last change in a burst runs,
     * 250 ms after it.
     */
    private void resetMapCenterChangeTimer() {
        removeCallbacks(mOnChangeMapCenterTask);
        postDelayed(mOnChangeMapCenterTask, mEventsTimeout);
    }

    private void resetMapZoomChangeTimer() {
        removeCallbacks(mOnChangeMapZoomTask);
        postDelayed(mOnChangeMapZoomTask, mEventsTimeout);
    }

    /**
     * Runs on the view's thread after the quiet time and reports the settled centre against the
     * last settled one, then records it.
     */
    private Runnable mOnChangeMapCenterTask = new Runnable() {

        @Override
        public void run() {
            if (mChangeListener != null) {
                mChangeListener.onDidChangedMapCenter(mThis, getMapCenter(), mLastCenterPosition);
                mChangeListener.onUpdateCenterFix(mThis, getMapCenter());
            }

            mLastCenterPosition = getMapCenter();
        }
    };

    private Runnable mOnChangeMapZoomTask = new Runnable() {

        @Override
        public void run() {
            if (mChangeListener != null) {
                mChangeListener.onDidChangedMapZoom(mThis, getZoomLevel(), mLastZoomLevel);
                mChangeListener.onUpdateCenterFix(mThis, getMapCenter());
            }

            mLastZoomLevel = getZoomLevel();
        }
    };

    private boolean isSpanChange() {
        return (!mIsTouched) && (!getMapCenter().equals(mLastCenterPosition));
    }

    /**
     * Unlike isSpanChange, zoom changes count even while a finger is down.
     */
    private boolean isZoomChange() {
        return this.getZoomLevel() != mLastZoomLevel;
    }
}

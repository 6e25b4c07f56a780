/*
 * Runs a repeating request loop on top of IQWebService. startTask resets state, fills the request
 * params and pushes the first call; after that, every _success or _error callback schedules the
 * next call with pushDelay for as long as isRunning holds. The two callbacks count consecutive
 * failures, switch the "disableLongPool" request param, and notify the OnListenerParser on the UI
 * thread when the task enters or leaves error state. Subclasses supply the action name, refresh
 * their params in preInitRequestParams and consume responses in successReceivingData. mLockObject
 * guards the running and long-pool flags, and listenerLock guards the listener reference.
 */
package com.cytebex.datalayer.longtask.base;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;

public abstract class LongTaskAbstract extends IQWebService {
    /**
     * Read each time _success schedules a call, so setRepeatDelay takes effect from the next
     * cycle.
     */
    protected int repeatDelay = 1000; // 1000 ms = 1 s
    protected int repeatAfterError = 1000 + 1500; // 2.5 s
    protected OnListenerParser onListenerParser = null;

    boolean isRunning = false;
    /**
     * Sent as the "disableLongPool" request param: set true on start and on every error, false on
     * every success.
     */
    boolean isDisableLongPool = false;
    /**
     * Counts consecutive -1 errors after the first one; any other code and any success reset it to
     * 0.
     */
    int errorCounter = 0;
    int lastErrorCode = 0;
    String lastErrorMessage = null;
    /**
     * Set whenever an error is passed to the listener; cleared by startTask, pauseTask and the
     * first later success.
     */
    protected boolean isErrorState = false;

    private final Object mLockObject = new Object();
    protected final Object listenerLock = new Object();

    public LongTaskAbstract(Context context) {
        super(context);
    }

    public boolean isRunning() {
        return isRunning;
    }

    @Override
    protected void _throw(Exception e) {
        _error(-1, e.getMessage());
    }

    @Override
    protected void _error(final int errorCode, final String message) {
        // Errors that arrive after pauseTask are dropped completely, so no retry is scheduled and
        // the loop ends.
        if (isRunning) {
            // Example: after a success lastErrorCode is 0, so the first -1 leaves the counter at 0
            // and the next four raise it to 1..4. The fifth consecutive -1 is the first with
            // errorCounter > 3 and raises error state. Any other code resets the counter and
            // raises error state at once.
            if(errorCode == -1 && errorCode == lastErrorCode) {
                errorCounter += 1;
            } else {
                errorCounter = 0;
            }
            lastErrorCode = errorCode;
            lastErrorMessage = message;

            boolean isSendErrorToListener = false;

            if (errorCode == -1) {
                if (errorCounter > 3) {
                    isErrorState = true;
                    isSendErrorToListener = true;
                }
            } else {
                isErrorState = true;
                isSendErrorToListener = true;
            }

            // Even errors that stay silent make the next request carry disableLongPool true.
            disableLongPool();

            // отключаем лонгпул на сервере
            synchronized (mLockObject) {
                assignDisableLongPollingValue();
            }

            // отключаем логирование на сервере, дабы оно не гадило
            if (isErrorState) {
                setEnablePHPLog(false);
            }

            if (isSendErrorToListener) {
                // The listener is read and called inside listenerLock, so the call cannot overlap
                // setOnListenerParser from stopTask.
                runCodeInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listenerLock) {
                            OnListenerParser listener = onListenerParser;
                            if (listener != null) {
                                listener.errorParsingTask(LongTaskAbstract.this, errorCode, message);
                            }
                        }
                    }
                });
            }

            // Every failure is retried after repeatAfterError, whether or not the listener was
            // told.
            pushDelay(getAction(), repeatAfterError);
        }
    }

    @Override
    protected void _success(final EntityObject entity) {
        errorCounter = 0;
        lastErrorMessage = null;
        lastErrorCode = 0;

        enableLongPool();

        // Runs once per recovery: clearing isErrorState here means later successes send no further
        // recovery notice.
        if (isErrorState) {
            isErrorState = false;

            // включаем логгирование
            setEnablePHPLog(true);

            runCodeInUIThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listenerLock) {
                        OnListenerParser listener = onListenerParser;
                        if (listener != null) {
                            listener.notifySuccessAfterErrorConnection(LongTaskAbstract.this);
                        }
                    }
                }
            });
        }

        // A null entity skips parsing and the param refresh, but the call is still rescheduled
        // below.
        if (entity != null) {
            try {
                successReceivingData(entity);
            } catch(Exception ignored) {
                ignored.printStackTrace();
            }

            // Rebuilds the request params from the subclass fields before the next call goes out.
            preInitRequestParams();
        }

        // _success does not check isRunning before this point, so a late response after pauseTask
        // still runs parsing and notifications; only the rescheduling is skipped.
        if (isRunning) {
            synchronized (mLockObject) {
                assignDisableLongPollingValue();
            }
            pushDelay(getAction(), repeatDelay);
        }
    }

    protected abstract String getAction();

    protected abstract void preInitRequestParams();

    protected abstract void successReceivingData(EntityObject entity);

    /**
     * Ignored while the task is already running, so a second call neither replaces the listener
     * nor starts a second request chain. The listener is set before push, so the first response
     * already finds it.
     */
    public void startTask(OnListenerParser onListenerParser) {
        synchronized (mLockObject) {
            if (!isRunning) {
                isRunning = true;
                isErrorState = false;
                errorCounter = 0;
                lastErrorCode = 0;
                lastErrorMessage = null;

                preInitRequestParams();

                setOnListenerParser(onListenerParser);
                // The first request always goes out with disableLongPool true.
                disableLongPool();
                assignDisableLongPollingValue();
                push(getAction());
            }
        }
    }

    private void assignDisableLongPollingValue() {
        addDataParam("disableLongPool", isDisableLongPool);
    }

    /**
     * Only clears the flags and closes; a response already in flight can still reach _success,
     * which then does not reschedule.
     */
    public void pauseTask() {
        synchronized (mLockObject) {
            if (isRunning) {
                isRunning = false;
                isErrorState = false;
                close();
            }
        }
    }

    /**
     * Clearing the listener after pausing makes any UI runnable still queued find null and skip
     * its callback.
     */
    public void stopTask() {
        pauseTask();
        setOnListenerParser(null);
    }

    public int getRepeatDelay() {
        return repeatDelay;
    }

    public void setRepeatDelay(int repeatDelay) {
        this.repeatDelay = repeatDelay;
    }

    public int getRepeatAfterError() {
        return repeatAfterError;
    }

    public void setRepeatAfterError(int repeatAfterError) {
        this.repeatAfterError = repeatAfterError;
    }

    public void disableLongPool() {
        synchronized (mLockObject) {
            isDisableLongPool = true;
        }
    }

    public void enableLongPool() {
        synchronized (mLockObject) {
            isDisableLongPool = false;
        }
    }

    protected void setOnListenerParser(OnListenerParser onListenerParser) {
        synchronized (listenerLock) {
            this.onListenerParser = onListenerParser;
        }
    }

    /**
     * This read is not synchronized; the callers that invoke the listener wrap the call in
     * listenerLock.
     */
    protected OnListenerParser getOnListenerParser() {
        return onListenerParser;
    }

    public boolean isErrorState() {
        return isErrorState;
    }

    public int getLastErrorCode() {
        return lastErrorCode;
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }
}

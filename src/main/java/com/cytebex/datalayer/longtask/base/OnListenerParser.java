package com.cytebex.datalayer.longtask.base;

/**
 * Base listener for long pooling task.
 *
 * 1. Notify error.
 * 2. <b>notifySuccessAfterErrorConnection</b> - when connection succeeds after an error
 * */
public interface OnListenerParser {
    /**
     * Notify error of parsing request
     *
     * @param errorCode -1 - locale error. else error from error handler
     * @param message - string message for fetch to user
     * */
    void errorParsingTask(LongTaskAbstract longTask, int errorCode, String message);

    /**
     * Notify success connection after error
     * */
    void notifySuccessAfterErrorConnection(LongTaskAbstract longTask);
}

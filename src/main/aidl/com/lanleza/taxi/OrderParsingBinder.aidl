package com.lanleza.taxi;

/**
 * Lets OrderListActivity control the bound OrderParsingService.
 */
interface OrderParsingBinder {
    void stopParsing();
    void startParsing();
    void changePriority(boolean high);
    void stopNotifySound();
}

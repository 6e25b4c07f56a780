package com.lanleza;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

/** A test of the app on its Robolectric device against a fresh backend stand-in. */
@RunWith(LanleZaTestRunner.class)
public abstract class AppTestBase {

    protected final Device device = new Device();

    @Before
    public void startBackend() {
        Device.backend();
        Device.sounds();
    }

    @After
    public void closeDevice() {
        device.close();
    }
}

package com.lanleza.activity;

import static org.junit.Assert.assertTrue;

import com.lanleza.Device;
import com.lanleza.LanleZaTestRunner;
import com.lanleza.taxi.LanleZa;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

@RunWith(LanleZaTestRunner.class)
public class StartTest {

    private final Device device = new Device();

    @Before
    public void setUp() {
        Device.backend();
    }

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void newDriverIsSentFromTheLoadingScreenToTheLogIn() {
        assertTrue(Device.app() instanceof LanleZa);
        Device.gps(53.9, 27.56);
        IndexActivity index = device.launch(IndexActivity.class);
        assertEquals(index, device.top());
        EnterActivity enter = device.waitFor(EnterActivity.class, 20000);
        assertTrue(Device.texts(enter), index.isFinishing());
    }
}

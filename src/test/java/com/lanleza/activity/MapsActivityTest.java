package com.lanleza.activity;

import static org.junit.Assert.assertTrue;

import com.lanleza.Device;
import com.lanleza.LanleZaTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(LanleZaTestRunner.class)
public class MapsActivityTest {

    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void mapScreenClosesWithANoticeWhereTheOldMapsLibraryIsMissing() {
        MapsActivity maps = device.launch(MapsActivity.class);
        assertTrue(maps.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ваш Android не поддерживает библиотеку Google Maps"));
    }
}

package com.lanleza.activity;

import static org.junit.Assert.assertTrue;

import com.lanleza.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MapsActivityTest extends AppTestBase {

    @Test
    public void mapScreenClosesWithANoticeWhereTheOldMapsLibraryIsMissing() {
        MapsActivity maps = device.launch(MapsActivity.class);
        assertTrue(maps.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ваш Android не поддерживает библиотеку Google Maps"));
    }
}

/*
 * One Robolectric test that MapsActivity, launched directly, stays open and puts a MapView first
 * in its content frame.
 */
package com.lanleza.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.google.android.maps.MapView;
import com.lanleza.AppTestBase;

import org.junit.Test;

public class MapsActivityTest extends AppTestBase {

    @Test
    public void mapScreenStaysOpenWithItsMapWhereTheMapsLibraryIsThere() {
        MapsActivity maps = device.launch(MapsActivity.class);
        assertFalse(maps.isFinishing());
        ViewGroup content = maps.findViewById(android.R.id.content);
        // The map must be the first child of the content view.
        assertTrue(content.getChildAt(0) instanceof MapView);
    }
}

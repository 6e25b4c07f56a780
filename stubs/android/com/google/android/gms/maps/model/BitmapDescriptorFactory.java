// Stand-in for the Google Maps v2 class
// com.google.android.gms.maps.model.BitmapDescriptorFactory: not the real library; makes icon
// descriptors from drawable resources.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}

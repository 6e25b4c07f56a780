/*
 * Holds the app's custom permission names for maps receiving and cloud messaging.
 */
package com.lanleza.taxi;

public final class Manifest
{
	public static final class permission
	{
		public static final String MAPS_RECEIVE = "com.lanleza.taxi.permission.MAPS_RECEIVE";
		public static final String C2D_MESSAGE = "com.lanleza.taxi.permission.C2D_MESSAGE";
	}
}

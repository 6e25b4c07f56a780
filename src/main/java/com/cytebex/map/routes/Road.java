/*
 * Plain data holder for a route: name, description, colour, width, duration, distance, and the
 * route as lists of point segments.
 */
package com.cytebex.map.routes;

import java.util.ArrayList;
import java.util.List;

public class Road {
    public String mName, mDescription;
    public Point[] mPoints;
    public int mColor, mWidth;
    public int durationRoad;
    public int distanceRoad;
    public List<ArrayList<Point>> mRoute = new ArrayList<ArrayList<Point>>();
    public Road() {
        mPoints = new Point[0];
    }
}

/*
 * Wraps a polygon response: an encoded polygon string and a bounding-box array of doubles, both
 * parcelled in that order. getPolygon decodes the string into an array of Point values with
 * DirectionsJSONParser.decodePoly.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cytebex.map.routes.DirectionsJSONParser;
import com.cytebex.map.routes.Point;

import java.util.ArrayList;

public class IQPolygonResponse extends EntityObject {
    public String polygons;
    public double[] boundingbox;

    public IQPolygonResponse() {
        super();
        // Only this constructor guarantees a non-null array. After a Parcel read, boundingbox is
        // whatever was written, including null.
        boundingbox = new double[0];
    }

    public IQPolygonResponse(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator<IQPolygonResponse> CREATOR = new Parcelable.Creator<IQPolygonResponse>() {

        public IQPolygonResponse createFromParcel(Parcel in) {
            return new IQPolygonResponse(in);
        }

        public IQPolygonResponse[] newArray(int size) {
            return new IQPolygonResponse[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(polygons);
        dest.writeDoubleArray(boundingbox);
    }

    @Override
    protected void readFromParcel(Parcel source) {
        polygons = source.readString();
        boundingbox = source.createDoubleArray();
    }

    /**
     * Returns null both when the string is null or empty and when decoding yields no points, so
     * callers must check for null before using the array.
     */
    public Point[] getPolygon() {
        if (!TextUtils.isEmpty(polygons)) {
            ArrayList<Point> polyPoints = DirectionsJSONParser.decodePoly(polygons);
            if (polyPoints.size() > 0) {
                Point[] points = new Point[polyPoints.size()];
                points = polyPoints.toArray(points);
                return points;
            }
        }
        return null;
    }
}

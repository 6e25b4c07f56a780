/*
 * Holds a polygon as a pipe-separated string of comma-separated coordinates and parses it into
 * Point objects on the first call to decode, caching the result. Only the raw string is written to
 * and read from a Parcel, and the parsed array is rebuilt from it when needed.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.cytebex.map.routes.Point;

import java.util.ArrayList;

public class PolygonKml extends EntityObject {
	
	public String points = null;
	
	protected Point[] decodePoints = null;

	public PolygonKml() {
		super();
	}

	public PolygonKml(Parcel in) {
		super(in);
	}

	/**
	 * Splits on '|' and then on ',' and builds each Point from the first two numbers, ignoring any
	 * third value; for example "1.5,2.5,0|3,4,0" gives two Points. Returns null while points is
	 * null, and afterwards keeps returning the cached array even if points changes.
	 */
	public Point[] decode() {
		if (decodePoints == null && points != null) {
			//"49.923199,27.67418,0|49.925439,27.682609,0"
			String[] latlngStringArray = points.split("\\|");
			String[] tokens;
			ArrayList<Point> pointArrayList = new ArrayList<Point>();
			for (String latlngString: latlngStringArray) {
				tokens = latlngString.split(",");
				Point point = new Point(Double.valueOf(tokens[0]), Double.valueOf(tokens[1]));
				pointArrayList.add(point);
			}
			decodePoints = pointArrayList.toArray(new Point[pointArrayList.size()]);
		}
		return decodePoints;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(points);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		points = in.readString();
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		public PolygonKml createFromParcel(Parcel in) {
			return new PolygonKml(in);
		}

		public PolygonKml[] newArray(int size) {
			return new PolygonKml[size];
		}
	};
}

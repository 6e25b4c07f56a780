/*
 * Order summary with a start place, an optional destination, optional waypoints and extra info,
 * carried through a Parcel and compared field by field. equalData combines four checks and logs
 * each mismatch; its helpers treat a null list and an empty waypoint list alike, and count a pair
 * of null add_info values as equal. fillCursor does nothing here, and getTableName and
 * getContentValues return null.
 */
package com.cytebex.datalayer.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.cytebex.db.DAOEntityObject;

import java.util.ArrayList;

public class ShortOrder extends DAOEntityObject {

	public Place where_from;
	
	public Place where_to;
	
	public ArrayList<Place> waypoints;
	
	public OrderAddInfo add_info;
	
	public ShortOrder() {
		super();
	}

	public ShortOrder(Parcel in) {
		super(in);
	}
	
	public ShortOrder(Cursor cursor) {
		super(cursor);
	}

	public ShortOrder(SQLiteDatabase db) {
		super(db);
	}

	@Override
	public void fillCursor(Cursor cursor) {
		
	}
	
	@Override
	public String getTableName() {
		return null;
	}

	@Override
	public ContentValues getContentValues() {
		return null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(where_from, 0);
		dest.writeParcelable(where_to, 0);
		// A null list is replaced with an empty one before toArray is called, so the field is
		// non-null after any write.
		if (waypoints == null) {
			waypoints = new ArrayList<Place>(); 
		}
		dest.writeParcelableArray(waypoints.toArray(new Place[waypoints.size()]), 0);
		dest.writeParcelable(add_info, 0);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		// These reads must follow the write order: parent data, then where_from, where_to,
		// waypoints and add_info.
		where_from = in.readParcelable(Place.class.getClassLoader());
		where_to = in.readParcelable(Place.class.getClassLoader());
		waypoints = readArrayList(in, Place.class);
		add_info = in.readParcelable(OrderAddInfo.class.getClassLoader());
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		public ShortOrder createFromParcel(Parcel in) {
			return new ShortOrder(in);
		}

		public ShortOrder[] newArray(int size) {
			return new ShortOrder[size];
		}
	};

	@Override
	public boolean equalData(EntityObject containObject) {
		boolean isEqual;
		// The cast means an argument of any other type throws ClassCastException.
		ShortOrder newOrder = (ShortOrder) containObject;

		// A null where_to on both sides counts as equal, and a null on only one side counts as
		// unequal.
		boolean isEqualingWhereTo = true;
		if (where_to != null) {
			isEqualingWhereTo = where_to.equalData(newOrder.where_to);
		} else if (newOrder.where_to != null) {
			isEqualingWhereTo = false;
		}
		isEqual = isEqualingWhereTo;
		if (!isEqual) {
			logComparing("where_to", newOrder.where_to, where_to);
		}
		
		// Unlike where_to, this calls equalData on the other order's where_from, which therefore
		// must be non-null. All four checks run even after an earlier mismatch, so every differing
		// field gets logged.
		boolean currentEqualing = newOrder.where_from.equalData(where_from);
		isEqual &= currentEqualing;
		if (!currentEqualing) {
			logComparing("where_from", newOrder.where_from, where_from);
		}
		currentEqualing = containPlaceArray(newOrder.waypoints, waypoints);
		isEqual &= currentEqualing;
		if (!currentEqualing) {
			logComparing("waypoints", newOrder.waypoints, waypoints);
		}
		currentEqualing = safeContainAddInfo(newOrder.add_info, add_info);
		isEqual &= currentEqualing;
		if (!currentEqualing) {
			logComparing("add_info", newOrder.add_info, add_info);
		}
		return isEqual;
	}
	
	/**
	 * Returns true when both are null and false when only one is null; otherwise it uses equalData
	 * of the first object.
	 */
	public boolean safeContainAddInfo(OrderAddInfo info1, OrderAddInfo info2) {
		boolean isEqualingAddinfo = false;
		if (info1 == null && info2 == null) {
			isEqualingAddinfo = true;
		} else if (info1 != null && info2 != null) {
			return info1.equalData(info2);
		}
		return isEqualingAddinfo;
	}
	
	/**
	 * Apart from the empty-equals-null rule, the lists must be the same size and match pairwise in
	 * order; for example [A,B] against [B,A] is false even though they hold the same places.
	 */
	public boolean containPlaceArray(ArrayList<Place> arr1, ArrayList<Place> arr2) {
		boolean isEqualData = true;
		// empty lists are treated the same as missing ones
		if (arr1 != null && arr1.isEmpty()) arr1 = null;
		if (arr2 != null && arr2.isEmpty()) arr2 = null;
		if (arr1 == null && arr2 == null) {
			return true;
		} else if (arr1 != null && arr2 != null) {
			if (arr1.size() == arr2.size()) {
				int size = arr1.size();
				Place obj1, obj2;
				for (short i = 0; i < size; i++) {
					obj1 = arr1.get(i);
					obj2 = arr2.get(i);
					if (!obj1.equalData(obj2)) {
						return false;
					}
				}
			} else {
				isEqualData = false;
			}
		} else {
			isEqualData = false;
		}
		return isEqualData;
	}
	
	/**
	 * where_from must be non-null here.
	 */
	public String getWhereFromLabel() {
		return where_from.getFullPlaceName();
	}
	
	public boolean isHasWaypoints() {
		return waypoints != null && !waypoints.isEmpty();
	}
	
	/**
	 * A missing destination alone is what marks the order as in-city.
	 */
	public boolean isInByCity() {
		return where_to == null;
	}
}

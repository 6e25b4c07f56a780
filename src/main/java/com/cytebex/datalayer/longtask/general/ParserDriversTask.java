/*
 * Requests the get-drivers-around action for a position and keeps a local list of drivers up to
 * date from each response. The current list goes out as a JSON array with each request.
 * successReceivingData applies the reported new, changed and deactivated drivers to that list on
 * the calling thread. It then posts one listener callback per kind of change to the UI thread,
 * followed by postInvalidate. startTask or changePosition supplies the coordinates.
 */
package com.cytebex.datalayer.longtask.general;

import android.content.Context;

import com.cytebex.datalayer.entity.DriversAroundInfo;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.ShortDriverInfo;
import com.cytebex.datalayer.longtask.base.LongTaskAbstract;

import java.util.ArrayList;

public class ParserDriversTask extends LongTaskAbstract {

	public static final String STORAGE_KEY = "array_drivers";
	
	final String ACTION = "get-drivers-around";
	
	/**
	 * This list is changed in place by successReceivingData, and getStorage returns this same
	 * instance rather than a copy.
	 */
	private ArrayList<ShortDriverInfo> storage = new ArrayList<>();

	public ParserDriversTask(Context context) {
		super(context);
	}

	@Override
	protected String getAction() {
		return ACTION;
	}
	
	@Override
	protected void preInitRequestParams() {
		// A null or empty list removes the parameter instead of sending an empty array.
		if (getStorage() != null && getStorage().size() > 0) {
			addDataParam(STORAGE_KEY, EntityObject.toJsonArray(getStorage()));
		} else
			removeParam(STORAGE_KEY);
	}
	
	/**
	 * The coordinates are set before the task starts, so they are already among the parameters
	 * when it begins.
	 */
	public void startTask(double fromLat, double fromLng, OnListenerParserDrivers l) {
		changePosition(fromLat, fromLng);
		super.startTask(l);
	}
	
	@Override
	protected OnListenerParserDrivers getOnListenerParser() {
		// A listener of any other type yields null, and each callback below checks for that before
		// calling.
		return super.getOnListenerParser() instanceof OnListenerParserDrivers ? (OnListenerParserDrivers)super.getOnListenerParser() : null;
	}
	
	@Override
	protected Class<? extends EntityObject> getResponseClass(String action) {
		return DriversAroundInfo.class;
	}
	
	/**
	 * The coordinates are stored as decimal strings, so 50.45 becomes "50.45", and all is always
	 * sent as "0".
	 */
	public void changePosition(double fromLat, double fromLng) {
		addDataParam("latitude", String.valueOf(fromLat));
		addDataParam("longitude", String.valueOf(fromLng));
		addDataParam("all", "0");
	}

	@Override
	protected void successReceivingData(final EntityObject result) {
		
		// Any of the four change blocks can set this flag, and it decides whether postInvalidate
		// is posted once at the end.
		boolean needInvalidate = false;
		
		final DriversAroundInfo aroundInfo = (DriversAroundInfo)result;
		
		if (aroundInfo.data.size() > 0) {
			needInvalidate = true;
			// New drivers are appended as given, with no check against ids already stored.
			getStorage().addAll(aroundInfo.data);
			runCodeInUIThread(new Runnable() {
				
				@Override
				public void run() {
					// The listener is looked up under listenerLock when the runnable runs on the
					// UI thread, not when it is posted.
					synchronized (listenerLock) {
						if (getOnListenerParser() != null)
							getOnListenerParser().addNewDrivers(ParserDriversTask.this, aroundInfo.data);
					}
				}
			});
		}
		
		if (aroundInfo.change_status_drivers.size() > 0) {
			needInvalidate = true;

			// Only entries already stored under a matching id get the new status; unknown ids are
			// skipped here, but the listener still receives the full change list.
			for (ShortDriverInfo info : aroundInfo.change_status_drivers) {
				ShortDriverInfo temp = get(info.id);
				if (temp != null) {
					temp.status = info.status;
				}
			}
			runCodeInUIThread(new Runnable() {
				
				@Override
				public void run() {
					synchronized (listenerLock) {
						if (getOnListenerParser() != null)
							getOnListenerParser().changeStatusDrivers(ParserDriversTask.this, aroundInfo.change_status_drivers);
					}
				}
			});
		}
		
		if (aroundInfo.change_location_drivers.size() > 0) {
			needInvalidate = true;
			
			// Only the coordinates are copied. For example, stored driver 7 with a location update
			// for id 7 gets the new latitude and longitude and keeps its status.
			for (ShortDriverInfo info : aroundInfo.change_location_drivers) {
				ShortDriverInfo temp = get(info.id);
				if (temp != null) {
					temp.latitude = info.latitude;
					temp.longitude = info.longitude;
				}
			}
			
			runCodeInUIThread(new Runnable() {
				@Override
				public void run() {
					synchronized (listenerLock) {
						if (getOnListenerParser() != null)
							getOnListenerParser().changeLocationDrivers(ParserDriversTask.this, aroundInfo.change_location_drivers);
					}
				}
			});
		}
		
		if (aroundInfo.deactive_drivers.length > 0) {
			needInvalidate = true;
			
			// Each deactivated id is looked up and its entry removed. For example, with stored ids
			// 3 and 5 and deactive_drivers [5], only driver 3 remains.
			for (int i = 0; i < aroundInfo.deactive_drivers.length; i++) {
				getStorage().remove(get(aroundInfo.deactive_drivers[i]));
			}
			
			runCodeInUIThread(new Runnable() {
				@Override
				public void run() {
					synchronized (listenerLock) {
						if (getOnListenerParser() != null) 
							getOnListenerParser().deactiveDrivers(ParserDriversTask.this, aroundInfo.deactive_drivers);
					}
				}
			});
		}
		
		// Posted once per response, after whichever specific callbacks were posted above.
		if (needInvalidate) {
			runCodeInUIThread(new Runnable() {
				@Override
				public void run() {
					synchronized (listenerLock) {
						if (getOnListenerParser() != null) {
							getOnListenerParser().postInvalidate(ParserDriversTask.this);
						}
					}
				}
			});
		}
	}
	
	/**
	 * A linear scan that skips null entries and returns the first driver with the id, or null if
	 * none matches.
	 */
	protected ShortDriverInfo get(int id) {
		for (ShortDriverInfo info : getStorage()) {
			if (info != null && info.id == id)
				return info;
		}
		return null;
	}

	public ArrayList<ShortDriverInfo> getStorage() {
		return storage;
	}

	/**
	 * Replaces the list instance, so later responses change and send the new list.
	 */
	public void setStorage(ArrayList<ShortDriverInfo> storage) {
		this.storage = storage;
	}
}

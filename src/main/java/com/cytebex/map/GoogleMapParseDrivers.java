/*
 * Map screen that gets driver positions from a ParserDriversTask and shows them on the driver
 * overlay. startRequest starts the task at the client marker's current coordinates, with this
 * object as the listener. Add, move, status and remove callbacks change the overlay without
 * repopulating it, and the postInvalidate callback then commits the overlay and requests a redraw.
 * setData and getData save and restore the driver list through the task's storage, and stop ends
 * the task.
 */
package com.cytebex.map;

import android.content.Context;

import com.google.android.maps.MapView;
import com.cytebex.datalayer.entity.ShortDriverInfo;
import com.cytebex.datalayer.longtask.base.LongTaskAbstract;
import com.cytebex.datalayer.longtask.general.OnListenerParserDrivers;
import com.cytebex.datalayer.longtask.general.ParserDriversTask;

import java.util.ArrayList;

public class GoogleMapParseDrivers extends GoogleMapWithGeoCoderAndNearestPlaces implements OnListenerParserDrivers {
	ParserDriversTask parserDriversTask;

	public GoogleMapParseDrivers(MapView gMap, Context context, boolean isMyLocationEnabled) {
		super(gMap, context, isMyLocationEnabled);
		parserDriversTask = new ParserDriversTask(context);
	}

	@Override
	public void startRequest() {
		// If the client marker has no point yet, both coordinates passed are -360.
		parserDriversTask.startTask(getLatitudeFromUserMarket(), getLongitudeFromUserMarket(), this);
	}

	/**
	 * Puts a saved list back into the task's storage and onto the map, committing and redrawing at
	 * once instead of waiting for a task callback.
	 */
	public void setData(ArrayList<ShortDriverInfo> items) {
		parserDriversTask.setStorage(items);
		notifyNewDrivers(items);
		getDriverItemOverlay().commit();
		gMap.postInvalidate();
	}

	public ArrayList<ShortDriverInfo> getData() {
		return parserDriversTask.getStorage();
	}

	@Override
	public void notifySuccessAfterErrorConnection(LongTaskAbstract sender) {

	}

	@Override
	public void errorParsingTask(LongTaskAbstract sender, int error_status, String error_message) {

	}

	/**
	 * New drivers and moved drivers take the same path: markers with a known id are replaced,
	 * others are added.
	 */
	@Override
	public void addNewDrivers(ParserDriversTask sender, ArrayList<ShortDriverInfo> shortDriverInfo) {
		notifyNewDrivers(shortDriverInfo);
	}

	@Override
	public void changeLocationDrivers(ParserDriversTask sender, ArrayList<ShortDriverInfo> shortDriverInfo) {
		notifyChangeLocationDrivers(shortDriverInfo);
	}

	@Override
	public void changeStatusDrivers(ParserDriversTask sender, ArrayList<ShortDriverInfo> shortDriverInfo) {
		notifyChangeStatusDrivers(shortDriverInfo);
	}

	@Override
	public void deactiveDrivers(ParserDriversTask sender, int[] deactiveDrivers) {
		notifyRemoveDrivers(deactiveDrivers);
	}

	/**
	 * Repopulates the overlay after a batch of callbacks; postInvalidate queues the redraw, so
	 * this may be called off the UI thread.
	 */
	@Override
	public void postInvalidate(ParserDriversTask sender) {
		getDriverItemOverlay().commit();
		gMap.postInvalidate();

	}

	/**
	 * The task is stopped only if it exists; GoogleMapBase.destroy calls this first.
	 */
	@Override
	public void stop() {
		if (parserDriversTask != null) {
			parserDriversTask.stopTask();
		}
	}

}

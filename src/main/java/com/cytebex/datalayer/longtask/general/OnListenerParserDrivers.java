/*
 * Callbacks that ParserDriversTask posts after it applies a server response to its driver list:
 * added drivers, status updates, location updates, deactivated ids, and one postInvalidate
 * whenever any of these occurred.
 */
package com.cytebex.datalayer.longtask.general;

import com.cytebex.datalayer.entity.ShortDriverInfo;
import com.cytebex.datalayer.longtask.base.OnListenerParser;

import java.util.ArrayList;

public interface OnListenerParserDrivers extends OnListenerParser {
	void addNewDrivers(ParserDriversTask task, ArrayList<ShortDriverInfo> newDrivers);
	
	void changeStatusDrivers(ParserDriversTask task, ArrayList<ShortDriverInfo> changeStatusDrivers);
	
	void changeLocationDrivers(ParserDriversTask task, ArrayList<ShortDriverInfo> changeLocationDrivers);
	
	void deactiveDrivers(ParserDriversTask task, int[] deActiveDrivers);
	
	void postInvalidate(ParserDriversTask task);
}

/*
 * Events delivered by the taximeter service broadcast; AbstractTaximeterServiceBroadcast calls
 * each one from onReceive for its matching method code.
 */
package com.lanleza.taximeter;

import android.location.Location;

import com.cytebex.datalayer.entity.taximeter.Session;
import com.cytebex.datalayer.entity.taximeter.StateMessage;

public interface TaximeterLogicCoreCallbacks
{
    public void onReceiveSession(Session session);
    public void onReceiveLocation(Location location, StateMessage stateMessage);
    public void sessionDidReset();

    public void notifyOpenTaxometerForOrderFixedTariff();
    public void notifyAutoArriveEvent();
}

/*
 * Carries taximeter service events inside the app as broadcasts. Each static send method builds an
 * intent on a single action, with a short "method" code plus parcelable extras, limits it to this
 * package and sends it. A registered subclass's onReceive reads the code back and calls the
 * matching TaximeterLogicCoreCallbacks method. Sender and receiver must agree on the codes and
 * extra keys, and a subclass only sees events sent while it is registered.
 */
package com.lanleza.taximeter;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.cytebex.datalayer.entity.taximeter.Session;
import com.cytebex.datalayer.entity.taximeter.StateMessage;

/**
 * Класс, который умеет принимать широковещательные сообщения по работе внутренней логики сервиса
 * - новая сессия
 * - новые данные о местоположении
 */
public abstract class AbstractTaximeterServiceBroadcast extends AbstractBroadcastReceiver implements TaximeterLogicCoreCallbacks
{
    public static final String ACTION_BROADCAST = "com.lanleza.taximeter.TaximeterServiceMethods";

    /**
     * Codes carried in the "method" extra; each maps to one callback in onReceive, so a new code
     * needs both a sender and a case below.
     */
    public static final short METHOD_RECEIVE_SESSION = 1;
    public static final short METHOD_RECEIVE_LOCATION = 2;
    public static final short METHOD_SESSION_DID_RESET = 3;
    public static final short METHOD_NOTIFY_OPEN_TAXOMETER = 4;
    public static final short METHOD_NOTIFY_AUTO_ARRIVE = 5;

    /**
     * Конструктор установит Action в BroadcastReceiver
     */
    public AbstractTaximeterServiceBroadcast() {
        super(ACTION_BROADCAST);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing "method" key reads as 0, which matches no case, so such an intent is
            // ignored without error.
            short method = extras.getShort("method");
            switch (method) {
                case METHOD_RECEIVE_SESSION:
                    onReceiveSession((Session) extras.getParcelable("session"));
                    break;

                case METHOD_RECEIVE_LOCATION:
                    onReceiveLocation((Location) extras.getParcelable("location"), (StateMessage) extras.getParcelable("stateMessage"));
                    break;

                case METHOD_SESSION_DID_RESET:
                    sessionDidReset();
                    break;

                case METHOD_NOTIFY_OPEN_TAXOMETER:
                    notifyOpenTaxometerForOrderFixedTariff();
                    break;

                case METHOD_NOTIFY_AUTO_ARRIVE:
                    notifyAutoArriveEvent();
                    break;
            }
        } else {
            // An intent with no extras at all fails loudly, unlike an unknown code, which is
            // ignored.
            throw new IllegalStateException("onReceive empty Intent Bundle");
        }
    }

    public static void sendSession(Context context, Session session) {
        try {
            // setPackage confines delivery to receivers in this app; any exception while sending
            // is swallowed, so the caller never learns that a send failed.
            context.sendBroadcast(createBroadcastIntent(METHOD_RECEIVE_SESSION).setPackage(context.getPackageName()).putExtra("session", session));
        } catch (Exception e) { }
    }

    public static void sendLocation(Context context, Location location, StateMessage stateMessage) {
        try {
            context.sendBroadcast(createBroadcastIntent(METHOD_RECEIVE_LOCATION).setPackage(context.getPackageName()).putExtra("location", location).putExtra("stateMessage", stateMessage));
        } catch (Exception e) { }
    }

    public static void sessionDidReset(Context context) {
        try {
            context.sendBroadcast(createBroadcastIntent(METHOD_SESSION_DID_RESET).setPackage(context.getPackageName()));
        } catch (Exception e) { }
    }

    public static void notifyOpenTaxometerForOrderFixedTariff(Context context) {
        try {
            context.sendBroadcast(createBroadcastIntent(METHOD_NOTIFY_OPEN_TAXOMETER).setPackage(context.getPackageName()));
        } catch (Exception e) { }
    }

    public static void notifyAutoArriveEvent(Context context) {
        try {
            context.sendBroadcast(createBroadcastIntent(METHOD_NOTIFY_AUTO_ARRIVE).setPackage(context.getPackageName()));
        } catch (Exception e) { }
    }

    /**
     * Every outgoing intent is built here, so all senders use the same action and "method" key.
     */
    protected static Intent createBroadcastIntent(short method) {
        return new Intent(ACTION_BROADCAST).putExtra("method", method);
    }
}

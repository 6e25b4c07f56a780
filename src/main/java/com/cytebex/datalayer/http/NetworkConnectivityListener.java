/*
 * Turns connectivity-change broadcasts into Handler messages for any number of registered handlers
 * and keeps the last seen state. Callers pair startListening with stopListening: the receiver is
 * registered on the first start and unregistered on the matching last stop, while registerHandler
 * and unregisterHandler change who is told. All shared fields are guarded by the instance lock,
 * which the receiver also takes.
 */
package com.cytebex.datalayer.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches the CONNECTIVITY_ACTION broadcasts and, on each one, sends every registered handler a
 * message with the "what" it was registered with. One instance is shared by all requests:
 * startListening and stopListening are counted, so the broadcasts are watched until the last
 * listener stops.
 */
public class NetworkConnectivityListener {

	public enum State {
		UNKNOWN,
		CONNECTED,
		NOT_CONNECTED
	}

	private static NetworkConnectivityListener instance;

	/**
	 * One message code per handler; registering the same handler again replaces its code.
	 */
	private final Map<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();

	private Context mContext;

	/**
	 * UNKNOWN until a broadcast arrives after listening starts, and again after the last stop.
	 */
	private State mState = State.UNKNOWN;

	private int mListeners;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
				return;
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			synchronized (NetworkConnectivityListener.this) {
				// A broadcast already queued when the last listener stopped is dropped.
				if (mListeners == 0)
					return;
				mState = noConnectivity ? State.NOT_CONNECTED : State.CONNECTED;
				for (Map.Entry<Handler, Integer> entry : mHandlers.entrySet()) {
					Handler target = entry.getKey();
					// Each message is handled on its handler's own thread, not in this receiver.
					target.sendMessage(target.obtainMessage(entry.getValue()));
				}
			}
		}
	};

	private NetworkConnectivityListener() {
	}

	public static synchronized NetworkConnectivityListener getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkConnectivityListener();
		}
		return instance;
	}

	public synchronized void startListening(Context context) {
		mListeners++;
		// Only the first start registers the receiver, using the application context so no
		// activity is held.
		if (mListeners == 1) {
			mContext = context.getApplicationContext();
			mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	public synchronized void stopListening() {
		// Extra stop calls are ignored, so the count never goes below zero.
		if (mListeners == 0)
			return;
		mListeners--;
		if (mListeners == 0) {
			mContext.unregisterReceiver(mReceiver);
			mContext = null;
			mState = State.UNKNOWN;
		}
	}

	public synchronized void registerHandler(Handler target, int what) {
		mHandlers.put(target, what);
	}

	public synchronized void unregisterHandler(Handler target) {
		mHandlers.remove(target);
	}

	public synchronized State getState() {
		return mState;
	}
}

/*
 * Extends the asynchronous client so that a request in progress is cut off when the device loses
 * its network connection. execute registers a Handler with NetworkConnectivityListener, then hands
 * off to the superclass. Connectivity messages reach handleMessage, which stops the request unless
 * the state is CONNECTED. notifySuccess, notifyError and close unregister again. mLock guards
 * isRegistering so each registration is paired with one unregistration, and monitoring happens
 * only when a Context was given.
 */
package com.cytebex.datalayer.http;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cytebex.AbstractApplication;

import java.io.IOException;

/**
 * Класс, который позволяет создавать HTTP запросы на Android пл¬атформе с помощью API
 * предоставляемого разработчикам. Таким образом выполняется наибольшее количество HTTP-методов
 * такие как Get и Post методы. В данном классе мы основывываемся как раз на {@link java.net.HttpURLConnection}
 * API предоставленный производителями Android.<br>
 * Во время запроса отслеживается состояние сети; при потере соединения запрос прерывается.
 */
public class AndroidHttpClient extends AsyncHttpClient implements Handler.Callback{

	public static final String ERROR_SERVER_NO_FOUND = "Сервер не доступен";

	public static final String ERROR_IS_UNREACHABLE = "Ой! При подключении к интернету произошла ошибка!"
			+ " Проверьте интернет подключение и повторите попытку!";

	/**
	 * Started only when the client is built off the main thread, so that the handler has a looper
	 * to receive connectivity messages on.
	 */
	final HandlerThread threadHandler = new HandlerThread("NetWorkListener");

	private static final int NETWORKING_LISTENER = 1;

	private final Object mLock = new Object();
	
	boolean isRegistering = false;

	protected Context context;

	final Handler networkingHandler;

	public AndroidHttpClient() {
		super();
		// On the main thread, Handler(this) binds to the main looper, which already exists, so no
		// extra thread is needed.
		if (isMainThread()) {
			networkingHandler = new Handler(this);
		} else {
			//Use handler for registerHandler network state broadcast events.
			threadHandler.start();
			networkingHandler = new Handler(threadHandler.getLooper(), this);
		}
	}

	public AndroidHttpClient(Context context) {
		this();
		this.context = context;
		setUserAgent(AbstractApplication.getUserAgent(context));
		mThis = this;
	}

	@Override
	public String execute(String url, String method, int delay) throws IOException, InterruptedException {
		if (networkingHandler != null) {
			synchronized (mLock){
				// The flag stops a second registration while one request is still monitored; with
				// the no-argument constructor the context is null and monitoring is skipped.
				if (!isRegistering && context != null) {
					Context context = this.context.getApplicationContext();
					NetworkConnectivityListener networkConnectivityListener = NetworkConnectivityListener.getInstance(context);
					networkConnectivityListener.registerHandler(networkingHandler, NETWORKING_LISTENER);
					networkConnectivityListener.startListening(context);
					isRegistering = true;
				}
			}
		}
		return super.execute(url, method, delay);
	}

	@Override
	protected void notifySuccess(String response) {
		// The request is over, so connectivity changes must no longer abort anything before the
		// result is delivered.
		unregister();
		super.notifySuccess(response);
	}

	@Override
	protected void notifyError(IOException ex) {
		unregister();
		super.notifyError(ex);
	}

	private void unregister() {
		if (networkingHandler != null)  {
			synchronized (mLock){
				if (isRegistering && context != null)  {
					Context context = this.context.getApplicationContext();
					//Stop listening broadcast NETWORKING_STATE
					NetworkConnectivityListener networkConnectivityListener = NetworkConnectivityListener.getInstance(context);
					networkConnectivityListener.stopListening();
					//Unregister handler
					networkConnectivityListener.unregisterHandler(networkingHandler);
					isRegistering = false;
				}
			}
		}
	}
	
	@Override
	public boolean handleMessage(Message message) {
		synchronized (mLock){
			// Messages still queued after unregister() find the flag false and are ignored.
			if (isRegistering) {
				if (message.what == NETWORKING_LISTENER) {
					NetworkConnectivityListener networkConnectivityListener = NetworkConnectivityListener.getInstance(context.getApplicationContext());
					NetworkConnectivityListener.State state = networkConnectivityListener.getState();
					if (state != NetworkConnectivityListener.State.CONNECTED) {
						// Interrupting first ends a pre-request sleep with InterruptedException,
						// which is reported as NETWORK_IS_UNREACHABLE; abortConnection then
						// disconnects on its own thread.
						interruptThread();
						abortConnection();
					}
				}
			}
			return true;
		}
	}
	
	@Override
	public boolean close() {
		unregister();
		threadHandler.quit();
		return super.close();
	}
	
	@Override
	public void finalize() throws Throwable {
		context = null;
		super.finalize();
	}
}

package com.cytebex.datalayer.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Данный класс создан для асинхронного выполнения запроса к серверу.<br>
 * Апо умолчанию метод запроса - Get. И таймаут пребывания в запросе, по умолчанию 1 минута ждет
 * получения данных с сервера и 15 секунд подключения.
 */
public class AsyncHttpClient extends HttpClient {

	private final Object mLock = new Object();

	protected final int MAX_SLEEP_DELAY = 30000;

	protected final Handler handlerUIThread;

	protected AsyncHttpClientProtocol asyncHttpClientProtocol;

	private boolean isAsync = Boolean.TRUE;

	private int sleep = -1;

	private Thread thread;

	protected AsyncHttpClient mThis;

	public AsyncHttpClient() {
		super();

		// The callback handler exists only when the client is built on the main thread. Otherwise
		// runCodeInUIThread runs callbacks directly on the worker thread.
		if (isMainThread()) {
			handlerUIThread = new Handler();
		} else {
			handlerUIThread = null;
		}

		// A subclass constructor sets this again. Callbacks and the worker thread always go
		// through mThis.
		mThis = this;
	}

	/**
	 * Установить задержку в миллисекундах перед выполнением запроса к серверу.<br>
	 * 100 миллисекунды = одна десятая секунда<br>
	 * 1000 миллисекунды = одна секунда<br>
	 * 10000 миллисекунды = 10 секунд<br>
	 * 30000 миллисекунды = 30 секунд<br>
	 * 60000 миллисекунды = 1 минута
	 * 
	 * По умолчанию равно -1.<br>
	 * Установив данный параметр, каждый последующий запрос на сервер будет вызываться
	 * через установленное время (не более 30 секунд). Если установить значения меньше или равно нулю, работа идет в
	 * штатную работу (т.е. без таймаута).
	 * 
	 */
	public void setSleep(int sleep) {
		this.sleep = sleep;
	}

	/**
	 * Получить переменную ожидания в миллисекундах
	 * 
	 * @return
	 */
	public int getSleep() {
		return sleep;
	}

	protected boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public void setAsyncHttpClientProtocol(AsyncHttpClientProtocol asyncHttpClientProtocol) {
		synchronized (mLock) {
			this.asyncHttpClientProtocol = asyncHttpClientProtocol;
		}
	}

	public void runCodeInUIThread(Runnable runnableCode) {
		if (handlerUIThread != null) {
			handlerUIThread.post(runnableCode);
		} else {
			runnableCode.run();
		}
	}

	protected void notifySuccess(final String response) {
		runCodeInUIThread(new Runnable() {

			@Override
			public void run() {
				// The callback runs under mLock, the same lock setAsyncHttpClientProtocol uses. A
				// callback that runs after close() sees a null protocol and is skipped.
				synchronized (mLock) {
					if (mThis.asyncHttpClientProtocol != null) {
						mThis.asyncHttpClientProtocol.onSuccess(mThis, response);
					}
				}
			}
		});
	}

	protected void notifyError(final IOException ex) {
		runCodeInUIThread(new Runnable() {

			@Override
			public void run() {
				synchronized (mLock) {
					if (mThis.asyncHttpClientProtocol != null) {
						mThis.asyncHttpClientProtocol.onError(mThis, ex);
					}
				}
			}
		});

	}

	public void start(final String url, final String method, final int delay,
			AsyncHttpClientProtocol asyncHttpClientProtocol) {
		if (asyncHttpClientProtocol != null) {
			setAsyncHttpClientProtocol(asyncHttpClientProtocol);
		}

		if (isAsync) {
			synchronized (mLock) {

				// Only the latest worker thread is tracked. When it finishes it clears the field,
				// so a later interruptThread does nothing.
				thread = new Thread(new Runnable() {

					@Override
					public void run() {
						_httpRequest(url, method, delay);
						synchronized (mLock) {
							if (thread == Thread.currentThread()) {
								thread = null;
							}
						}
					}
				});

				try {
					thread.start();
				} catch (InternalError e) {
					//не могу стартовать поток
				}
			}
		} else {
			_httpRequest(url, method, delay);
		}
	}

	/**
	 * Every outcome ends in exactly one callback. An interrupt during the delay sleep is reported
	 * as NETWORK_IS_UNREACHABLE. Other exceptions, such as IllegalArgumentException for a null
	 * parameter value, are wrapped in an IOException.
	 */
	private void _httpRequest(final String url, final String method, final int delay) {
		try {
			String response = mThis.execute(url, method, delay);
			notifySuccess(response);
		} catch (IOException e) {
			notifyError(e);
		} catch (InterruptedException e) {
			notifyError(new IOException(NETWORK_IS_UNREACHABLE));
		} catch (Exception e) {
			notifyError(new IOException("Create network connection finished with error - " + e.getMessage()));
		}
	}

	/**
	 * Выполнить запрос в синхронном режиме.<br>
	 * Перед запросом выполняется задержка delay, если она больше нуля, иначе задержка sleep.
	 * 
	 * @param url
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 * 
	 */
	public String execute(String url, String method, int delay) throws IOException, InterruptedException {
		// An explicit delay overrides the sleep setting. For example, delay 0 with sleep 5000
		// waits 5 s, and delay 45000 waits only 30 s because of the cap in sleep().
		if (delay > 0) {
			sleep(delay);
		} else if (sleep > 0) {
			sleep(sleep);
		}
		return super.execute(url, method);
	}

	protected void sleep(int delay) throws InterruptedException {
		if (delay > 0) {
			Thread.sleep(delay > MAX_SLEEP_DELAY ? MAX_SLEEP_DELAY : delay);
		}
	}

	@Override
	public boolean close() {
		// The protocol is cleared first so that nothing reaches the listener. Then the worker
		// thread is interrupted and the connection is aborted.
		setAsyncHttpClientProtocol(null);
		interruptThread();
		return super.close();
	}
	
	protected void interruptThread() {
		synchronized (mLock) {
			if (thread != null) {
				thread.interrupt();
				thread = null;
			}
		}
	}

	public void setAsync(boolean isAsync) {
		this.isAsync = isAsync;
	}

	public boolean isAsync() {
		return isAsync;
	}
	
}

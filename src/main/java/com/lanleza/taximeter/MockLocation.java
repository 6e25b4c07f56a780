/*
 * Replays a stored route through Android's location system as a test provider named TEST.
 * startMockingLocation registers and enables that provider, then defines a runnable that sends one
 * point per run and reposts itself after the recorded time gap to the next point. The points come
 * from a server track for a given order id or, after a one-second timer, from GeoJsonRoute.
 * currentPosition is shared by the runnable and setStartPosition, and stopMockingLocation clears
 * the location and removes the pending runnable.
 */
package com.lanleza.taximeter;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.cytebex.datalayer.commands.drivers.IQLoadTaximeterPoints;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.TaximeterPoints;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;
import com.cytebex.test.GeoJsonRoute;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

public class MockLocation
{
    final LocationManager mLocationManager;
    final Context mContext;
    final List<Location> allMockedPositions = new ArrayList<Location>();

    Handler iteratorLocationHandler = null;
    Runnable iteratorLocationRunner = null;

    /**
     * Divisor for the gap between points: 1 plays the route in real time, and 2 would halve every
     * delay.
     */
    final int ACCELERATION_SPEED_MOVING = 1;

    public static final String TEST_PROVIDER = "TEST";

    public MockLocation(LocationManager location_manager, Context context) {
        mLocationManager = location_manager;
        mContext = context;
    }

    public boolean startMockingLocation(final Long emulateRemoteOrderId)
    {
        // Without a registered test provider there is nowhere to push points, so nothing is
        // scheduled and the caller gets false.
        if (!registerMockingProvider()) {
            return false;
        }

        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, and every point is then sent on that thread.
        iteratorLocationHandler = new Handler();
        iteratorLocationRunner = new Runnable()
        {
            @Override
            public void run()
            {
                // getAndIncrement returns the index to send now and advances the shared counter;
                // once the index passes the end of the list, nothing more is sent or reposted.
                int nextPosition = currentPosition.getAndIncrement();
                if (nextPosition < allMockedPositions.size()) {
                    Location nextLocation = allMockedPositions.get(nextPosition);
                    long timeOfNextLocation = nextLocation.getTime();

                    // Make needed metadata for setTestProviderLocation
                    try {
                        // If the lookup or the call fails, only a stack trace is printed and the
                        // point is still sent.
                        Method locationJellyBeanFixMethod = Location.class.getMethod("makeComplete");
                        if (locationJellyBeanFixMethod != null)
                            locationJellyBeanFixMethod.invoke(nextLocation);
                    } catch (Exception e) { e.printStackTrace(); }

                    Log.d("TEST_PROVIDER", "send test location #" + nextPosition + ": " + nextLocation.toString());
                    mLocationManager.setTestProviderLocation(TEST_PROVIDER, nextLocation);

                    // Планируем отправку следующих эмулированных данных на исходе новейшей точки
                    if (nextPosition + 1 < allMockedPositions.size()) {
                        Location followingLocation = allMockedPositions.get(nextPosition + 1);
                        // The delay is the difference between the points' recorded times divided
                        // by the speed factor; points stamped 1000 ms and 4000 ms with factor 1
                        // give a 3000 ms delay before the next run.
                        long followingDiff = (followingLocation.getTime() - timeOfNextLocation) / ACCELERATION_SPEED_MOVING;
                        iteratorLocationHandler.postDelayed(iteratorLocationRunner, followingDiff);
                    }
                }
            }
        };


        // Если в приложении задан номер заказа для которого нужно эмулировать трек движения, тогда
        // начинаем закачку трека от сервера и после закачки запускаем эмуляцию
        if (emulateRemoteOrderId != null && emulateRemoteOrderId > 0) {
            IQLoadTaximeterPoints loadTaximeterPoints = new IQLoadTaximeterPoints(this.mContext);
            loadTaximeterPoints.start(emulateRemoteOrderId, new IQWebServiceProtocol() {
                @Override
                public void successResult(IQWebService sender, EntityObject response) {
                    TaximeterPoints loadedPositions = (TaximeterPoints) response;
                    try {
                        // The list is replaced rather than extended, so a second load does not
                        // append to an earlier route; currentPosition is left as it was.
                        allMockedPositions.clear();
                        allMockedPositions.addAll(loadedPositions.getRoute(TEST_PROVIDER));
                        // An empty track only shows a toast and the runnable is never posted,
                        // although startMockingLocation has already returned true.
                        if (allMockedPositions.size() > 0) {
                            Toast.makeText(mContext, "Трек заказа №" + String.valueOf(emulateRemoteOrderId)+" загружен. [" + allMockedPositions.size() + " точек]\r\nНачинаем эмуляцию. Скорость: " + ACCELERATION_SPEED_MOVING + "x", Toast.LENGTH_SHORT).show();
                            iteratorLocationHandler.post(iteratorLocationRunner);
                        } else {
                            Toast.makeText(mContext, "Трек не был загружен или он пустой", Toast.LENGTH_SHORT).show();
                        }
                    } catch (UnsupportedEncodingException | JSONException e) {
                        Toast.makeText(mContext, "Произошла ошибка при загрузке трека. " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void errorResult(IQWebService sender, int errorCodeReason, String errorMessage) {
                    Toast.makeText(mContext, "Произошла ошибка при загрузке трека. " + errorMessage, Toast.LENGTH_SHORT).show();
                }
            });

            Toast.makeText(mContext, "Запуск загрузки трека для эмуляции заказа №" + emulateRemoteOrderId, Toast.LENGTH_LONG).show();
        }
        else {
            // Загрузка тестового маршрута
            final Timer loadTestRouteDelay = new Timer();
            // The route is parsed on the Timer's own thread after one second, while the runnable
            // is posted to the handler's thread; cancel in finally ends the timer after this
            // single run, whether parsing succeeds or throws.
            loadTestRouteDelay.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        allMockedPositions.clear();
                        allMockedPositions.addAll(GeoJsonRoute.parsing(mContext, TEST_PROVIDER));
                        iteratorLocationHandler.post(iteratorLocationRunner);
                    } catch (Exception ex) {
                        throw new IllegalStateException(ex);
                    } finally {
                        loadTestRouteDelay.cancel();
                    }
                }
            }, 1000);
        }

        return true;
    }

    final AtomicInteger currentPosition = new AtomicInteger();
    private boolean registerMockingProvider()
    {
        try {
            if (mLocationManager.getProvider(TEST_PROVIDER) == null) {
                mLocationManager.addTestProvider(TEST_PROVIDER,
                    false, false, false,
                    false, false, false, false,
                    Criteria.POWER_LOW, Criteria.ACCURACY_FINE
                );
            }

            mLocationManager.setTestProviderEnabled(TEST_PROVIDER, true);

        } catch (SecurityException e) {
            final String message = e.getMessage();
            // Only a security error whose message mentions MOCK_LOCATION becomes a false result,
            // the case where mock locations are not allowed for the app; any other security error
            // is rethrown.
            if (message.contains("MOCK_LOCATION")) {
                return false;
            } else {
                throw e;
            }
        }

        return true;
    }

    public void stopMockingLocation()
    {
        try {
            mLocationManager.clearTestProviderLocation(TEST_PROVIDER);
        } catch (SecurityException e) {
            return;
        }

        if (iteratorLocationHandler != null) {
            iteratorLocationHandler.removeCallbacks(iteratorLocationRunner);
            iteratorLocationHandler = null;
            iteratorLocationRunner = null;
        }
    }

    /**
     * Sets the index of the next point to send; for example, 5 makes playback begin at the sixth
     * point, and calling it during playback jumps the next send to that index.
     */
    public void setStartPosition(int position) {
        currentPosition.set(position);
    }

    public int getStartPosition() {
        return currentPosition.get();
    }
}

/*
 * Runs debounced place-search queries on a worker thread and hands each outcome to a listener
 * through a Handler. startRequest replaces any running TaskQuery: it interrupts the old task,
 * drops callbacks that task already queued, applies preFilter to the query and starts a new
 * thread. The thread waits 500 ms, calls GoogleAutoComplete synchronously with the coordinates and
 * radius captured when the task was built, and drops political entries unless isPolitical is set.
 * It then posts either the list or an exception. The shared lock and the isAvailableQuery flag
 * stop a task from posting once it has been interrupted.
 */
package com.cytebex.google.api.google.custom;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.cytebex.google.api.google.async.GoogleGeoCoderAsync;
import com.cytebex.google.api.google.base.GoogleResponseException;
import com.cytebex.google.api.google.base.HttpCachebleRequest;
import com.cytebex.google.api.google.sync.GoogleAutoComplete;
import com.cytebex.google.api.google.sync.GoogleGeoCoder;
import com.cytebex.google.api.models.AddressBase;
import com.cytebex.google.api.models.AddressEx;
import com.cytebex.google.api.models.AddressReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class AutoCompleteAndGeoCoderAsync {

    protected final boolean ENABLE_GEO_CODER = false;
    protected final int MAX_RESULTS_GEO_CODER = 20;
    private final Context context;
    protected OnListenerResults onListenerResults;
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * this object. That thread must have a looper, and onSuccess and onError run on it.
     */
    Handler handler = new Handler();
    TaskQuery taskQuery = null; // Only one query is running at a time
    /**
     * NaN marks latitude, longitude and radius as unset, and GoogleAutoComplete then leaves
     * location and radius out of the request. A null value would fail when that NaN check unboxes
     * it.
     */
    private Double latitude;
    private Double longitude;
    private Double radius;
    private boolean isPolitical;
    private String locality;
    /**
     * Guards isAvailableQuery so that interrupt() and the final check-and-post step in run()
     * cannot interleave.
     */
    final Object lock = new Object();

    public AutoCompleteAndGeoCoderAsync(Context context) {
        this.context = context;
        latitude = Double.NaN;
        longitude = Double.NaN;
        radius = Double.NaN;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public void debug(String message) {
        Log.d("GEOAUTOCOMPLETE", message);
    }

    public Context getContext() {
        return context;
    }

    public OnListenerResults getOnListenerResults() {
        return onListenerResults;
    }

    /**
     * Stops only the current task before calling releaseHttpClient on HttpCachebleRequest.
     * Callbacks that are already queued on the handler are not removed here.
     */
    public void shutdown() {
        if( taskQuery != null ) {
            taskQuery.interrupt();
        }
        HttpCachebleRequest.releaseHttpClient();
    }

    public void setPolitical(boolean political) {
        isPolitical = political;
    }

    /**
     * These values are copied into GoogleAutoComplete when a TaskQuery is constructed, so a change
     * takes effect only from the next startRequest.
     */
    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    /**
     * Async call autocomplete request
     *
     * @param query   - search query
     */
    public synchronized void startRequest(String query, final OnListenerResults onListenerResults) {
        // The posted runnables read this field when they run; callbacks still queued for the
        // replaced query are removed below.
        this.onListenerResults = onListenerResults;

        if( taskQuery != null ) {
            taskQuery.interrupt();
        }
        // Passing null removes every pending runnable on this handler. That includes an onSuccess
        // or onError the previous task has posted but that has not run yet.
        handler.removeCallbacksAndMessages(null);

        query = preFilter(query);
        taskQuery = new TaskQuery(query);
        taskQuery.start();
    }

    void post(final Exception ex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onListenerResults.onError(AutoCompleteAndGeoCoderAsync.this, ex);
            }
        });
    }
    void post(final List<AddressBase> results) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onListenerResults.onSuccess(AutoCompleteAndGeoCoderAsync.this, results);
            }
        });
    }
    /**
     * query must be non-null because replace is called on it. With locality "Springfield" and
     * query "Main St" the result is "Springfield Main St".
     */
    protected String preFilter(String query){
        query = query.replace("аеропорт","аэропорт"); //замена "аеропорт" на "аэропорт"

        if( locality != null ){
            query = locality + " " + query;
        }

        return query;
    }

    /**
     * Task Query (Thread)
     */
    class TaskQuery extends Thread {
        final String query;
        final GoogleAutoComplete googleAutoComplete;
        final GoogleGeoCoderAsync googleGeoCoderAsync;
        boolean isAvailableQuery = true;

        public TaskQuery(String query) {
            this.query = query;
            this.googleAutoComplete = new GoogleAutoComplete(getContext());
            this.googleGeoCoderAsync = new GoogleGeoCoderAsync(getContext(), GoogleGeoCoder.TypeGeoCoder.FROM_URL);

            googleAutoComplete.setLatitude(latitude);
            googleAutoComplete.setLongitude(longitude);
            googleAutoComplete.setRadius(radius);
        }

        @Override
        public void interrupt() {
            // Clearing the flag and aborting both requests happen under the same lock that run()
            // holds while deciding whether to post.
            synchronized (lock){
                isAvailableQuery = false;
                googleAutoComplete.abort();
                googleGeoCoderAsync.abort();
            }
            // Also wakes the thread if it is still in its initial sleep, which makes run() return
            // without contacting the API.
            super.interrupt();
        }

        @Override
        public void run() {

            try {
                // Debounce delay: a new startRequest within 500 ms interrupts this sleep, so
                // during rapid typing only the last query reaches the API.
                Thread.currentThread().sleep(500);
            } catch (InterruptedException e) {
                debug(query + " InterruptedException");
                return;
            }

            final List<AddressBase> result = new ArrayList<>();
            CountDownLatch latch = new CountDownLatch(1);
            Exception exception = null;
            AtomicReference<List<AddressEx>> _addressList = new AtomicReference<List<AddressEx>>(new ArrayList<AddressEx>());

            long startTime = System.currentTimeMillis();

            latch.countDown();

            try {
                List<AddressReference> _result = googleAutoComplete.autocomplete(query);
                // Political entries are kept only when isPolitical is set. Otherwise each
                // prediction whose isPolitical() is true is skipped; for example, 5 predictions
                // with 2 political ones leave 3 results.
                if( isPolitical ) result.addAll( _result );
                else {
                    for (AddressReference iter : _result) {
                        if (iter.isPolitical()) {
                            continue;
                        }
                        result.add(iter);
                    }
                }

                // An empty list after filtering is reported as an error, not as an empty success.
                if( result.size() == 0 )
                    throw new GoogleResponseException("ZERO_RESULTS");

            } catch (GoogleResponseException e) {
                exception = e;
            } catch (IOException e) {
                exception = e;
            }

            try {
                latch.await();

                // The merge runs only when the address list holds geocoder entries. It drops
                // geocoder entries that duplicate an autocomplete entry and appends the rest.
                if (_addressList.get().size()>0) {
                    List<AddressEx> geocodeResults = _addressList.get();
                    AtomicReference<List<AddressBase>> removedObjects = new AtomicReference<List<AddressBase>>(new ArrayList<AddressBase>());

                    if( result.size() > 0 ){
                        for (AddressBase autocompleteRef : result) {
                            for (AddressBase geoCoder : geocodeResults) {
                                // Two routes match when the first term of the autocomplete entry
                                // equals the geocoder route name, ignoring case.
                                if (geoCoder.isType("route") && autocompleteRef.isType("route")) {
                                    String routeTerm = ((AddressReference) autocompleteRef).getTermValueAtIndex(0);

                                    if (routeTerm != null && routeTerm.equalsIgnoreCase(((AddressEx) geoCoder).getRoute())) {
                                        removedObjects.get().add(geoCoder);
                                    }
                                } else if (geoCoder.isType("street_address") ||  autocompleteRef.isType("street_address")) {
                                    String streetTerm = ((AddressReference) autocompleteRef).getTermValueAtIndex(0);
                                    String routeTerm  = ((AddressReference) autocompleteRef).getTermValueAtIndex(1);
                                    String combine = String.format( "%s %s", ((AddressEx) geoCoder).getStreetNumber(), ((AddressEx) geoCoder).getRoute() );

                                    // For example, terms "12" and "Main St" match a geocoder entry
                                    // with street number 12 and route Main St. A single first term
                                    // "12 Main St" also matches through the combined string.
                                    boolean remove = (streetTerm.equalsIgnoreCase(((AddressEx) geoCoder).getStreetNumber())
                                            && routeTerm.equalsIgnoreCase(((AddressEx) geoCoder).getRoute()))
                                            || combine.equalsIgnoreCase(streetTerm);

                                    if( remove ){
                                        removedObjects.get().add(geoCoder);
                                    }
                                }
                            }
                        }
                    }

                    if (removedObjects.get().size() > 0) {
                        geocodeResults.removeAll(removedObjects.get());
                        removedObjects.get().clear();
                        removedObjects.set(null);
                    }

                    if (geocodeResults.size() > 0) {
                        result.addAll(geocodeResults);
                        // Any surviving geocoder entry turns an autocomplete failure into a
                        // success.
                        exception=null;
                    }

                    _addressList.get().clear();
                    _addressList.set(null);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Elapsed milliseconds divided by 1000; for example, 1250 ms is logged as 1.25.
            double runtime = (System.currentTimeMillis() - startTime)/1000F;

            if( exception != null ){
                debug("Error Finish "+query+". Time: "+runtime+" " + exception.getMessage());
            } else {
                debug("Success Finish "+query+". Time: "+runtime);
            }

            synchronized (lock){
                // False once interrupt() has run, so a replaced query only logs here and does not
                // post.
                if( isAvailableQuery ){

                    if( result.size() == 0 )
                        exception = new GoogleResponseException("ZERO_RESULTS");

                    if( exception != null ){
                        post(exception);
                    } else {
                        post(result);
                    }

                } else {
                    debug("Query "+query+" is not available");
                }
            }
        }
    }


    public interface OnListenerResults {
        void onError(AutoCompleteAndGeoCoderAsync autoCompleteAndGeoCoderAsync, Exception exception);
        void onSuccess(AutoCompleteAndGeoCoderAsync autoCompleteAndGeoCoderAsync, List<AddressBase> results);
    }
}

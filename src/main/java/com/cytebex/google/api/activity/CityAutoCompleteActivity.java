/*
 * Lets the user pick a city from the local SQLite database by typing a name prefix, then resolves
 * the city's coordinates before returning it. Each text change reaches the adapter's Filter, whose
 * query provider runs a prefix LIKE query limited to the user's country and swaps the resulting
 * cursor into the list. Tapping a row builds a Locality from the row and asks IQGetLatLngMethod
 * for coordinates. On success the locality and the caller's "pos" value go back through setResult;
 * on error a toast is shown and the screen stays open.
 */
package com.cytebex.google.api.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cytebex.R;
import com.cytebex.datalayer.User;
import com.cytebex.db.DatabaseManager;
import com.cytebex.google.api.IQGetLatLngMethod;
import com.cytebex.google.api.models.Locality;
import com.cytebex.google.api.views.AutoCloseKeyboardEditText;

public class CityAutoCompleteActivity extends BaseAutoCompleteActivity {

    private ListView resultListView;

    private SimpleCursorAdapter adapter;

    private AutoCloseKeyboardEditText placeEditText;

    /**
     * Read from the "pos" intent extra, -1 when absent, and returned unchanged with the result so
     * the caller can match it to its request.
     */
    int pos;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_coder_auto_complete_list);

        ProgressBar preloader = (ProgressBar) findViewById(R.id.preloaderInput);
        preloader.setVisibility(View.GONE);
        pos = getIntent().getIntExtra("pos", -1);

        placeEditText = (AutoCloseKeyboardEditText) findViewById(R.id.placeEditText);
        placeEditText.setActivity(this);
        resultListView = (ListView) findViewById(R.id.resultListView);
        placeEditText.setHint("Введите город");

        // Only as many columns as `to` has entries are bound, so cityName and regionName fill the
        // two text views of simple_list_item_2. The "_id" column is still needed, because
        // CursorAdapter requires it in every cursor.
        String[] from = new String[] {"cityName", "regionName", "_id"};
        int[] to = new int[] { android.R.id.text1, android.R.id.text2 };

        // Starts with no cursor, so the list stays empty until the first filter pass delivers one.
        adapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_2, null, from, to, 0);
        resultListView.setAdapter(adapter);

        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
                String selectedCityName = cursor.getString(cursor.getColumnIndex("cityName"));
                String selectedRegionName = cursor.getString(cursor.getColumnIndex("regionName"));

                final Locality locality = new Locality();
                locality.id = cursor.getInt(cursor.getColumnIndex("_id"));
                locality.name = selectedCityName;
                locality.adminArea = selectedRegionName;

                ProgressDialog progressDialog = new ProgressDialog(CityAutoCompleteActivity.this);
                progressDialog.setIndeterminate(true);
                progress("Геокодирование города...");

                // onItemClick runs on the UI thread, so the Handler inside IQGetLatLngMethod binds
                // there and both callbacks below may touch views and finish the activity.
                IQGetLatLngMethod iqGetLatLngMethod = new IQGetLatLngMethod(getApplicationContext());
                // The row id is read as an int and widened to Long for the request.
                iqGetLatLngMethod.getLatLng(Long.valueOf(locality.id),
                        new IQGetLatLngMethod.IQGetLatLngMethodProtocol() {
                            @Override
                            public void onSuccess(Double latitude, Double longitude) {

                                progressDismiss();
                                locality.latitude = latitude;
                                locality.longitude = longitude;

                                Intent intent = new Intent();
                                intent.putExtra("locality", locality);
                                intent.putExtra("pos", pos);

                                setResult(RESULT_OK, intent);
                                finish();
                            }

                            @Override
                            public void onError(String errorMsg) {
                                progressDismiss();
                                Toast.makeText(getBaseContext(), errorMsg, Toast.LENGTH_SHORT).show();

                            }
                        });

            }
        });


        addTextChangedListener(placeEditText);

        // Filter runs runQuery on its own worker thread, and the adapter swaps in the returned
        // cursor when filtering completes.
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {

                SQLiteDatabase sqlDB = DatabaseManager.getInstance().openDatabase();
                Cursor cursor = getCursorFromCityByName(sqlDB, constraint.toString());
                DatabaseManager.getInstance().closeDatabase();

                return cursor;
            }
        });

    }

    /**
     * Returns a cursor that is already moved to its first row. For a null or empty prefix it
     * queries for cities with a NULL name, which yields the same column aliases and usually no
     * rows, so the list is cleared without a join.
     */
    public Cursor getCursorFromCityByName(SQLiteDatabase sqlDB, String constraint){

        Cursor cursor = null;

        if(constraint == null || constraint.length() == 0) {
            cursor = sqlDB.query("city", new String[] {"_id", "name as cityName", "NULL as regionName"}, "name IS NULL",
                    null, null, null, null);
            cursor.moveToFirst();
        } else{

            // The first character is upper-cased, e.g. "kaz" becomes "Kaz". SQLite's built-in LIKE
            // folds case only for ASCII letters, so for other scripts the prefix has to match the
            // capital letter stored in the table.
            char c[] = new char[constraint.length()];
            System.arraycopy(constraint.toCharArray(), 0, c, 0, constraint.length());
            c[0] = Character.toUpperCase(c[0]);
            constraint = new String(c);

            // Only the name prefix is a bound parameter; the country id from User is concatenated
            // into the SQL text.
            String query = "SELECT " + "c._id as _id, " + "c.name as cityName , r.name as regionName " +
                    "FROM city as c " + "INNER JOIN region as r ON c.region_id = r._id " +
                    "WHERE c.name LIKE ? AND r.country_id = " +
                    User.getCountryId(this);
            // The trailing "%" makes this a prefix match: "Kaz" matches "Kazan" but not
            // "Nizhnekamsk".
            cursor = sqlDB.rawQuery(query, new String[] { constraint + "%" });
            if (cursor != null) {
                cursor.moveToFirst();
            }

        }

        return cursor;
    }

    @Override
    public void onDestroy() {
        removeTextChangedListener(placeEditText);
        // changeCursor closes the cursor currently held by the adapter, so the last query result
        // is released with the activity.
        adapter.changeCursor(null);
        super.onDestroy();
    }


    @Override
    protected void filter(Editable s){
        // The Editable is handed straight to the adapter's Filter, which calls the query provider
        // above with it as the constraint.
        adapter.getFilter().filter(s);
    }

}

/*
 * Lists the "place" names from the "orderPlaces" extra and, on a tap, hands the chosen place to a
 * navigation app picked by the "navigator" preference. The value "yandex", in any case, sends the
 * place's coordinates to that navigator's route intent, or opens its store page when nothing can
 * handle the intent. Any other value, including the default "google", sends the place name as a
 * Google Maps navigation URI. Every branch finishes the activity after the tap.
 */
package com.lanleza.dialog;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.cytebex.datalayer.entity.Place;
import com.lanleza.activity.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

public class PlacesListForNavigation extends ListActivity{

	private ArrayAdapter<String> adapter;
	private ArrayList<Place> orderPlaces;
	private SharedPreferences sp;

    /**
     * Overwritten from preferences in onCreate, so this initial value is never used for a tap.
     */
    private boolean yandex = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The extra must be present, since a null list fails at size() below.
		orderPlaces = this.getIntent().getParcelableArrayListExtra("orderPlaces");
	
		// Names are copied in list order, so the tapped position also indexes orderPlaces.
		String[] placesNameArray = new String[orderPlaces.size()];
		int i = 0;
		for (Place place : orderPlaces) {
			placesNameArray[i ++] = place.place;
        }
		
		adapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_list_item_1,
				placesNameArray);
		
		setListAdapter(adapter);
		
		sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        yandex = sp.getString("navigator", "google").equalsIgnoreCase("yandex");
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int which, long id) {

                if(yandex){

                    Intent mapIntent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
                    mapIntent.setPackage("ru.yandex.yandexnavi");

                    // Checks that some activity can handle the intent before starting it, which
                    // avoids ActivityNotFoundException.
                    List<ResolveInfo> activities = getPackageManager().queryIntentActivities(mapIntent, 0);
                    boolean yndexNavigator = activities != null && activities.size() != 0;

                    if(yndexNavigator){

                        // Coordinates are passed as floats, so precision is limited to float.
                        mapIntent.putExtra("lat_to", (float) orderPlaces.get(which).latitude);
                        mapIntent.putExtra("lon_to", (float) orderPlaces.get(which).longitude);

                        startActivity(mapIntent);
                        finish();

                    } else {

                        // When the navigator is not installed, the user is sent to its market
                        // page.
                        AbstractActivity.goToMarketActionView(PlacesListForNavigation.this, "ru.yandex.yandexnavi");
                        finish();
                    }

                } else {

                    // использование Гугл Карт

                    String place =  a.getItemAtPosition(which).toString();
		            // The place name is URI-encoded so spaces and punctuation survive in the
		            // query.
		            String uri_param = "google.navigation:q="+Uri.encode(place)+"&mode=d";

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri_param));
                    intent.setPackage("com.google.android.apps.maps");
                    // If Maps is missing, startActivity throws ActivityNotFoundException; the
                    // toast reports it and the activity still finishes.
                    try
                    {
                        startActivity(intent);
                    }
                    catch(ActivityNotFoundException ex)
                    {
                        Toast.makeText(getApplicationContext(), "Google Навигатор не найден на устройстве", Toast.LENGTH_LONG).show();
                    }

                    finish();

                }

            }
        });
	}

}

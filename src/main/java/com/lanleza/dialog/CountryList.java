package com.lanleza.dialog;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytebex.google.api.models.Country;

import java.util.List;

/**
 * Lets the user pick a country. Stores nothing: returns RESULT_OK with the country id in extra
 * "id" and the action it was started with.
 */
public class CountryList extends ListActivity{

	private ArrayAdapter<String> adapter;
	private List<Country> countries;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Labels "name (code)" keep the order of getCountryList, so the clicked position indexes
		// the matching Country.
		countries = Country.getCountryList();

		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1,
				Country.getCountryStringArray()) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setCompoundDrawablesWithIntrinsicBounds(countries.get(position).flag, 0, 0, 0);
				view.setCompoundDrawablePadding(16);
				return view;
			}
		};

		setListAdapter(adapter);

		setTitle("Выберите страну");

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int which, long id) {
                Intent result = new Intent(getIntent().getAction());
                result.putExtra("id", countries.get(which).id);
                setResult(RESULT_OK, result);
                finish();
            }
        });
	}

}

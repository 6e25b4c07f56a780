/*
 * Address search screen. Typed text goes to GeoCoderAdapter, which fetches suggestions and shows
 * or hides the preloader through its status listener, and a tapped suggestion is resolved to a
 * GeoDetailEntity by GeoDetailRequest. The search is scoped by the country, area, city and
 * coordinates from the intent. When the user picks an address that has no house number, this scope
 * narrows to the picked place. Such a pick is not returned at once: the field is refilled with the
 * short address and the user is asked for a house number, and picking a matching address again
 * returns it. Adapter data, the pending entity and the coordinates are kept in the saved state
 * bundle across recreation.
 */
package com.cytebex.google.api.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cytebex.R;
import com.cytebex.autocomplete.AutocompleteEntity;
import com.cytebex.autocomplete.GeoDetailEntity;
import com.cytebex.autocomplete.GeoDetailRequest;
import com.cytebex.autocomplete.core.BaseRequest;
import com.cytebex.google.api.adapters.GeoCoderAdapter;
import com.cytebex.google.api.views.AutoCloseKeyboardEditText;

import java.util.ArrayList;
import java.util.List;

public class GeoCoderAutoCompleteListActivity extends BaseAutoCompleteActivity {

    protected ProgressBar preloader;
    protected ListView resultListView;

    protected GeoCoderAdapter adapter = null;

    protected AutoCloseKeyboardEditText placeEditText;

    protected int type;
    /**
     * Read from the "position" extra, -1 when absent. It is given to the adapter together with
     * all_points and returned in the result by finishActivityWithAddress.
     */
    protected int position;
    protected int all_points;

    protected String route;
    private String country;
    private String area;
    private String city;

    private boolean isLocalSearch;
    private int lastSelectedIndex;

    /**
     * The last picked place that had no house number, or null if there is none. A second pick
     * whose full text it contains is accepted as final.
     */
    protected GeoDetailEntity lastEntityWithoutNumberOfHouse = null;

    protected void showPreloader(){
        preloader.setVisibility(View.VISIBLE);
    }

    protected void hidePreloader(){
        // INVISIBLE rather than GONE keeps the preloader's layout space, so the input row does not
        // shift while requests start and stop.
        preloader.setVisibility(View.INVISIBLE);
    }

    /**
     * NaN when neither the intent nor saved state supplies a value. Together with latitude, it is
     * passed to the adapter as its search region and sent with every detail request.
     */
    private double longitude;
    private double latitude;

    public GeoCoderAutoCompleteListActivity() {
        isLocalSearch = true;
        lastSelectedIndex = -1;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_coder_auto_complete_list);

        placeEditText = (AutoCloseKeyboardEditText) findViewById(R.id.placeEditText);
        placeEditText.setActivity(this);

        fixSamsungAutocompleteBug(placeEditText);

        preloader = (ProgressBar) findViewById(R.id.preloaderInput);

        hidePreloader();

        type = getIntent().getIntExtra("type", 0);
        position = getIntent().getIntExtra("position", -1);
        all_points = getIntent().getIntExtra("all_points", -1);
        country = getIntent().getStringExtra("country");
        area = getIntent().getStringExtra("area");
        city = getIntent().getStringExtra("city");
        route = getIntent().getStringExtra("route");
        latitude = getIntent().getDoubleExtra("latitude", Double.NaN);
        longitude = getIntent().getDoubleExtra("longitude", Double.NaN);
        // Defaults to true, the same value the constructor sets.
        isLocalSearch = getIntent().getBooleanExtra("isLocalSearch", true);
        String placeholder = getIntent().getStringExtra("placeholder");
        if(placeholder != null) {
            placeEditText.setHint(placeholder);
        }

        resultListView = (ListView) findViewById(R.id.resultListView);
        adapter = new GeoCoderAdapter(this, position, all_points);

        resultListView.setOnItemClickListener(selectAutoCompleteElement);
        resultListView.setAdapter(adapter);

        adapter.onSetOperationStatusListener(new GeoCoderAdapter.OperationStatus() {

            @Override
            public void onStartRequest(GeoCoderAdapter sender) {
                showPreloader();
            }

            @Override
            public void onCompleteRequest(GeoCoderAdapter sender) {
                hidePreloader();
            }

        });

        if (savedInstanceState != null) {
            ArrayList<AutocompleteEntity> adapterContent =
                    savedInstanceState.getParcelableArrayList("adapter");
            if (adapterContent != null) {
                adapter.setData(adapterContent);
            }

            lastSelectedIndex = savedInstanceState.getInt("lastSelectedIndex", -1);
            lastEntityWithoutNumberOfHouse = savedInstanceState.getParcelable("lastEntityWithoutNumberOfHouse");

            // On recreation the saved coordinates replace the intent's, which matters because a
            // pick without a house number moves them.
            latitude = savedInstanceState.getDouble("latitude", Double.NaN);
            longitude = savedInstanceState.getDouble("longitude", Double.NaN);

        }

        // Configured after the restore block, so the adapter receives the restored coordinates
        // rather than the intent's.
        adapter.setLocalSearching(isLocalSearch);
        adapter.setAddressComponents(new GeoCoderAdapter.AddressComponents(country, area, city));
        adapter.setSearchRegion(latitude, longitude);

        // The trailing space lets the user type the next word, such as a house number, straight
        // after the prefilled route.
        if (route != null) {
            placeEditText.append(route + " ");
        }

        addTextChangedListener(placeEditText);

        // The prefill happened before the watcher was attached, so the first search is started by
        // calling filter directly.
        filter(placeEditText.getEditableText());

    }

    /**
     * Takes effect only on the devices matched below. It turns off the fullscreen extract editor
     * and keyboard suggestions, and sets a search action.
     */
    public static void fixSamsungAutocompleteBug(EditText editText) {
        if (isSamsungAutoSuggestionBug()) {
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
            editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        }
    }

    /**
     * True only when SDK_INT is 24 and the model starts with "SM" or the manufacturer string
     * contains lowercase "samsung"; contains is case-sensitive, so "Samsung" alone does not match.
     */
    public static boolean isSamsungAutoSuggestionBug() {
        boolean samsung = android.os.Build.MODEL.startsWith("SM")
                || android.os.Build.MANUFACTURER.contains("samsung");

        return samsung && (Build.VERSION.SDK_INT == 24);
    }

    private AdapterView.OnItemClickListener selectAutoCompleteElement = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            // Rows whose adapter item is null are ignored.
            AutocompleteEntity entity = adapter.getItem(i);

            if(entity != null){
                startGetDetailInfo(entity);
            }

        }
    };

    public void finishActivityWithAddress(GeoDetailEntity place){

        Intent intent = new Intent();
        intent.putExtra("place", place);
        intent.putExtra("position", getPosition());
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Shows progress, then fetches details for the entity's formatted address near the current
     * coordinates. Both callbacks dismiss the progress first. Only the first result is used, so a
     * successful reply must hold at least one entity.
     */
    private void startGetDetailInfo(final AutocompleteEntity entity){

        progress("Ожидайте выполнение операции");

        GeoDetailRequest geoDetailRequest = new GeoDetailRequest(getApplicationContext());

        BaseRequest.Callback<GeoDetailEntity> callback =
                new BaseRequest.Callback<GeoDetailEntity>() {
                    @Override
                    public void onSend(BaseRequest sender, List<GeoDetailEntity> result) {

                        progressDismiss();

                        GeoDetailEntity place = result.get(0);

                        if(place.isEmptyNumberOfHouse()) {

                            if(lastEntityWithoutNumberOfHouse != null) {

                                // Case-insensitive containment, e.g. a pending "Russia, Kazan,
                                // Bauman Street" contains a new "kazan, bauman street", so the
                                // second pick is accepted.
                                boolean equals = lastEntityWithoutNumberOfHouse.full_text.toLowerCase().contains(place.full_text.toLowerCase());
                                if (equals) {
                                    finishActivityWithAddress(place);
                                    return;
                                }

                            }

                            // Narrows the scope to the picked place, so the next suggestions and
                            // detail lookup are limited to its city and point.
                            city = place.city;

                            // point holds longitude at index 0 and latitude at index 1.
                            latitude = place.point[1];
                            longitude = place.point[0];

                            adapter.setAddressComponents(new GeoCoderAdapter.AddressComponents(country, area, city));
                            adapter.setSearchRegion(latitude, longitude);

                            String shortFormattedAddress = place.short_text + " ";

                            // Clearing and then appending leaves the cursor after the short
                            // address, so a house number can be typed right away.
                            placeEditText.setText("");
                            placeEditText.append(shortFormattedAddress);

                            toast("Укажите номер дома, если это возможно (или выберите этот адрес еще раз)");

                            lastEntityWithoutNumberOfHouse = place;

                        }else{
                            finishActivityWithAddress(place);
                        }

                    }

                    @Override
                    public void onError(BaseRequest sender, Exception exp) {
                        progressDismiss();
                        toast(exp.getMessage());
                    }
                };

        // The coordinates may still be NaN here if no region was ever known.
        geoDetailRequest.fetchAsync(entity.getFormattedAddress(),
                new Double[]{latitude, longitude}, callback);

    }

    @Override
    protected void filter(Editable s){
        // An empty or blank field searches on the region alone. For country "Russia", an empty
        // area and city "Kazan", prependSearchRegion gives "Russia Kazan " with a trailing space
        // from the empty subject. Any other text is passed untrimmed and without the region.
        String test = s.toString().trim();
        if(TextUtils.isEmpty(test)){
            adapter.filter(prependSearchRegion(s.toString().trim()));
        }else{
            adapter.filter(s);
        }
    }

    /**
     * Joins the non-empty parts of country, area and city, in that order, then the subject, with
     * single spaces. The subject is always added, even when it is empty.
     */
    String prependSearchRegion(String subject){

        ArrayList<String> payload = new ArrayList<>();

        if(!TextUtils.isEmpty(country)) {
            payload.add(country);
        }

        if(!TextUtils.isEmpty(area)) {
            payload.add(area);
        }

        if(!TextUtils.isEmpty(city)) {
            payload.add(city);
        }

        payload.add(subject);

        return TextUtils.join(" ", payload);

    }

    public int getPosition() {
        return position;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The data is copied into a new ArrayList because the bundle stores parcelable lists only
        // as ArrayList.
        outState.putParcelableArrayList("adapter", new ArrayList<>(adapter.getData()));
        outState.putInt("lastSelectedIndex", lastSelectedIndex);
        outState.putParcelable("lastEntityWithoutNumberOfHouse", lastEntityWithoutNumberOfHouse);
        outState.putDouble("latitude", latitude);
        outState.putDouble("longitude", longitude);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // The watcher is removed before the adapter is shut down, so text changes during teardown
        // start no new search.
        removeTextChangedListener(placeEditText);
        adapter.shutdownAllProcess();
        super.onDestroy();
    }

    public void toast(String text){
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

}

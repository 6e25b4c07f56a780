/*
 * An ArrayAdapter that shows autocomplete results as rows of name, description and a type icon,
 * and shows one centred status row when it has no results. filter() aborts the current
 * AutocompleteRequest, builds a new one and sends the query with the search region, address
 * components and local-search flag last set on the adapter. The callback then either replaces
 * resultList through setData, or empties it and shows an error status and a toast. An optional
 * OperationStatus listener is told when a request starts and when results arrive.
 */
package com.cytebex.google.api.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytebex.AbstractApplication;
import com.cytebex.R;
import com.cytebex.autocomplete.AutocompleteEntity;
import com.cytebex.autocomplete.AutocompleteEntity.Notice;
import com.cytebex.autocomplete.AutocompleteRequest;
import com.cytebex.autocomplete.core.BaseRequest;

import java.util.ArrayList;
import java.util.List;

public class GeoCoderAdapter extends ArrayAdapter<AutocompleteEntity> {
	
	/**
	 * Passed to every AutocompleteRequest this adapter creates as its delay before sending.
	 */
	private static final int DELAY_BEFORE_REQUEST = 200;
	/**
	 * Default status text, shown in the placeholder row while resultList is empty.
	 */
	public static final String MESSAGE_NO_RESULTS = "Нет результатов...";
	/**
	 * Status text set by the filter callback when a search fails for a reason other than a
	 * connection reset.
	 */
	public static final String MESSAGE_ERROR_SEARCH = "Поиск завершился ошибкой";
	
	private List<AutocompleteEntity> resultList = new ArrayList<AutocompleteEntity>(); 
	/**
	 * Text for the placeholder row. It is only visible while resultList is empty, because getItem
	 * then returns null.
	 */
	public String onceStatus = MESSAGE_NO_RESULTS;
	boolean cancelLoadFromDataBase = false;

	/**
	 * The latest request. filter() replaces it on every call, and shutdownAllProcess aborts it.
	 */
	AutocompleteRequest autocompleteRequest;
	/**
	 * Row index and total count used by getView to decide whether a START_POINT or END_POINT
	 * notice applies. Only the second constructor sets them, so otherwise both stay 0.
	 */
	private int place_position,
				all_points;
	
	/**
	 * Creates a request at once. place_position and all_points stay 0, so START_POINT notices are
	 * shown and END_POINT notices are not.
	 */
	public GeoCoderAdapter(Activity context) {
		super(context, -1);
		
		autocompleteRequest = new AutocompleteRequest(context);
		autocompleteRequest.setDelayBeforeRequest(DELAY_BEFORE_REQUEST);
	}
	
	/**
	 * Creates no request; filter() makes one on first use. The context must still be an Activity,
	 * because getContext casts it.
	 */
	public GeoCoderAdapter(Context context, int place_position, int all_points) {
		super(context, -1);
		this.place_position = place_position;
		this.all_points = all_points;
	}
	
	/**
	 * Sets the placeholder text and redraws the list. The new text shows only if the list is
	 * empty.
	 */
	public void changeStatus(String msg){
		onceStatus = msg;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) { 
		
        // This is null whenever resultList is empty, which selects the placeholder layout below.
        AutocompleteEntity model = getItem(position);         
        
         
        // Recycled rows keep their views, so every field set below must be set again on each call.
        if (convertView == null) {                    
            LayoutInflater layoutInflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);             
            convertView = layoutInflater.inflate(R.layout.autocomplete_item, parent, false);    
        } 
         
        TextView namePart = (TextView) convertView.findViewById(R.id.name_part);
        TextView politicalPart = (TextView) convertView.findViewById(R.id.poticial_part);
        ImageView iconType = (ImageView) convertView.findViewById(R.id.type_icon); 
         
        if (model != null) 
        {
            
        	namePart.setText(model.name);
        	namePart.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); 
        	politicalPart.setText(model.desc);
        	// Добавим уведомление к descrition
        	boolean checkOnlyShow = model.notice != null 
			    && (
			    		   (
			    				   (
			    						   model.notice.showOnly == Notice.NoticeShowType.START_POINT 
			    						&& place_position == 0
			    				    )
			    				|| (
			    						   model.notice.showOnly == Notice.NoticeShowType.END_POINT
			    						&& place_position == all_points - 1
			    						&& place_position != 0
			    				    )
			    				|| model.notice.showOnly == Notice.NoticeShowType.ALL
			    		   )
		    		);
        	// The notice is appended when showOnly is ALL, when it is START_POINT at position 0,
        	// or when it is END_POINT at the last position, provided that is not 0. Example: with
        	// all_points=3 and place_position=2, an END_POINT notice shows. With all_points=1 and
        	// place_position=0, only START_POINT or ALL notices show.
        	if (checkOnlyShow)
        		politicalPart.setText(model.desc + " · " + model.notice.desc);
        	
        	politicalPart.setVisibility(View.VISIBLE);
        	// The icon comes from getIconRes, which looks at the name, the description and the
        	// type.
        	iconType.setImageDrawable(getContext().getResources().getDrawable(getIconRes(model)));
        	iconType.setVisibility(View.VISIBLE);
        	
        } else {
        	// Placeholder row: only the centred status text, with the description and icon hidden.
        	namePart.setText(onceStatus);
        	namePart.setGravity(Gravity.CENTER); 
        	politicalPart.setVisibility(View.GONE);
        	iconType.setVisibility(View.GONE);
        }

        // Typefaces are reapplied on every call because the row may be recycled.
        namePart.setTypeface(AbstractApplication.Fonts.ROBOTO_LIGHT);
        politicalPart.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);
        
        return convertView; 
	}
	
	/**
	 * Keyword matches in the lowercased name or description win first, then substrings of type,
	 * and otherwise the generic place icon is used. Within each group, the first match in order
	 * wins. For example, a name containing "вокзал" with type "bus_station" gets the train station
	 * icon. name and desc must not be null, because toLowerCase is called on both.
	 */
	private int getIconRes(AutocompleteEntity model)
	{
		String type;
		String name = model.name.toLowerCase();
		String desc = model.desc.toLowerCase();
		
		// An empty name skips all keyword checks, even if the description would match.
		if (!TextUtils.isEmpty(name))
		{
        	if (name.contains("аеропорт") || desc.contains("аеропорт")
        			|| name.contains("аэропорт") || desc.contains("аэропорт")
        			|| name.contains("airport") || desc.contains("airport")
        			)
        		return R.drawable.airport;
        	else if (name.contains("вокзал") || desc.contains("вокзал"))
        		return R.drawable.train_station;
        	else if (name.contains("метро") || desc.contains("метро"))
        		return R.drawable.subway_station;
        	else if (name.contains("аквапарк") || desc.contains("аквапарк")
        			|| name.contains("aquapark") || desc.contains("aquapark"))
        		return R.drawable.aquapark;
		}            
        
        if (model.type != null)
        {
        	type = model.type;
        	// transit_station is tested first, so a type string that also contains subway_station
        	// still gets the transit icon.
        	if (type.contains("transit_station"))
        		return R.drawable.transit_station;
        	else if (type.contains("subway_station"))
        		return R.drawable.subway_station;
        	else if (type.contains("airport"))
        		return R.drawable.airport;
        	else if (type.contains("train_station"))
        		return R.drawable.train_station;
        	else if(type.contains("bus_station"))
        		return R.drawable.bus_station;
        }
        return R.drawable.place; 
		
	}
	
	@Override
	public Activity getContext() {
		// The cast requires the adapter to have been built with an Activity. Otherwise any call,
		// including those from getView and filter, throws ClassCastException.
		return (Activity)super.getContext();
	}
	
	@Override
	public int getCount() {
		// Never below 1, so an empty list still yields one row. getItem returns null for that row,
		// and it shows onceStatus.
		return	resultList.size() == 0 ? 1 : resultList.size();
	}
	
	@Override
	public AutocompleteEntity getItem(int index) {
		// When empty, this returns null for any index, so only index 0 should be asked for.
		return resultList.size() == 0 ? null : resultList.get(index);
	}
	
	@Override
	public void notifyDataSetChanged() {
		
		if (getCount() > 0)
			super.notifyDataSetChanged();
		else
			notifyDataSetInvalidated();
	}
	
	/**
	 * Getter 
	 * @return
	 */
	public List<AutocompleteEntity> getData(){
		// Returns the live list held by the adapter, not a copy.
		return resultList;
	}
	
	public void loadFromDataBase(){
		 		
	}
	
	/**
	 * Setter + notifyDataSetChanged()! Аккуратней пользуйтесь.
	 * @param autoCompleteDetails
	 */
	public void setData(List<AutocompleteEntity> autoCompleteDetails) {
		// The old list is left as it is, so a list taken earlier from getData() keeps its items.
		// The new list is kept by reference and must not be null.
		resultList = autoCompleteDetails;
		notifyDataSetChanged();
	}
	
	/**
	 * Очистить все результаты
	 */
	public void setEmptyData() {
		// A fresh empty list gives a count of 1, so the placeholder row appears with the current
		// onceStatus.
		setData(new ArrayList<AutocompleteEntity>());
	}

	/**
	 * Filter
	 */
	public void filter(final CharSequence query)
	{ 
		
		// The query must contain non-whitespace characters; a blank query throws
		// IllegalStateException.
		if (TextUtils.isEmpty(String.valueOf(query).trim()))
		{
			throw new IllegalStateException("it`s not possible... before filter checking is not empty");
		}
 		cancelLoadFromDataBase = true;
		
		// Runs before the request is built, so the listener's onStartRequest fires even if the
		// request later fails.
		notifyStartOperation();
		// A new callback per call, so each filter() call has its own toast field.
		BaseRequest.Callback<AutocompleteEntity> callback = new BaseRequest.Callback<AutocompleteEntity>() 
		{
			//show 1 toast
			Toast toast = null;
						
			@Override
			public void onSend(BaseRequest sender, List<AutocompleteEntity> result) {
				// The listener hears of completion first, then the list is replaced and redrawn.
				notifyEndOperation();
				setData(result);
			}
			@Override
			public void onError(BaseRequest sender, Exception exception) {
				
				//if error ECONNRESET we don't show this error and retry
				if (exception.getMessage() != null && exception.getMessage().contains("ECONNRESET"))
				{
					// A connection reset restarts the same query. This aborts the current request,
					// builds a new one and fires onStartRequest again. There is no retry count, so
					// each reset repeats it.
					filter(query); //no count error
				}
				else
				{
					// Emptying the list first makes the placeholder row the one that shows
					// MESSAGE_ERROR_SEARCH. On this path, onCompleteRequest is not called.
					setEmptyData();
					changeStatus(MESSAGE_ERROR_SEARCH);
					
					// Cancels the toast this callback showed earlier, so only its newest message
					// stays on screen.
					if (toast != null) toast.cancel();

					toast = Toast.makeText(getContext(), exception.getMessage(), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 40);
					toast.show();
				}
			}
		}; 

		// The previous request is aborted before the new one is started, so only the latest query
		// has a live request.
		if (autocompleteRequest != null)
		{
			autocompleteRequest.abort();
			autocompleteRequest = null;
		}
		
		autocompleteRequest = new AutocompleteRequest(getContext());
		autocompleteRequest.setDelayBeforeRequest(DELAY_BEFORE_REQUEST);
		// The region is (0, 0) until setSearchRegion is called, and addressComponents is null
		// until set. The last flag is the opposite of isLocalSearching, so it is true unless local
		// searching was turned on.
		autocompleteRequest.fetchAsync(query.toString(), new Double[]{searchRegionLatitude, searchRegionLongitude}, addressComponents, isLocalSearching ? false : true, callback);
	}
	
	/**
	 * Observer for request start and successful completion, registered with
	 * onSetOperationStatusListener.
	 */
	public interface OperationStatus{
		public void onStartRequest(GeoCoderAdapter geoCoderAdapter);
		public void onCompleteRequest(GeoCoderAdapter geoCoderAdapter);
	}  
	
	protected OperationStatus operationStatusListener;
	private boolean isLocalSearching; 
	
	public void onSetOperationStatusListener(OperationStatus operationStatus){
		this.operationStatusListener = operationStatus;
	}
	
	public void setLocalSearching(boolean localSearching) {
		isLocalSearching = localSearching;
	}
	
	public void notifyStartOperation() {
		if (operationStatusListener != null) operationStatusListener.onStartRequest(this);
	}
	
	public void notifyEndOperation() {
		if (operationStatusListener != null) operationStatusListener.onCompleteRequest(this);
 		
	}
	
	private double searchRegionLatitude;
	private double searchRegionLongitude;

	/**
	 * Stored only; it is read by the next filter() call, not by one already sent.
	 */
	public void setSearchRegion(double latitude, double longitude){
		searchRegionLatitude = latitude;
		searchRegionLongitude = longitude;
	}
	
	private AddressComponents addressComponents;
	/**
	 * Country area locality
	 */
	public static class AddressComponents{
		public AddressComponents(String country, String area, String locality) {
			setCountry(country);
			setArea(area);
			setLocality(locality);
		}
		public AddressComponents(String country, String area, String locality, String subLocality) {
			this(country, area, locality);
			setSubLocality(subLocality);
		}
		
		private String country, area, locality, subLocality;
		public String getCountry() {
			return country;
		}
		public void setCountry(String country) {
			this.country = country;
		}
		public String getArea() {
			return area;
		}
		public void setArea(String area) {
			this.area = area;
		}
		public String getLocality() {
			return locality;
		}
		public void setLocality(String locality) {
			this.locality = locality;
		}
		public String getSubLocality() {
			return subLocality;
		}
		public void setSubLocality(String subLocality) {
			this.subLocality = subLocality;
		}
	}
	
	public void setAddressComponents(AddressComponents addressComponents) {
		this.addressComponents = addressComponents;
	}
	
	/**
	 * Aborts the current request but keeps the reference; a later filter() replaces it.
	 */
	public void shutdownAllProcess() {
		if (autocompleteRequest != null)
			autocompleteRequest.abort();
	}

}

/*
 * Shows the signed-in driver's profile and tariff details. onCreate binds the views and fonts and
 * wires the group-details, edit and transaction-history buttons. Unless a restored flag says a
 * refresh already succeeded, it also asks the server for a fresh profile. onResume loads the
 * stored AuthInfo through User and either finishes when there is none or fills the screen with
 * updateProfileOnScreen. The server callback replaces authInfo, saves it, sets isUpdating and
 * redraws. Every handler reads authInfo, so they depend on onResume having set it first.
 */
package com.lanleza.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cytebex.AbstractApplication;
import com.cytebex.datalayer.User;
import com.cytebex.datalayer.commands.general.IQGetProfileCmd;
import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;
import com.cytebex.google.api.models.Country;
import com.lanleza.net.ImageDownloader;
import com.lanleza.taxi.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;

public class ProfileActivity extends AbstractActivity {

	/**
	 * Profile currently displayed; reloaded from User in every onResume and replaced by the server
	 * result, and null until the first onResume.
	 */
	protected AuthInfo authInfo;

	private RatingBar ratingBar;

	private TextView driverRating;

	private TextView driverName;

	private TextView driverLastName;

	private TextView driverMiddleName;

	private TextView driverCarMark;

	private TextView driverGosNumber;

	private TextView driverPhone;

	private TextView driverCountVotes;

	private TextView driverLastFeeDay;

	private TextView driverBalance;

	private TextView driverBalanceEarned;
	
	private TextView driverTariff;
	
	private TextView driverGroup;
	
	private TextView driverArea;
	private TextView driverLocality;
	
	private Button groupBtn;	

	private ImageView imageCar;

	private View linearLayoutPaymentDate;
	
	private ProgressBar preloader;
	
	final ImageDownloader imageDownloader = new ImageDownloader();
	
	/**
	 * Becomes true once a server refresh succeeds; it is saved in onSaveInstanceState and restored
	 * in onCreate, so recreating the activity does not request the profile again.
	 */
	boolean isUpdating = false;
	
	/**
	 * btn for opening Edit interface.
	 */
	protected Button imageButtonEnter;

	@Override
	public void onCreate(final Bundle saveInstance) {
		super.onCreate(saveInstance);
		setContentView(R.layout.user_profile_new);

		imageCar = (ImageView) findViewById(R.id.imageView2); 
		
		((TextView)findViewById(R.id.headerTV)).setText("Профиль");
		this.preloader = (ProgressBar) findViewById(R.id.photoPreLoader);
		this.imageButtonEnter = (Button)findViewById(R.id.imageButtonEditProfile);
		// The listener field is already assigned here because field initializers run before
		// onCreate.
		this.imageButtonEnter.setOnClickListener(this.listener);

		setFont(R.id.driverLName, R.id.driverName);
		setFont(R.id.driverLLastName, R.id.driverLastName);
		setFont(R.id.driverLMiddleName, R.id.driverMiddleName);
		setFont(R.id.driverLCarMark, R.id.driverCarMark);
		setFont(R.id.driverLGosNumber, R.id.driverGosNumber);
		setFont(R.id.driverLArea, R.id.driverArea);
		setFont(R.id.driverLLocality, R.id.driverLocality);
		// This label has no value view; -1 tells setFont to skip that side.
		setFont(R.id.driversLPhotos, -1);
		setFont(R.id.driverLMobileTel, R.id.driverMobileTel);
		setFont(R.id.driverLRating, R.id.driverRating);
		setFont(R.id.endTime, R.id.driverLastFeeDay);
		setFont(R.id.labelBalance, R.id.driverBalance);
		setFont(R.id.labelBalanceEarned, R.id.driverBalanceEarned);
		setFont(R.id.labelTariffType, R.id.tariffType);
		setFont(R.id.labelGroup, R.id.driverGroup);
		setFont(R.id.labelDetailGroup, R.id.detailGroupBtn);
		
		this.ratingBar = (RatingBar) findViewById(R.id.ratingBar1);
		this.driverRating = (TextView) findViewById(R.id.driverRating);
		this.driverName = (TextView) findViewById(R.id.driverName);
		this.driverLastName = (TextView) findViewById(R.id.driverLastName);
		this.driverMiddleName = (TextView) findViewById(R.id.driverMiddleName);
		this.driverCarMark = (TextView) findViewById(R.id.driverCarMark);
		this.driverGosNumber = (TextView) findViewById(R.id.driverGosNumber);
		this.driverArea = (TextView) findViewById(R.id.driverArea);
		this.driverLocality = (TextView) findViewById(R.id.driverLocality);
		this.driverPhone = (TextView) findViewById(R.id.driverMobileTel);
		this.driverCountVotes = (TextView) findViewById(R.id.driverCountVotes);
		this.driverLastFeeDay = (TextView) findViewById(R.id.driverLastFeeDay);
		this.driverBalance = (TextView) findViewById(R.id.driverBalance);
		this.driverBalanceEarned = (TextView) findViewById(R.id.driverBalanceEarned);
		this.driverTariff = (TextView) findViewById(R.id.tariffType);
		this.driverGroup = (TextView) findViewById(R.id.driverGroup);
		this.groupBtn = (Button)findViewById(R.id.detailGroupBtn);
		this.linearLayoutPaymentDate = findViewById(R.id.LinearLayoutPaymentDate);
		
		groupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// a driver without a group has no tariff details to show
				if (authInfo.group_info == null)
					return;
				StringBuilder info = new StringBuilder();
				// A nonzero personal radius wins; zero means unset and falls back to the group
				// radius, e.g. personal 0 and group 5 gives "Радиус: 5 км.".
				float parse_radius = authInfo.parse_radius;
				if(0 == parse_radius)
					parse_radius = authInfo.group_info.parse_radius;
				
				Country country = Country.getCountryBySharedPref(getContext());

				info.append(String.format("Группа:     %s\r\n",authInfo.group_info.name));
				// The RU region is described by per-minute prices; every other region gets
				// per-kilometre prices plus how far the driver may lower or raise the price.
				if(country.iso.equals("RU")) {	
					info.append(String.format("Минималка: %s/%d мин.\r\n", country.formatPrice(authInfo.group_info.minimal_cost_by_minutes),
							authInfo.group_info.minimal_minutes));
					info.append(String.format("По городу: %s/мин.\r\n", country.formatPrice(authInfo.group_info.cost_per_minute)));
					info.append(String.format("За городом: %s/мин + %s/км.\r\n", country.formatPrice(authInfo.group_info.cost_per_minute_outside),
							country.formatPrice(authInfo.group_info.tariff_outside)));
				} else {
					info.append(String.format("Минималка:  %s. (за %.1f км.)\r\n",  country.formatPrice(authInfo.group_info.minimal_tariff), authInfo.group_info.minimal_distance));
					info.append(String.format("По городу:  %s./км\r\n",  country.formatPrice(authInfo.group_info.tariff_inside)));
					info.append(String.format("За городом: %s./км\r\n",  country.formatPrice(authInfo.group_info.tariff_outside)));
					info.append(String.format("На сколько можно уменьшать цену: - %s.\r\n",  country.formatPrice(authInfo.group_info.min_different)));
					info.append(String.format("На сколько можно увеличить цену: + %s.\r\n",  country.formatPrice(authInfo.group_info.max_different)));
				}
				// %.0f rounds to a whole kilometre, so a radius of 7.6 prints as 8.
				info.append(String.format("Радиус:     %.0f км. ", parse_radius));
				alert(info.toString());
			}
		});
		
		// The bundle is null on a first launch, so isUpdating stays false and the profile is
		// requested.
		if(null != saveInstance){
			this.isUpdating = saveInstance.getBoolean("isUpdating", false);
		}

		if (!this.isUpdating) {

			IQGetProfileCmd command = new IQGetProfileCmd(this);
			// get new Profile, save
			command.start(new IQWebServiceProtocol() {
				@Override
				public void errorResult(IQWebService sender, int errorCode, String errorText) {
				}

				@Override
				public void successResult(IQWebService sender, EntityObject dto) {
					((AuthInfo) dto).setPassword(authInfo.getPassword());
					authInfo = (AuthInfo)dto;
					authInfo.save(getContext());	
					isUpdating = true;
					// Views are not refreshed once the activity is closing; the saved profile is
					// still kept.
					if(!isFinishing())
						updateProfileOnScreen();
				}
			});
		}
		
		View buttonTransactionHistory = findViewById(R.id.buttonTransactionHistoryForCardOrders);
		buttonTransactionHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getContext(), BalanceTransactHistoryActivity.class).
						putExtra("isWorkingBalance", true));
			}
		});
	}
	
    /**
     * Labels get the regular Roboto face and values the light one; an id of -1 skips that side,
     * and an id with no matching view is ignored.
     */
    public void setFont(int tvLabelID, int tvValueID){
    	if(tvLabelID != -1){
    		TextView label = (TextView)this.findViewById(tvLabelID);
    		if(null != label)
    			label.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);
    	}
    	
    	if(tvValueID != -1){
	    	TextView value = (TextView)this.findViewById(tvValueID);
			if(null != value)
				value.setTypeface(AbstractApplication.Fonts.ROBOTO_LIGHT);
    	}    	
	}
	
	@Override
	public void onResume(){
		super.onResume();
		this.authInfo = User.get(this);
		
		// Without a stored user the screen cannot show anything, so it reports the missing login
		// and closes; the server callback and button handlers all rely on authInfo being set here.
		if(null == this.authInfo){
			alert("Вы не авторизированы в системе");
			finish();
		}
		else {
			updateProfileOnScreen();
		}
		
	}
	
	public void updateProfileOnScreen(){
		
		
		// A percentage of zero means the subscription-fee plan, which shows the fee and the last
		// payment date row; any other value is a percentage plan and hides that row.
		if (this.authInfo.percentage == 0)
		{
			Country country = Country.getCountryBySharedPref(this);			
			this.driverTariff.setText("Абонплата " + country.formatPrice(country.abonplate) +".");
			
			SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
			// last_fee_day is in seconds since the epoch and is turned into milliseconds for the
			// formatter, e.g. 86400 becomes 02.01.1970 when the device zone is UTC.
			Long d = (long) this.authInfo.last_fee_day;
			this.driverLastFeeDay.setText(formatter.format(d * 1000L));
			this.linearLayoutPaymentDate.setVisibility(View.VISIBLE);
			this.findViewById(R.id.ImageView08).setVisibility(View.VISIBLE);
		}
		else{
			this.linearLayoutPaymentDate.setVisibility(View.GONE);
			this.findViewById(R.id.ImageView08).setVisibility(View.GONE);
			// With one decimal and a literal percent sign, a percentage of 15 shows as "Процент
			// (15.0%)".
			this.driverTariff.setText(String.format("Процент (%.1f%%)", this.authInfo.percentage));
		}

		this.driverBalance.setText(String.valueOf(this.authInfo.balance));
		this.driverBalanceEarned.setText(String.valueOf(this.authInfo.balance_earned));
		this.driverName.setText(this.authInfo.first_name);
		this.driverMiddleName.setText(this.authInfo.middle_name);
		this.driverLastName.setText(this.authInfo.last_name);
		this.driverCarMark.setText(this.authInfo.car_mark);
		this.driverGosNumber.setText(this.authInfo.car_number);
		this.driverPhone.setText(Country.getCountryBySharedPref(this).appendCountryCodeToPhone(this.authInfo.phone));
		
		if (authInfo.group_info != null)
			this.driverGroup.setText(this.authInfo.group_info.name);
		else this.driverGroup.setText("-- Нет группы --");
		
		// Going through Float.toString keeps the short decimal form rather than the binary
		// expansion, then rounds up to two places, e.g. 4.333 shows as 4.34 and 4.5 as 4.50.
		BigDecimal rate = new BigDecimal(Float.toString(this.authInfo.rating)).setScale(2, RoundingMode.UP);
		this.driverRating.setText(rate.toString());
		this.ratingBar.setRating(this.authInfo.rating);
		
		this.driverCountVotes.setText("Проголосовало: " + this.authInfo.count_voting);
		
			// The car thumbnail is loaded through the shared downloader, whose cache onDestroy
			// purges.
			imageDownloader.download(authInfo.car_photo_mini, imageCar);
			
			this.driverArea.setText(this.authInfo.locality_admin);
			this.driverLocality.setText(this.authInfo.locality);
		
		
	}
	
	/**
	 * Opens the edit screen; when the user returns, onResume reloads authInfo and the edits show.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getContext(), EditProfilesActivity.class);
			startActivity(intent);
			
		}
	};
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The flag is written before the superclass saves state, so onCreate can read it back from
		// the same bundle.
		savedInstanceState.putBoolean("isUpdating", isUpdating);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onDestroy()
	{
		// Drawables under the root view are released first; the car image is then cleared
		// separately, and its drawable's callback is detached so it no longer refers to this view.
		unbindDrawables(findViewById(R.id.RootView));
		ImageView iv = imageCar;
		Drawable bd = iv.getDrawable();
		if(bd != null)
			bd.setCallback(null);

		iv.setImageDrawable(null);
		iv.setBackgroundDrawable(null);
		
		// Releases whatever the downloader holds once no view can still receive its images.
		imageDownloader.purge();
		
		super.onDestroy();

	}
}

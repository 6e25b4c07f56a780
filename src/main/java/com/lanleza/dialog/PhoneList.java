/*
 * Lists support phone numbers chosen by the stored user country id and dials the one tapped. When
 * a country id or a user is stored, ids 1, 2 and 3 each select a set of three numbers, and any
 * other id finishes the activity at once. When neither is stored, all nine numbers are listed. A
 * tap strips brackets, dashes and spaces and places the call. If the device lacks telephony or the
 * call throws, an alert is shown and dismissing it finishes the activity.
 */
package com.lanleza.dialog;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.cytebex.datalayer.User;

public class PhoneList extends ListActivity{

	private ArrayAdapter<String> adapter;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		String[] phoneNumbers;

		// Either a stored country id or an existing user is enough to narrow the list by country.
		if (User.isHasCountryID(this) ||  User.isExists(getApplicationContext())){

			if(User.getCountryId(this, 2) == 1){

				phoneNumbers = new String[]{"+3 8 (000) 000-00-01", "+3 8 (000) 000-00-02", "(000) 000-00-03"};

			} else if(User.getCountryId(this) == 2){

				phoneNumbers = new String[]{"+375 00 0000004", "+375 00 0000005", "+375 00 0000006"};

			} else if(User.getCountryId(this) == 3){

				phoneNumbers = new String[]{"+ 7 000 0000007", "+ 7 000 0000008", "+ 7 000 0000009"};

			} else {

				// Returns before an adapter is set, so an unknown country leaves nothing on
				// screen.
				finish(); return;
			}

		} else {
			phoneNumbers = new String[] { "+3 8 (000) 000-00-01", "+3 8 (000) 000-00-02", "(000) 000-00-03", "+375 00 0000004", "+375 00 0000005", "+375 00 0000006", "+7 000 0000007 ", "+7 000 0000008 ", "+7 000 0000009" };
		}


		
		adapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_list_item_1,
				phoneNumbers);
		
		setListAdapter(adapter);
		
		setTitle("Приём: c 9 до 22 (вых. до 18)");

        // A final copy is needed for the anonymous listener to capture the array.
        final String[] phoneNumbersCopy = phoneNumbers;

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int which, long id) {

                String phoneNumber = phoneNumbersCopy[which];
                // For example, "+3 8 (000) 000-00-01" becomes "+380000000001", leaving only digits
                // and the leading plus for the tel: URI.
                phoneNumber = phoneNumber.replace(")", "").replace("(", "").replace("-", "").replace(" ", "");

                try {

			        PackageManager pm = getPackageManager();
			        if (!pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {

                        showAlertWithFinishActivity("Ваш телефон не поддерживает звонки на сотовые операторы");

			        } else {

				        // ACTION_CALL dials without showing the dialer, and the platform requires
				        // the CALL_PHONE permission for it; a SecurityException falls into the
				        // catch below.
				        Intent callIntent = new Intent(Intent.ACTION_CALL);
				        callIntent.setData(Uri.parse("tel:" + phoneNumber));
				        startActivity(callIntent);
				        finish();

			        }
                } catch (Exception e) {
                    showAlertWithFinishActivity(e.getMessage());
                }

            }
        });


	}

    /**
     * OK and cancel both finish the activity, so an alert always ends the screen.
     */
    public void showAlertWithFinishActivity(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("IQ Taxi");
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PhoneList.this.finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PhoneList.this.finish();
            }
        });
        builder.show();

    }
	
}

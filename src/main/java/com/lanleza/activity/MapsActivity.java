/*
 * Opens the map screen only if a required platform class can be loaded; otherwise it shows a toast
 * explaining the missing class and closes.
 */
package com.lanleza.activity;

import android.os.Bundle;

import com.lanleza.taxi.R;

public class MapsActivity extends AbstractActivity {

	@Override
	public  void onCreate (Bundle saveInstance) {
		  super.onCreate(saveInstance);
          try {
              // Any Throwable from the lookup aborts the screen, not only ClassNotFoundException.
              Class.forName("android.security.MessageDigest");
          } catch (Throwable e1) {
              e1.printStackTrace();
              toast("Ваш Android не поддерживает библиотеку Google Maps\r\n" +
                    "(Class android.security.MessageDigest is not defined)");
              finish();
              return;
          }

          setContentView(R.layout.activity_map);
	  }
}

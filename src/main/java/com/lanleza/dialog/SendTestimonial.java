/*
 * Collects a theme, a testimonial text and a star rating, then submits them through
 * IQCreateTestimonial. Input is checked in order (theme length, text length, rating), and the
 * first failure shows a toast and stops. While the request runs, the buttons give way to a
 * progress view. Success sets RESULT_OK, thanks the user and finishes; an error shows its message
 * and restores the buttons. Cancel finishes with result code 0.
 */
package com.lanleza.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.cytebex.datalayer.commands.general.IQCreateTestimonial;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;
import com.lanleza.taxi.R;

public class SendTestimonial extends ModalBase implements View.OnClickListener{
	
	public Button send;
	public Button cancel;
	public View process;
	public EditText testimonialText;
	public EditText themeText;
	public RatingBar markBar;


	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.send_testimonial);
		
		setTheme(R.style.CustomsDialogTheme);
		fixWindowLayout();
		
		send = (Button) findViewById(R.id.sendTestimonial);
		send.setOnClickListener(this);
		
		cancel = (Button) findViewById(R.id.cancelTestimonial);
		cancel.setOnClickListener(this);
		
		testimonialText = (EditText) findViewById(R.id.testimonialText);
		themeText = (EditText) findViewById(R.id.themeText);
		
		process = findViewById(R.id.progressBar); 
		// INVISIBLE rather than GONE keeps the progress view's space in the layout, so swapping it
		// with the buttons does not shift the layout.
		process.setVisibility(View.INVISIBLE);
		
		markBar = (RatingBar) findViewById(R.id.markBar);
	}



    @Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cancelTestimonial:
			// Result code 0 equals RESULT_CANCELED, which lets the caller tell a cancel apart from
			// RESULT_OK on success.
			setResult(0 ,new Intent());
			finish();
			break;
		case R.id.sendTestimonial:
			startSendingProcess();
			break;
		}
	}
	

	
	
	/**
	 * true shows the buttons and hides progress; false does the reverse while a request is
	 * pending.
	 */
	private void showControls(boolean show){
		if(show){
			send.setVisibility(View.VISIBLE);
			cancel.setVisibility(View.VISIBLE);
			
			process.setVisibility(View.INVISIBLE);
		} else {
			send.setVisibility(View.INVISIBLE);
			cancel.setVisibility(View.INVISIBLE);
			
			process.setVisibility(View.VISIBLE);
		}
	}
	
	
	
	private void startSendingProcess(){
		
		String testimonial = testimonialText.getText().toString();
		String theme = themeText.getText().toString();
		
		// Boxed Float, unboxed for the comparison below.
		Float mark = markBar.getRating();
		

		// A 9-character theme is rejected and a 10-character one passes; likewise the text needs
		// at least 20 characters.
		if(theme.length() < 10){
			
			Toast.makeText(getContext(), "Длинна заголовка должна быть более 10 символов", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(testimonial.length() < 20){
			
			Toast.makeText(getContext(), "Длинна отзыва должна быть более 20 символов", Toast.LENGTH_SHORT).show();
			return;
			
		}
		
		// An unrated bar gives 0, so this forces the user to choose a rating.
		if(mark < 1){
			Toast.makeText(getContext(), "Поставьте пожалуйста оценку от 1 до 5", Toast.LENGTH_SHORT).show();
			return;
		}
		
		showControls(false);

        // This local variable shadows the send button field; showControls still uses the field.
        IQCreateTestimonial send = new IQCreateTestimonial(this);
        send.start(theme, testimonial, mark, new IQWebServiceProtocol() {
            @Override
            public void successResult(IQWebService sender, EntityObject entity) {

                setResult(RESULT_OK);

                Toast.makeText(getContext(), "Спасибо! Ваш отзыв отобразиться на сайте после модерации в системе", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void errorResult(IQWebService sender, int errorCode, String errorMessage) {

                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                // Restores the buttons so the user can edit and retry without losing the input.
                showControls(true);

            }
        });

	}

	
	

}

/*
 * Dialog activity that returns the chosen arrival time to its caller. It requires a "place" extra
 * as the route target, optionally carries back "position" and "takeOrder", and with
 * "disableCancelModal" hides the close button, widens submit to full width and ignores back
 * presses. While the duration loads, the picker and both buttons are hidden; button listeners are
 * attached only once the picker exists.
 */
package com.lanleza.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytebex.datalayer.entity.Place;
import com.cytebex.datalayer.entity.TakeOrder;
import com.lanleza.taxi.R;

public class EnterArrivedTimePicker extends ArrivedTimeAbstract implements View.OnClickListener {

    public static final String RESULT_ARRIVED_TIME = "arrived_time";
    private int position;
    ProgressBar progressBar;
    TextView preLoaderMessage;
    TakeOrder takeOrder;
    private Boolean isDisableCancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_arrived_time);
        setTheme(R.style.CustomsDialogTheme);
        fixWindowLayout();
        whereFromOrder = (Place) getIntent().getParcelableExtra("place");
        
        if (whereFromOrder == null) {
            // Without a place there is no destination for the duration request.
            throw new IllegalArgumentException();
        }

        // Echoed back in the result so the caller can tell which list item the answer belongs to.
        position = getIntent().getIntExtra("position", -1);
        takeOrder = (TakeOrder) getIntent().getParcelableExtra("takeOrder");
        isDisableCancelButton = getIntent().getBooleanExtra("disableCancelModal", false);
        if (isDisableCancelButton) {
            View submitModal = findViewById(R.id.submitModal);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) submitModal.getLayoutParams();
            layoutParams.width = RelativeLayout.LayoutParams.FILL_PARENT;
            submitModal.setLayoutParams(layoutParams);
            findViewById(R.id.closeModal).setVisibility(View.GONE);
        }

        progressBar = (ProgressBar) findViewById(R.id.preLoader);
        preLoaderMessage = (TextView)findViewById(R.id.preLoaderMessage);
    }

    @Override public void onBackPressed() {
        // When cancelling is disabled, back is swallowed so the only way out is submitting a time.
        if (!isDisableCancelButton) {
            super.onBackPressed();
        }
    }

    public void onStart() {
        super.onStart();
        // Must follow super.onStart, which looks up the picker container this call uses.
        initNumberPicker();
    }

    public void showPreLoader(String message) {
        setVisibilityNumberPicker(View.GONE);
        preLoaderMessage.setText(message);
        preLoaderMessage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // Buttons are hidden during loading so submit cannot be pressed before a picker value
        // exists.
        findViewById(R.id.submitModal).setVisibility(View.GONE);
        findViewById(R.id.closeModal).setVisibility(View.GONE);
    }

    public void hidePreLoader() {
        setVisibilityNumberPicker(View.VISIBLE);
        preLoaderMessage.setText("");
        preLoaderMessage.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        findViewById(R.id.submitModal).setVisibility(View.VISIBLE);
        // Keeps the close button hidden when cancelling is disabled.
        if (!isDisableCancelButton) {
            findViewById(R.id.closeModal).setVisibility(View.VISIBLE);
        }
    }

    @Override protected boolean initNumberPicker() {
        return super.initNumberPicker();
    }

    @Override protected void notifyInitializeNumberPicker() {
        // Wired only here because onClick reads numberPickerCore, which is null until
        // initialization.
        findViewById(R.id.submitModal).setOnClickListener(this);
        findViewById(R.id.closeModal).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submitModal: {
                Intent intent = new Intent();
                // The picker value is truncated to an int of minutes for the result.
                intent.putExtra(RESULT_ARRIVED_TIME, (int) numberPickerCore.getCurrentValue());
                intent.putExtra("position", position);
                if (takeOrder != null) intent.putExtra("takeOrder", takeOrder);
                setResult(RESULT_OK, intent);
                finish();
            } break;
            case R.id.closeModal: {
                // Cancellation returns no data, so the caller gets neither the position nor the
                // order.
                setResult(RESULT_CANCELED);
                finish();
            } break;
        }
    }
}

/*
 * Shows a cancellation notice for one order: it reads the Order from the launching intent's
 * "order" extra, fills the headline, the cancel reason and the from/to labels, and closes when the
 * submit button is tapped.
 */
package com.lanleza.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cytebex.AbstractApplication;
import com.cytebex.datalayer.entity.Order;
import com.lanleza.taxi.R;

public class SleepOrderCancelNotify extends ModalBase {
  Order order;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.sleep_order_canceled);

    order = getIntent().getParcelableExtra("order");
    // Creation stops with an exception when the extra is missing, so no notice is ever shown
    // without an order.
    if (order == null) throw new IllegalArgumentException();

    TextView noticeCancelLabel = (TextView) findViewById(R.id.noticeCancelLabel);
    // When isActualStartDate is true the headline uses the pre-booked order wording; otherwise it
    // uses the plain wording. Both include the order id.
    if (order.isActualStartDate()) {
      noticeCancelLabel.setText("К сожалению предварительный заказ # " + order.id +
          " был отменен");
    } else {
      noticeCancelLabel.setText("К сожалению заказ # " + order.id + " был отменен");
    }
    noticeCancelLabel.setTypeface(AbstractApplication.Fonts.ROBOTO_BOLD);

    // A null or empty cancel_reason falls back to the fixed not-specified text after the reason
    // prefix.
    TextView cancelReasonLabel = (TextView) findViewById(R.id.cancelReasonLabel);
    cancelReasonLabel.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);
    cancelReasonLabel.setText("Причина: " +
        (!TextUtils.isEmpty(order.cancel_reason) ? order.cancel_reason : "Не указано")
    );

    TextView placeWhereFrom = (TextView) findViewById(R.id.placeWhereFrom);
    TextView placeWhereTo = (TextView) findViewById(R.id.placeWhereTo);
    placeWhereFrom.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);
    placeWhereTo.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);
    placeWhereFrom.setText(order.getWhereFromLabel());
    placeWhereTo.setText(order.getWhereToLabel());

    findViewById(R.id.submitModal).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    fixWindowLayout();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

  }
}

/*
 * Shows one transaction history entry passed in the intent as transactionHistory, with every value
 * and label in Roboto Light. Entries whose type contains "order" also show the order id and rate.
 * Depending on the isWorkingBalance extra, they show either the tax and the commission or the
 * amount earned. All entries show the balance before and after, the profit with a credited or
 * debited label, the type and the date.
 */
package com.lanleza.activity;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cytebex.AbstractApplication;
import com.cytebex.datalayer.entity.TransactionHistory;
import com.lanleza.taxi.R;

public class DetailsTransactionActivity extends AbstractActivity {

    /**
     * From the isWorkingBalance extra, false when absent. It chooses between showing tax with
     * commission and showing earnings.
     */
    private boolean isWorkingBalance;

	@SuppressLint("SetTextI18n")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.details_transaction_activity);

		// The activity must be started with the transactionHistory extra, because its fields are
		// read directly below.
		TransactionHistory transactionHistory = getIntent().getParcelableExtra("transactionHistory");
        isWorkingBalance = getIntent().getBooleanExtra("isWorkingBalance", false);

        this.setTitle("Детали транзакции");

		TextView transactionIdValue = (TextView) this.findViewById(R.id.transactionIdValue),
				transactionOrderId = (TextView) this.findViewById(R.id.transactionOrderId),
				transactionRate = (TextView) this.findViewById(R.id.transactionRate),
                transactionTax = (TextView) this.findViewById(R.id.transactionTax),
				transactionEarnedOrWriteOff = (TextView) this.findViewById(R.id.transactionEarnedOrWriteOff),
				transactionBalanceBefore = (TextView) this.findViewById(R.id.transactionBalanceBefore),
				transactionProfit = (TextView) this.findViewById(R.id.transactionProfit),
				transactionBalanceAfter = (TextView) this.findViewById(R.id.transactionBalanceAfter),
				transactionType = (TextView) this.findViewById(R.id.transactionType),
				transactionDate = (TextView) this.findViewById(R.id.transactionDate);

        transactionIdValue.setTypeface(AbstractApplication.Fonts.ROBOTO_LIGHT);
        transactionOrderId.setTypeface(AbstractApplication.Fonts.ROBOTO_LIGHT);
        transactionRate.setTypeface(AbstractApplication.Fonts.ROBOTO_LIGHT);
        transactionTax.setTypeface(AbstractApplication.Fonts.ROBOTO_LIGHT);
        transactionEarnedOrWriteOff.setTypeface(AbstractApplication.Fonts.ROBOTO_LIGHT);
        transactionBalanceBefore.setTypeface(AbstractApplication.Fonts.ROBOTO_LIGHT);
        transactionProfit.setTypeface(AbstractApplication.Fonts.ROBOTO_LIGHT);
        transactionBalanceAfter.setTypeface(AbstractApplication.Fonts.ROBOTO_LIGHT);
        transactionType.setTypeface(AbstractApplication.Fonts.ROBOTO_LIGHT);
        transactionDate.setTypeface(AbstractApplication.Fonts.ROBOTO_LIGHT);

        setTypeface(R.id.transactionOrderIdLabel, AbstractApplication.Fonts.ROBOTO_LIGHT);
        setTypeface(R.id.transactionRateLabel, AbstractApplication.Fonts.ROBOTO_LIGHT);
        setTypeface(R.id.transactionEarnedOrWriteOffLabel, AbstractApplication.Fonts.ROBOTO_LIGHT);
        setTypeface(R.id.transactionBalanceBeforeLabel, AbstractApplication.Fonts.ROBOTO_LIGHT);
        setTypeface(R.id.transactionProfitLabel, AbstractApplication.Fonts.ROBOTO_LIGHT);
        setTypeface(R.id.transactionBalanceAfterLabel, AbstractApplication.Fonts.ROBOTO_LIGHT);
        setTypeface(R.id.transactionTypeLabel, AbstractApplication.Fonts.ROBOTO_LIGHT);
        setTypeface(R.id.transactionDateLabel, AbstractApplication.Fonts.ROBOTO_LIGHT);
        setTypeface(R.id.transactionTaxLabel, AbstractApplication.Fonts.ROBOTO_LIGHT);

        transactionIdValue.setText("Транзакция №" + transactionHistory.id);

        // Only order transactions fill the order block. The tax row and its separator are hidden
        // unless isWorkingBalance is set. The amount row shows write_off as commission in that
        // case and earned otherwise.
        if (transactionHistory.type.contains("order")) {
            this.findViewById(R.id.layoutForTransactionTypeDoneOrder).setVisibility(View.VISIBLE);

            transactionOrderId.setText(String.valueOf(transactionHistory.order_id));
            transactionRate.setText(String.valueOf(transactionHistory.rate) + " %");

            if(isWorkingBalance){
                transactionTax.setText(String.valueOf(transactionHistory.tax) + " %");
            }else {
                this.findViewById(R.id.transactionTaxWrapper).setVisibility(View.GONE);
                this.findViewById(R.id.transactionTaxSeparator).setVisibility(View.GONE);
            }

            TextView transactionEarnedOrWriteOffLabel = (TextView) this.findViewById(R.id.transactionEarnedOrWriteOffLabel);
            if(isWorkingBalance){
                transactionEarnedOrWriteOffLabel.setText("Комиссия составила");
                transactionEarnedOrWriteOff.setText(String.valueOf(transactionHistory.write_off));
            }else {
                transactionEarnedOrWriteOffLabel.setText("Вы заработали");
                transactionEarnedOrWriteOff.setText(String.valueOf(transactionHistory.earned));
            }

        } else {
            this.findViewById(R.id.layoutForTransactionTypeDoneOrder).setVisibility(View.GONE);
        }


        transactionBalanceBefore.setText(String.valueOf(transactionHistory.bal_before));
        transactionProfit.setText(String.valueOf(transactionHistory.profit));
        TextView transactionProfitLabel = (TextView) this.findViewById(R.id.transactionProfitLabel);
        // Zero or positive profit gets the credited label and negative profit the debited label,
        // e.g. -15 is shown as debited.
        if (transactionHistory.profit >= 0) {
            transactionProfitLabel.setText("Засчитано");
        } else {
            transactionProfitLabel.setText("Списано");
        }
        transactionBalanceAfter.setText(String.valueOf(transactionHistory.bal_after));
        // Falls back to the raw type code when the readable description is null or empty.
        if (!TextUtils.isEmpty(transactionHistory.typeDescription)) {
            transactionType.setText(transactionHistory.typeDescription);
        } else {
            transactionType.setText(transactionHistory.type);
        }
        transactionDate.setText(transactionHistory.date);

	}

    /**
     * Sets the typeface only when the id resolves to a TextView. A missing view (null fails
     * instanceof) or any other view type is skipped without error.
     */
    void setTypeface(int resId, Typeface typeface) {
        View v = findViewById(resId);
        if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeface);
        }
    }
}

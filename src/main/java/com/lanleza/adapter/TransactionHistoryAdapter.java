/*
 * Renders TransactionHistory entries as transact_list_item rows showing description, amount and
 * date. The amount is formatted by the country read from shared preferences and coloured red when
 * negative, green otherwise. setAll and addAll replace or append the items while per-item
 * notifications are switched off, then notify once. getAll copies the current items into a new
 * list.
 */
package com.lanleza.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytebex.AbstractApplication;
import com.cytebex.datalayer.entity.TransactionHistory;
import com.cytebex.google.api.models.Country;
import com.lanleza.taxi.R;

import java.util.ArrayList;
import java.util.List;

public class TransactionHistoryAdapter extends ArrayAdapter<TransactionHistory> {

    /**
     * Hex colour strings parsed with Color.parseColor in getView.
     */
    public static final String TRANSACT_VALUE_TEXT_COLOR_FOR_NEGATIVE_VALUE = "#af0606"; //red
    public static final String TRANSACT_VALUE_TEXT_COLOR_FOR_POSITIVE_VALUE = "#078405"; //green


    public TransactionHistoryAdapter(@NonNull Context context, @NonNull List<TransactionHistory> objects) {
        // No layout resource is given because getView inflates and fills its own rows.
        super(context, -1, objects);
    }

    public TransactionHistoryAdapter(@NonNull Context context) {
        super(context, -1);
    }

    public void setAll(List<TransactionHistory> transactionHistoryList) {
        // Turning notification off keeps clear from refreshing the list on its own; addAll then
        // notifies once, after all items are in.
        setNotifyOnChange(false);
        clear();
        addAll(transactionHistoryList);
    }

    /**
     * Called for List arguments in place of ArrayAdapter's Collection version. It adds each item
     * silently, then calls notifyDataSetChanged once, which in ArrayAdapter also turns automatic
     * notification back on.
     */
    public void addAll(List<TransactionHistory> transactionHistoryList){
        setNotifyOnChange(false);
        for (TransactionHistory transactionHistory : transactionHistoryList) {
            add(transactionHistory);
        }
        notifyDataSetChanged();
    }

    public ArrayList<TransactionHistory> getAll(){
        // Sized to the current count; items are copied in adapter order, and the same objects are
        // put into the new list.
        ArrayList<TransactionHistory> returnList = new ArrayList<>(getCount());
        for (int i=0; i < getCount(); i++) {
            returnList.add(getItem(i));
        }
        return returnList;
    }


    @SuppressLint("SetTextI18n")
    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        TransactionHistory transactionHistory = getItem(position);
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.transact_list_item, parent, false);
        }

        TextView typeDescription = (TextView) convertView.findViewById(R.id.typeDescription);
        TextView transactValue = (TextView) convertView.findViewById(R.id.transactValue);
        TextView transactDate = (TextView) convertView.findViewById(R.id.transactDate);

        typeDescription.setTypeface(AbstractApplication.Fonts.ROBOTO_LIGHT);
        transactValue.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);
        transactDate.setTypeface(AbstractApplication.Fonts.ROBOTO_LIGHT);

        assert transactionHistory != null;
        typeDescription.setText(transactionHistory.typeDescription);

        // The country is read from shared preferences on every bind, so a changed setting shows on
        // the next redraw.
        transactValue.setText(Country.getCountryBySharedPref(getContext()).formatPrice(transactionHistory.profit));

        // A profit of -5 is shown red; zero and positive values are shown green.
        transactValue.setTextColor(Color.parseColor(transactionHistory.profit < 0 ? TRANSACT_VALUE_TEXT_COLOR_FOR_NEGATIVE_VALUE : TRANSACT_VALUE_TEXT_COLOR_FOR_POSITIVE_VALUE));

        transactDate.setText(transactionHistory.date);

        return convertView;
    }
}

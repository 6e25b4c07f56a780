/*
 * Builds order-detail views in code from an Order: a numbered list of waypoints, a two-column
 * table of extra options (icon plus label, with surcharges on dispatcher orders) and a capped
 * strip of bare option icons. Each render method clears its target container before adding views,
 * so calling it again for another order replaces the old content. When there is nothing to show,
 * the outer block is hidden instead. The container ids come from the caller and must resolve in
 * the given activity to a LinearLayout or TableLayout as cast. All three renderers build their
 * rows from the shared createViewWithIconAndLabel, createLabel and createImageView builders.
 */
package com.lanleza.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cytebex.AbstractApplication;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.entity.Place;
import com.cytebex.google.api.models.Country;
import com.lanleza.activity.AbstractActivity;
import com.lanleza.taxi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class RenderDynamicOrderData {

    /**
     * Adds one horizontal row per Place to the waypoint container. Two waypoints give rows showing
     * "1. " followed by the first place, then "2. " followed by the second. A null or empty list
     * hides the whole waypointsBlocks view instead.
     */
    public static void renderWayPoints(Activity activity, int waypointsBlocks, int waysPointsContainer, Order order) {
        LinearLayout wayPointsLayout = (LinearLayout) activity.findViewById(waysPointsContainer);
        // Without this, rendering a second order would stack its rows under the first order's
        // rows.
        wayPointsLayout.removeAllViews();
        wayPointsLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);
        if (order.waypoints != null && order.waypoints.size() > 0) {
            activity.findViewById(waypointsBlocks).setVisibility(View.VISIBLE);
            int index = 0;
            for (Place wayPointOrder : order.waypoints) {
                LinearLayout hor = new LinearLayout(activity);
                hor.setOrientation(LinearLayout.HORIZONTAL);
                hor.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                // Padding is given in raw pixels, not dp.
                hor.setPadding(10, 0, 0, 0);

                TextView numericTv = new TextView(activity);
                numericTv.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);
                numericTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                numericTv.setTextColor(Color.rgb(3, 3, 3));
                // index starts at zero, so the displayed numbering starts at 1.
                numericTv.setText(String.valueOf(index + 1) + ". ");
                hor.addView(numericTv);

                TextView wTextView = new TextView(activity);
                wTextView.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);
                wTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                wTextView.setTextColor(Color.rgb(3, 3, 3));
                wTextView.setText(String.valueOf(index + 1) + ". ");
                // This replaces the text set on the line above, so this view shows only the place
                // name and the number comes from numericTv.
                wTextView.setText(wayPointOrder.place);
                hor.addView(wTextView);

                wayPointsLayout.addView(hor);
                index++;
            }
        } else {
            activity.findViewById(waypointsBlocks).setVisibility(View.GONE);
        }
    }

    /**
     * Collects one icon-and-label item for each enabled add_info option in a fixed order: VIP,
     * animals, baggage, courier, minivan, freight, no smoking, Wi-Fi, conditioner. It then lays
     * them out two per TableRow. If add_info is null, or no option is set, the collected list
     * stays empty and addInfoLayout is hidden.
     */
    public static void renderAddInfo(Activity activity, int  addInfoLayout, int tableContainer, Order order) {
        // The AtomicReference only holds the list; all the work runs on the caller's thread.
        AtomicReference<List<ViewGroup>> collectIcons = new AtomicReference<>();
        collectIcons.set(new ArrayList<ViewGroup>());
        if (order.add_info != null) {
            activity.findViewById(addInfoLayout).setVisibility(View.VISIBLE);
            if (order.add_info.isBiznesCar()) {
                collectIcons.get().add(createViewWithIconAndLabel(activity, R.drawable.vip, "Vip-Класс"));
            }
            // The currency comes from the country stored in shared preferences and is looked up
            // even when no priced option is set.
            String currency = Country.getCountryBySharedPref(activity).currency.name;

            if (order.add_info.isWithAnimals()) {
                String plusAnimals = "";
                // Surcharges are shown only when is_dispatcher is 1. The price and the currency
                // name are joined with no space, so price 50 and currency C give the label
                // "Животные +50C".
                if (order.is_dispatcher == 1) {
                    plusAnimals = " +" + order.add_info.getPriceWithAnimals() + currency;
                }
                collectIcons.get().add(createViewWithIconAndLabel(activity, R.drawable.with_animals, "Животные" + plusAnimals));
            }
            if (order.add_info.isWithBaggage()) {
                String plusBaggage = "";
                if (order.is_dispatcher == 1) {
                    plusBaggage = " +" + order.add_info.getPriceWithBaggage() + currency;
                }
                collectIcons.get().add(createViewWithIconAndLabel(activity, R.drawable.with_baggage, "Багаж" + plusBaggage));
            }
            if (order.add_info.isCourier()) {
                String plusCourier = "";
                if (order.is_dispatcher == 1) {
                    plusCourier = " +" + order.add_info.getPriceCourier() + currency;
                }
                collectIcons.get().add(createViewWithIconAndLabel(activity, R.drawable.is_courier, "Курьер" + plusCourier));
            }
            if (order.add_info.isManyPeoples()) {
                String label = "Минивен";
                Integer countPeople = order.add_info.getCountPeoples();
                // The passenger count is appended only above 2: a count of 3 gives "Минивен (3)",
                // while a count of 2 gives just "Минивен".
                if (countPeople.intValue() > 2) {
                    label = label + " (" + countPeople + ")";
                }
                collectIcons.get().add(createViewWithIconAndLabel(activity, R.drawable.many_peoples, label));
            }
            if (order.add_info.isFreight()) {
                collectIcons.get().add(createViewWithIconAndLabel(activity, R.drawable.is_freight, "Грузовая"));
            }
            if (order.add_info.isNoSmoking()) {
                collectIcons.get().add(createViewWithIconAndLabel(activity, R.drawable.no_smoking, "Не курящий"));
            }
            if (order.add_info.isWifi()) {
                collectIcons.get().add(createViewWithIconAndLabel(activity, R.drawable.is_wifi, "Wi-fi"));
            }
            if (order.add_info.isConditioner()) {
                collectIcons.get().add(createViewWithIconAndLabel(activity, R.drawable.is_conditioner, "Кондер"));
            }
        }
        if (collectIcons.get().size() == 0) {
            activity.findViewById(addInfoLayout).setVisibility(View.GONE);
        } else {
            TableLayout iconContainer = (TableLayout) activity.findViewById(tableContainer);
            iconContainer.removeAllViews();
            // two icons per table row
            for (short i=0; i < collectIcons.get().size(); i++) {
                // The loop advances i twice per pass, once here in the body and once in the
                // header. Five items therefore fill rows (0,1), (2,3) and (4).
                TableRow tableRow = new TableRow(activity);
                tableRow.addView(collectIcons.get().get(i));
                i++;
                // With an odd count, the last row holds a single item.
                if (i < collectIcons.get().size()) {
                    tableRow.addView(collectIcons.get().get(i));
                }
                iconContainer.addView(tableRow);
            }
        }
    }

    /**
     * Puts a 24dp icon and a label side by side in a horizontal LinearLayout. Its TableRow params
     * with weight 0.5 let two items in one row share the width equally.
     */
    public static ViewGroup createViewWithIconAndLabel(Context activity, int drawableId, String label)
    {
        ViewGroup addInfoItem = new LinearLayout(activity);
        TableRow.LayoutParams  params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.5f);
        addInfoItem.setLayoutParams(params);
        ((LinearLayout) addInfoItem).setOrientation(LinearLayout.HORIZONTAL);
        addInfoItem.addView(createImageView(activity, drawableId));
        addInfoItem.addView(createLabel(activity, label));
        return addInfoItem;
    }

    public static TextView createLabel(Context activity, String label)
    {
        TextView textView = new TextView(activity);
        TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // TableRow.LayoutParams extends LinearLayout.LayoutParams, so this 5px left margin takes
        // effect inside the LinearLayout item and separates the label from the icon.
        params.setMargins(5, 0, 0, 0);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setLayoutParams(params);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // Uses the same near-black colour as Color.rgb(3, 3, 3) in the waypoint rows.
        textView.setTextColor(Color.parseColor("#030303"));
        textView.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);
        textView.setText(label);
        return textView;
    }

    public static ImageView createImageView(Context activity, int drawableId)
    {
        ImageView imageView = new ImageView(activity);
        imageView.setImageDrawable(activity.getResources().getDrawable(drawableId));
        // The 24dp size is converted to pixels for the device density, and both sides use it, so
        // the icon is square.
        int width = (int) AbstractActivity.convertDpToPixel(24, activity);
        int height = (int) AbstractActivity.convertDpToPixel(24, activity);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        return imageView;
    }

    /**
     * Fills layout with at most limit bare option icons and returns whether any were added. The
     * order differs from renderAddInfo, because courier comes after minivan and freight here. With
     * limit 2 and VIP, baggage and Wi-Fi set, only VIP and baggage appear. A limit of 0 or less
     * adds nothing and returns false.
     */
    public static boolean renderLinearSetAddInfoIcons(Context context, LinearLayout layout, Order model, int limit) {
        // removeAllViewsInLayout clears the children without requesting a layout pass; the addView
        // calls below request one.
        layout.removeAllViewsInLayout();
        List<ImageView> startIcons = new ArrayList<>();
        if (model.add_info != null) {
            if (model.add_info.isBiznesCar() &&  startIcons.size() < limit) {
                startIcons.add(createImageView(context, R.drawable.vip));
            }
            if (model.add_info.isWithAnimals() &&  startIcons.size() < limit) {
                startIcons.add(createImageView(context, R.drawable.with_animals));
            }
            if (model.add_info.isWithBaggage() &&  startIcons.size() < limit) {
                startIcons.add(createImageView(context, R.drawable.with_baggage));
            }
            if (model.add_info.isManyPeoples() &&  startIcons.size() < limit) {
                startIcons.add(createImageView(context, R.drawable.many_peoples));
            }
            if (model.add_info.isFreight() &&  startIcons.size() < limit) {
                startIcons.add(createImageView(context, R.drawable.is_freight));
            }
            if (model.add_info.isCourier() &&  startIcons.size() < limit) {
                startIcons.add(createImageView(context, R.drawable.is_courier));
            }
            if (model.add_info.isNoSmoking() &&  startIcons.size() < limit) {
                startIcons.add(createImageView(context, R.drawable.no_smoking));
            }
            if (model.add_info.isWifi() &&  startIcons.size() < limit) {
                startIcons.add(createImageView(context, R.drawable.is_wifi));
            }
            if (model.add_info.isConditioner() &&  startIcons.size() < limit) {
                startIcons.add(createImageView(context, R.drawable.is_conditioner));
            }
        }

        for(ImageView icon: startIcons) {
            layout.addView(icon);
        }

        return startIcons.size() > 0;
    }
}

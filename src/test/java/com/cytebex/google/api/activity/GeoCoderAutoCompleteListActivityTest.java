/*
 * Checks address search: the screen receives a city, a position near it and a position index, then
 * finds a typed street. Picking a result must finish the screen with RESULT_OK, the place's
 * details and the same position index 2.
 */
package com.cytebex.google.api.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.cytebex.R;
import com.cytebex.autocomplete.AutocompleteEntity;
import com.cytebex.autocomplete.GeoDetailEntity;
import com.lanleza.AppTestBase;
import com.lanleza.Device;

import org.junit.Test;

public class GeoCoderAutoCompleteListActivityTest extends AppTestBase {

    @Test
    public void typedAddressIsFoundAndThePickedPlaceReturned() {
        GeoCoderAutoCompleteListActivity search = device.launch(new Intent(Device.app(), GeoCoderAutoCompleteListActivity.class)
                .putExtra("city", "Минск").putExtra("latitude", 53.9).putExtra("longitude", 27.56).putExtra("position", 2));
        ((EditText) search.findViewById(R.id.placeEditText)).setText("Немига");
        ListView list = search.findViewById(R.id.resultListView);
        // Waits until the first item is an AutocompleteEntity, whose formatted address must end
        // with the street and house.
        assertTrue(device.until(() -> list.getAdapter().getItem(0) instanceof AutocompleteEntity, 10000));
        assertTrue(((AutocompleteEntity) list.getAdapter().getItem(0)).getFormattedAddress().endsWith("ул. Немига, 5"));
        // A null view is enough for this item click; the activity must then finish on its own.
        list.performItemClick(null, 0, 0);
        assertTrue(device.until(search::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        GeoDetailEntity place = result.getParcelableExtra("place");
        assertEquals("5", place.house);
        // point holds the latitude at index 1, so this compares it with 53.9023.
        assertEquals(53.9023, place.point[1], 1e-6);
        assertEquals(2, result.getIntExtra("position", -1));
    }
}

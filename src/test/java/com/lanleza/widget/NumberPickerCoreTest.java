/*
 * Checks that repeatedly pressing the add button of a NumberPickerCore moves its value up to 2 and
 * then leaves that button disabled.
 */
package com.lanleza.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanleza.Device;
import com.lanleza.LanleZaTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(LanleZaTestRunner.class)
public class NumberPickerCoreTest {

    @Test
    public void tenthStepsReachTheTopOfTheRange() {
        Context context = Device.app();
        LinearLayout layout = new LinearLayout(context);
        Button sub = new Button(context), add = new Button(context);
        TextView label = new TextView(context);
        // The ids 1, 2 and 3 are the same numbers passed to the NumberPickerCore constructor
        // below.
        sub.setId(1);
        add.setId(2);
        label.setId(3);
        layout.addView(sub);
        layout.addView(add);
        layout.addView(label);
        NumberPickerCore picker = new NumberPickerCore(context, layout, 1, 2, 3, new NumberPickerCore.Range(0f, 1f, 1f, 0.1f), 1f);
        // The count of 20 only bounds the loop; it ends earlier as soon as add is disabled.
        for (int i = 0; i < 20 && add.isEnabled(); i++) {
            // Each press is sent as a down event followed by an up event.
            add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        // The value is compared within 0.0001 rather than exactly.
        assertEquals(2, picker.getCurrentValue(), 0.0001);
        assertFalse(add.isEnabled());
    }
}

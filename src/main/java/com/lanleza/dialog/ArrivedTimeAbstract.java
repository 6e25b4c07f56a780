/*
 * Base for dialogs that ask the driver for an arrival time in minutes through a stepper picker.
 * The initial value is either restored from saved state or computed asynchronously as the driving
 * duration from the current location to whereFromOrder, during which the subclass shows a
 * preloader. The picker is built only after a value exists, and subclasses are told through
 * notifyInitializeNumberPicker. Subclasses must set whereFromOrder and a layout containing
 * numberPickerLayout before onStart.
 */
package com.lanleza.dialog;

import android.os.Bundle;
import android.view.View;

import com.cytebex.datalayer.entity.Place;
import com.cytebex.google.api.google.sync.GoogleMatrixDistance;
import com.lanleza.taxi.R;
import com.lanleza.widget.NumberPickerCore;

abstract public class ArrivedTimeAbstract extends ModalBase {

    public static final int INVALID_ARRIVED_TIME = -1;
    public static final String SUFFIX = " мин.";
    public static final int MIN = 1;
    public static final int MINIMAL_MAX_VALUE = 200;
    public static final int STEP = 1;

    protected Place whereFromOrder;
    protected NumberPickerCore numberPickerCore;
    private View numberPickerLayout;
    /**
     * -1 means no value was saved, which makes initNumberPicker request a fresh duration.
     */
    protected Integer saveArrivedTime = INVALID_ARRIVED_TIME;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState  != null) {
            saveArrivedTime = savedInstanceState .getInt("saveArrivedTime", INVALID_ARRIVED_TIME);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        numberPickerLayout = findViewById(R.id.numberPickerLayout);
        if (numberPickerLayout == null) {
            // Thrown when the subclass layout lacks the picker container, which every later picker
            // call needs.
            throw new IllegalArgumentException("view R.id.numberPickerLayout no found in current activity");
        }
    }
    
    @Override protected void onSaveInstanceState(Bundle outState) {
        if (numberPickerCore != null) {
            // Only saved once a picker exists; before that a recreated dialog recalculates the
            // time.
            outState.putInt("saveArrivedTime", (int) numberPickerCore.getCurrentValue());
        }
        super.onSaveInstanceState(outState);
    }

    protected boolean initNumberPicker() {
        if (saveArrivedTime == INVALID_ARRIVED_TIME) {
            showPreLoader("Расчет времени подачи....");
            GoogleMatrixDistance.getDurationDrivingToOrderFromCurrentLocation(
                    this,
                    whereFromOrder,
                    new GoogleMatrixDistance.ResponseListenerWithoutError() {
                        @Override public void success(double[][] resultMatrix) {}
                        @Override
                        public void success(double distance, double duration) {
                            hidePreLoader();
                            // Duration is divided by 60 and truncated, e.g. 754.0 gives 12
                            // minutes.
                            int minutes = (int) (duration / 60);
                            initNumberPicker(minutes);
                        }
                    }
            );
            // True means the picker will appear later, false means it was built immediately.
            return true;
        }
        else {
            initNumberPicker(saveArrivedTime);
            hidePreLoader();
            return false;
        }
    }

    private void initNumberPicker(int minutes) {
        int maxValue;
        // Clamps the start value and sizes the range: 0 gives value 1 in 1..200, 45 gives 1..200,
        // and 250 extends the range to 1..250.
        if (minutes < MIN) {
            minutes = MIN;
            maxValue = MINIMAL_MAX_VALUE;
        }else if (minutes > MINIMAL_MAX_VALUE) {
            maxValue = minutes;
        } else {
            maxValue = MINIMAL_MAX_VALUE;
        }
        NumberPickerCore.Range range = new NumberPickerCore.Range(MIN, maxValue, STEP);
        numberPickerCore = new NumberPickerCore(getContext(), numberPickerLayout, R.id.subBtn, R.id.addBtn, R.id.valueInput, range, minutes);
        numberPickerCore.setSuffix(SUFFIX);
        notifyInitializeNumberPicker();
    }

    protected void setVisibilityNumberPicker(int visibility) {
        numberPickerLayout.setVisibility(visibility);
    }

    abstract protected void notifyInitializeNumberPicker();

    abstract protected void showPreLoader(String message);
    abstract protected void hidePreLoader();
}

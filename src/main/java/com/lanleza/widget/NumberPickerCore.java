/*
 * Drives a plus/minus number picker built from views that already exist in a layout. It finds two
 * buttons and a text label by id, listens to touches on both buttons, and steps a float value
 * within a Range. Each press, and repeated moves while held, go through _onChangeNumber to
 * notifyChangeNumber. That method accepts only in-range values, redraws the label with optional
 * rounding, prefix and suffix, and enables each button only while one more step stays in range.
 */
package com.lanleza.widget;

import android.content.Context;
import android.media.AudioManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberPickerCore implements View.OnTouchListener {
    protected View layout;
    Context context;
    protected View buttonSub;
    protected View buttonAdd;
    protected TextView inputLabel;
    protected float currentValue;
    protected Range range;
    protected int resBtnSub, resBtnAdd;

    protected Context getContext() {
        return context;
    }

    public static class Range {
        private float min;
        private float max;
        private float step;

        public Range(int min, int max, int step) {
            this.min = min;
            this.max = max;
            this.step = step;
        }

        /**
         * Bounds are offsets around a base. For example, base 10, minDifferentFromBase 2 and
         * maxDifferentFromBase 5 give the range [8, 15].
         */
        public Range(float minDifferentFromBase, float maxDifferentFromBase, float baseValue, float step) {
            this.min = baseValue - minDifferentFromBase;
            this.max = baseValue + maxDifferentFromBase;
            this.step = step;
        }


        public float getMin() {
            return min;
        }


        public void setMin(float min) {
            this.min = min;
        }

        public float getMax() {
            return max;
        }

        public void setMax(float max) {
            this.max = max;
        }

        /**
         * Both bounds are inclusive. A float error of under a thousandth of a step, which adding
         * steps such as 0.1 piles up, still counts as on the bound.
         */
        public boolean inRange(float val) {
            return val >= min - step / 1000 && val <= max + step / 1000;
        }

        /**
         * For example, with max 10 and step 1, a value of 9 gives 10, which is still in range, so
         * adding is allowed.
         */
        public boolean inRangeAfterAddStep(float val) {
            return inRange(val + step);
        }

        public boolean inRangeAfterSubStep(float val) {
            return inRange(val - step);
        }

        public float getStep() {
            return step;
        }

        public void setStep(float step) {
            this.step = step;
        }
    }

    AudioManager audioManager;

    public NumberPickerCore(Context context, View layout, int resBtnSub, int resBtnAdd, int resInputLabel, Range range, float startValue) {
        this(context, layout, resBtnSub, resBtnAdd, resInputLabel, range, startValue, -1);
    }

    /**
     * A negative value turns off rounding in updateViewInput.
     */
    protected int decimalScale = -1;

    public NumberPickerCore(Context context, View layout, int resBtnSub, int resBtnAdd, int resInputLabel, Range range, float startValue, int decimalScale) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.context = context;
        this.layout = layout;
        this.resBtnSub = resBtnSub;
        this.resBtnAdd = resBtnAdd;
        this.decimalScale = decimalScale;
        this.buttonSub = this.layout.findViewById(resBtnSub);
        this.buttonAdd = this.layout.findViewById(resBtnAdd);
        View tmp = this.layout.findViewById(resInputLabel);

        if (tmp instanceof TextView) {
            inputLabel = (TextView) tmp;

            if (inputLabel instanceof EditText) {
                inputLabel.setInputType(InputType.TYPE_CLASS_NUMBER);
                inputLabel.setEnabled(false);
                inputLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inputLabel.setText("");
                    }
                });
                inputLabel.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        // 6 is the IME "done" action.
                        if (actionId == 6) {
                            Toast.makeText(getContext(), "Finished", Toast.LENGTH_SHORT).show();
                            handled = true;
                        }

                        return handled;
                    }
                });
            }
        } else if (tmp instanceof EditText) {
            throw new IllegalArgumentException("resInputLabel instance instanceof EditText" + tmp.getClass().toString());
        } else {
            throw new IllegalArgumentException("resInputLabel instance view is no extend from TextView widget" + tmp.getClass().toString());

        }

        // The buttons are wired before range and startValue are checked, so a failing check throws
        // after the listeners are already attached.
        buttonSub.setOnTouchListener(this);
        buttonAdd.setOnTouchListener(this);
        if (range == null)
            throw new NullPointerException();
        this.range = range;

        this.currentValue = startValue;
        if (!range.inRange(startValue)) {
            throw new IllegalArgumentException("startValue is no enter in range");
        }

        // Renders the label first, then sets the buttons' enabled state. For example, a start
        // value equal to max disables the add button.
        updateViewInput();

        checkControls(getCurrentValue());

    }

    public float getCurrentValue() {
        return currentValue;
    }

    //формат суфикса и префикса

    protected String suffix = null;
    protected String prefix = null;

    /**
     * Trims the prefix and adds one space before the number: "  $" becomes "$ ".
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix.trim() + " ";

        updateViewInput();
    }

    public void setSuffix(String suffix) {
        this.suffix = " " + suffix.trim();

        updateViewInput();
    }


    /**
     * Rounding writes back into currentValue, so the stored value becomes the rounded one. For
     * example, 1.26 at scale 1 becomes 1.3. String.valueOf adds no trailing zeros, so 1.5 at scale
     * 2 still shows "1.5".
     */
    protected void updateViewInput() {
        if (decimalScale >= 0) {
            BigDecimal bigDecimal = new BigDecimal(currentValue);
            currentValue = bigDecimal.setScale(decimalScale, RoundingMode.HALF_EVEN).floatValue();
        }

        String currently = String.valueOf(currentValue);

        if (!TextUtils.isEmpty(prefix))
            currently = prefix + currently;
        if (!TextUtils.isEmpty(suffix))
            currently = currently + suffix;

        inputLabel.setText(currently);
    }

    /**
     * State for hold-to-repeat: time of the last step, whether a press is active, and how many
     * move events it has seen.
     */
    long lastTimeTouchMove = 0;
    boolean isMoving = false;
    int counterMoveCall = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!v.isEnabled()) return false;

        // The first step happens at once on touch down.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setPressed(true);
            _onChangeNumber(v);

            isMoving = true;
            lastTimeTouchMove = System.currentTimeMillis();
            counterMoveCall = 0;
        }

        // Repeats are driven only by move events, so a finger held perfectly still gives no
        // further steps. Steps are at least 150 ms apart. After more than 10 move events the gap
        // drops to 100 ms.
        if (event.getAction() == MotionEvent.ACTION_MOVE && isMoving) {
            counterMoveCall++;
            v.setPressed(true);

            long timeBetweenMoveCall = 150;

            if (counterMoveCall > 10) {
                timeBetweenMoveCall = 100;
            }

            if ((System.currentTimeMillis() - lastTimeTouchMove) > timeBetweenMoveCall) {
                lastTimeTouchMove = System.currentTimeMillis();
                _onChangeNumber(v);
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            v.setPressed(false);
            isMoving = false;
            lastTimeTouchMove = 0;
        }

        // Consuming every event keeps the move and up events of the gesture coming to this
        // listener.
        return true;
    }

    /**
     * Any view whose id is not resBtnAdd is treated as the subtract button.
     */
    protected void _onChangeNumber(View view) {
        audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 0.5f);
        if (view.getId() == resBtnAdd) {
            notifyChangeNumber(getCurrentValue() + range.getStep());
        } else {
            notifyChangeNumber(getCurrentValue() - range.getStep());
        }

    }

    /**
     * A rejected value leaves currentValue and the label unchanged but still updates the buttons.
     * The return value tells the caller whether the value was accepted.
     */
    protected boolean notifyChangeNumber(float newNumber) {

        if (range.inRange(newNumber)) {
            currentValue = newNumber;
            updateViewInput();
            checkControls(newNumber);
            return true;
        } else {
            // For example, with value 10, max 10 and step 1, adding tries 11 and is rejected.
            // checkControls(11) then disables add (12 is out of range) and enables subtract (10 is
            // in range).
            checkControls(newNumber);
        }

        return false;
    }

    /**
     * Only a button that stays enabled has its pressed state cleared here. A disabled button keeps
     * whatever pressed state it had.
     */
    protected void checkControls(float newValue) {
        boolean buttonAddEnabled = range.inRangeAfterAddStep(newValue);
        buttonAdd.setEnabled(buttonAddEnabled);
        if (buttonAddEnabled)
            buttonAdd.setPressed(false);
        boolean buttonSubEnabled = range.inRangeAfterSubStep(newValue);
        buttonSub.setEnabled(buttonSubEnabled);
        if (buttonSubEnabled)
            buttonSub.setPressed(false);
    }

    /**
     * Hides both buttons and detaches their touch listeners. The current value and the label are
     * left as they are.
     */
    public void disablePicker() {
        buttonAdd.setVisibility(View.GONE);
        buttonAdd.setOnTouchListener(null);
        buttonSub.setVisibility(View.GONE);
        buttonSub.setOnTouchListener(null);
    }

}

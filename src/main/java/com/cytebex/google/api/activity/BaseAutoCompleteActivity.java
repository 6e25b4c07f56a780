/*
 * Gives search screens one shared TextWatcher, attached or detached per field, that forwards every
 * finished edit to the subclass's filter. It also gives them a single progress dialog that each
 * progress call replaces and that progressDismiss or destroy closes.
 */
package com.cytebex.google.api.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Base of the search screens: each text change of the watched field is passed to filter, and
 * progress shows a blocking progress dialog until progressDismiss.
 */
public abstract class BaseAutoCompleteActivity extends Activity {

    private ProgressDialog progressDialog;

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every change, with the field's whole current text, not just the typed
            // part.
            filter(s);
        }
    };

    protected abstract void filter(Editable s);

    protected void addTextChangedListener(EditText editText) {
        editText.addTextChangedListener(textWatcher);
    }

    protected void removeTextChangedListener(EditText editText) {
        editText.removeTextChangedListener(textWatcher);
    }

    protected void progress(String message) {
        progressDismiss();
        // Indeterminate and not cancelable, so the back key does not close it; only
        // progressDismiss does.
        progressDialog = ProgressDialog.show(this, null, message, true, false);
    }

    protected void progressDismiss() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window.
        progressDismiss();
        super.onDestroy();
    }
}

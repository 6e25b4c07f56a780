/*
 * Dialog activity that asks for a cancellation reason and returns it to the caller. Submitting
 * with empty text shows a prompt and keeps the dialog open; a non-empty reason is returned as
 * "notice" together with the "position" extra it was opened with, and the cancel button closes it
 * with RESULT_CANCELED.
 */
package com.lanleza.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cytebex.activity.TrackedActivity;
import com.lanleza.taxi.R;

public class EnterCancelNotice extends TrackedActivity implements View.OnClickListener {

    public Button submit;
    public Button cancel;
    public EditText noticeEdit;
    public int position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_notice);
        submit = (Button)findViewById(R.id.cancelSubmit);
        noticeEdit = (EditText)findViewById(R.id.noticeEdit);
        submit.setOnClickListener(this);

        cancel = (Button)findViewById(R.id.cancelNotice);
        cancel.setOnClickListener(this);

        // -1 when the caller passed no position; returned unchanged with the notice.
        position = getIntent().getIntExtra("position", -1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelSubmit: {
                Intent intent = new Intent();
                String notice = noticeEdit.getText().toString();
                // An empty field blocks submission so every cancellation carries a reason.
                if (!TextUtils.isEmpty(notice)) {
                    intent.putExtra("notice", notice);
                    intent.putExtra("position", position);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(getBaseContext(), "Укажите, почему Вы отменяете этот заказ!", Toast.LENGTH_SHORT).show();
                }
            } break;
            case R.id.cancelNotice: {
                Intent intent = new Intent();
                // The empty intent carries no extras, so the caller cannot tell the position on
                // cancel.
                setResult(RESULT_CANCELED, intent);
                finish();
            } break;
        }
    }
}

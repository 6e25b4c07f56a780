/*
 * Lets a driver change password, city and photo on the shared registration layout, hiding the
 * name, phone and car fields and the accept block. Picking a photo opens the gallery and picking a
 * city opens a city search screen. Both answers come back through onActivityResult, which puts the
 * file path in the photo field and keeps the chosen Locality in a field that is also saved across
 * recreation. The enter button hands city, both passwords and photo path to changeDataDriver, and
 * a successful reply under HTTP_REQUEST is saved as the current user before a closing message.
 */
package com.lanleza.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cytebex.AbstractApplication;
import com.cytebex.datalayer.User;
import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.google.api.activity.CityAutoCompleteActivity;
import com.cytebex.google.api.models.Locality;
import com.lanleza.net.ImageDownloader;
import com.lanleza.taxi.R;

public class EditProfilesActivity extends AbstractActivity {

    /**
     * The three request codes tell onActivityResult which screen is answering.
     */
    protected static final int GET_IMAGE = 2;
    protected static final int HTTP_REQUEST = 3;
    protected static final int REQUEST_CITY = 4;

    protected Button
            imageButtonCarPhoto,
            imageButtonEnter;
    protected TextView
            editTextCheckPhoto,
            editTextCity;
    protected EditText
            editTextPass,
            editTextReqPass;

    Locality locality;

    /**
     * Sets fonts and hint only on views that exist, so a layout lacking either id is skipped
     * without error.
     */
    public void preInitLabelWithInput(int labelResId, int textViewResId, String hint) {
        TextView labelTv = (TextView) findViewById(labelResId);
        if (labelTv != null) labelTv.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);
        TextView editTv = (TextView) findViewById(textViewResId);
        if (editTv != null) {
            editTv.setTypeface(AbstractApplication.Fonts.ROBOTO_LIGHT);
            editTv.setHint(hint);
        }
    }

    /**
     * Unlike preInitLabelWithInput there is no null check here, so both ids must be present in the
     * layout.
     */
    public void hideLabelWithInput(int labelResId, int textViewResId) {
        findViewById(labelResId).setVisibility(View.GONE);
        findViewById(textViewResId).setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);

        setContentView(R.layout.userreg);

        findViewById(R.id.acceptBlock).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.headerTV)).setText("Редактирование");

        hideLabelWithInput(R.id.TextViewCallDriver, R.id.EditTextCallDriver);
        hideLabelWithInput(R.id.textViewName, R.id.editTextName);
        hideLabelWithInput(R.id.TextViewLastName, R.id.EditTextLastName);
        hideLabelWithInput(R.id.TextViewPatr, R.id.EditTextPatr);
        hideLabelWithInput(R.id.TextViewCarMark, R.id.EditTextCarMark);
        hideLabelWithInput(R.id.TextViewCarNumber, R.id.EditTextCarNumber);
        preInitLabelWithInput(R.id.TextViewPass, R.id.EditTextPass, "Введите пароль");
        preInitLabelWithInput(R.id.TextViewReqPass, R.id.EditTextReqPass, "Повторите пароль");
        preInitLabelWithInput(R.id.TextViewCheckPhoto, R.id.EditTextCheckPhoto, "Выберите фотографию");
        preInitLabelWithInput(R.id.TextViewRegCity, R.id.EditTextCity, "Введите город");

        imageButtonCarPhoto = (Button) findViewById(R.id.imageButtonCarPhoto);
        imageButtonEnter = (Button) findViewById(R.id.imageButtonEnter);
        editTextPass = (EditText) findViewById(R.id.EditTextPass);
        editTextReqPass = (EditText) findViewById(R.id.EditTextReqPass);
        editTextCheckPhoto = (TextView) findViewById(R.id.EditTextCheckPhoto);
        editTextCity = (TextView) findViewById(R.id.EditTextCity);

        // Only the chosen locality is restored; without it the city sent by registrationAttempt
        // stays null.
        if (saveInstance != null) {
            locality = saveInstance.getParcelable("locality");
        }

        // One listener serves both the button and the path field, so tapping either opens the
        // gallery.
        View.OnClickListener carPhotoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfilesActivity.this.goToSelectPhotoActivity();
            }
        };

        imageButtonCarPhoto.setOnClickListener(carPhotoClickListener);
        editTextCheckPhoto.setOnClickListener(carPhotoClickListener);

        imageButtonEnter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditProfilesActivity.this.registrationAttempt();
            }
        });

        editTextCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditProfilesActivity.this, CityAutoCompleteActivity.class);
                startActivityForResult(intent, REQUEST_CITY);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Kept across recreation because registrationAttempt reads the city from this object, not
        // from the text field.
        savedInstanceState.putParcelable("locality", locality);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The five leading nulls leave the hidden name, phone and car values out of the request. An
     * IllegalArgumentException raised while building or sending it is shown as an alert instead of
     * ending the activity.
     */
    protected void registrationAttempt() {
        try {
            String city = null;
            if (locality != null) city = locality.name;
            String password = editTextPass.getText().toString();
            String indentityPassword = editTextReqPass.getText().toString();
            String imageFilePath = editTextCheckPhoto.getText().toString();
            changeDataDriver(null, null, null, null, null, city, password, indentityPassword, imageFilePath, HTTP_REQUEST);
        } catch (IllegalArgumentException ex) {
            alert(ex.getMessage());
        }
    }

    protected void goToSelectPhotoActivity() {
        try {
            // Вызываем ИД, откуда берём фотографию
            //! ACTION_PICK - выбор фотографии из галереи
            Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, GET_IMAGE);
        } catch (Exception ex) {
            alert(ex.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == HTTP_REQUEST) {
            if (resultCode == RESULT_OK) {
                AuthInfo response = data.getParcelableExtra("response");
                assert response != null;
                // The password is taken from the field when something was typed and otherwise from
                // the saved user, so an edit that leaves the password blank keeps the old one
                // stored.
                response.setPassword(editTextPass.length() > 0 ? editTextPass.getText().toString() : User.get(this).getPassword());
                User.save(response, this);
                alertFinish("Ваш профиль успешно изменён. Если Вы поменяли автомобиль, то во избежание блокировки сообщите об этом в Call-центр");

                // The ImageDownloader cache is cleared only when a photo path was sent with this
                // change.
                if (editTextCheckPhoto.getText().toString().length() > 0) {
                    ImageDownloader.clearCacheOnSdCart(getBaseContext());
                }
            } else if (resultCode == 101) {
                String errorManual = data.getStringExtra("message");
                alert(errorManual);
            } else if (resultCode == RESULT_CANCELED) {
                alert("Запрос был отменён");
            }
        } else if (requestCode == GET_IMAGE) {
            // The picker returns a content URI, and the file path is read from its MediaStore DATA
            // column. A null cursor, an empty cursor or a missing column all end in the same alert
            // and leave the field unchanged.
            if (resultCode == RESULT_OK && data != null) {
                // Получение URI фотографии
                Uri uriSelectedFile = data.getData();
                // Получение расположения файла с помощью ContentResolver
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(uriSelectedFile, filePathColumn, null, null, null);
                if (cursor == null) {
                    alert("Ошибка при выборке файла. Файл не выбран или операция была отменена");
                    return;
                }
                try {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (cursor.moveToFirst() && columnIndex >= 0) {
                        String path = cursor.getString(columnIndex);
                        editTextCheckPhoto.setText(path);
                    } else {
                        alert("Ошибка при выборке файла. Файл не выбран или операция была отменена");
                    }
                } finally {
                    // Closed in finally so the cursor is released even when reading it throws.
                    cursor.close();
                }
            } else {
                alert("Ошибка при выборке файла. Файл не выбран или операция была отменена");
            }
        } else if (requestCode == REQUEST_CITY) {
            if (resultCode == RESULT_OK) {
                // The whole Locality is kept, not just its text, because registrationAttempt and
                // onSaveInstanceState use the object.
                locality = data.getParcelableExtra("locality");
                editTextCity.setText(locality.name);
            }
        }
    }

    //Поддерживает ли устройство камеру
    private boolean isDeviceSupportCamera() {
        if (getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }
}

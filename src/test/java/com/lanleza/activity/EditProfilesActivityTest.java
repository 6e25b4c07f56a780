/*
 * Robolectric tests of profile editing for driver 101. One test goes from the profile menu into
 * EditProfilesActivity, changes the password, picks a city through CityAutoCompleteActivity and a
 * car photo through a faked MediaStore provider. It then checks the saved profile on the stub
 * server, in the local User and on ProfileActivity. The other test checks that unequal passwords
 * are refused with an alert and that empty password fields keep the stored password. alertSays
 * looks only at the newest AlertDialog, so each assertion sees just the last alert shown.
 */
package com.lanleza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.cytebex.datalayer.User;
import com.cytebex.google.api.activity.CityAutoCompleteActivity;
import com.cytebex.google.api.models.Locality;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.taxi.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;

import stubs.backend.BackendServer;

public class EditProfilesActivityTest extends AppTestBase {

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from the same simulated GPS position.
        Device.gps(53.9, 27.56);
    }

    private boolean alertSays(String text) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Returns false while no alert exists or the latest one is closed, so it can be polled
        // with device.until. contains lets the app put other text around the expected message.
        return alert != null && alert.isShowing() && shadowOf(alert).getMessage().toString().contains(text);
    }

    @Test
    public void driverChangesPasswordCityAndCarPhoto() throws Exception {
        ProfileActivityTest.menu(ProfileActivityTest.logIn(device), "Профиль");
        device.waitFor(ProfileActivity.class, 5000).findViewById(R.id.imageButtonEditProfile).performClick();
        EditProfilesActivity edit = device.waitFor(EditProfilesActivity.class, 5000);
        edit.editTextPass.setText("2222");
        edit.editTextReqPass.setText("2222");

        edit.editTextCity.performClick();
        CityAutoCompleteActivity city = device.waitFor(CityAutoCompleteActivity.class, 5000);
        ((EditText) city.findViewById(com.cytebex.R.id.placeEditText)).setText("гом");
        ListView cities = city.findViewById(com.cytebex.R.id.resultListView);
        assertTrue(device.until(() -> cities.getCount() == 1, 5000));
        // Picks the single result by position. The app then returns to EditProfilesActivity, and
        // waiting for it ensures the chosen city is in editTextCity before the check.
        cities.performItemClick(null, 0, 0);
        device.waitFor(EditProfilesActivity.class, 10000);
        assertEquals("Гомель", edit.editTextCity.getText().toString());

        // A real 4x3 PNG is written into the app cache so the picked image can be decoded later.
        // Its width of 4 is what the profile's bitmap is compared against.
        File photo = new File(Device.app().getCacheDir(), "car.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Fake MediaStore provider: every query gets one row holding the photo's path, whatever
        // URI is asked for. Because the row has one value, MatrixCursor accepts it only when a
        // single column is requested.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                MatrixCursor gallery = new MatrixCursor(columns);
                gallery.addRow(new Object[]{photo.getPath()});
                return gallery;
            }
            @Override public String getType(Uri uri) { return "image/png"; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String where, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        edit.imageButtonCarPhoto.performClick();
        // step lets the click run. The last intent in device.outside must then be a pick request.
        device.step();
        assertEquals(Intent.ACTION_PICK, device.outside.get(device.outside.size() - 1).getAction());
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        // The gallery's reply is fed straight into onActivityResult. The id "7" is arbitrary,
        // because the fake provider answers every query the same way.
        edit.onActivityResult(EditProfilesActivity.GET_IMAGE, Activity.RESULT_OK, new Intent().setData(picked));

        edit.imageButtonEnter.performClick();
        // Success is shown as an alert, and its OK button leads back to ProfileActivity.
        assertTrue(device.until(() -> alertSays("Ваш профиль успешно изменён"), 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ProfileActivity profile = device.waitFor(ProfileActivity.class, 5000);
        ImageView car = profile.findViewById(R.id.imageView2);
        // The car image may arrive later, so the test waits until the drawable is a BitmapDrawable
        // before comparing its width with the 4-pixel PNG.
        assertTrue(device.until(() -> car.getDrawable() instanceof BitmapDrawable, 10000));
        assertEquals(4, ((BitmapDrawable) car.getDrawable()).getBitmap().getWidth());
        assertTrue(Device.texts(profile).contains("Гомель"));
        // The new password must reach both the stub server's record and the locally stored User.
        assertEquals("2222", BackendServer.user(101).get("_password").getAsString());
        assertEquals("2222", User.get(Device.app()).getPassword());
    }

    @Test
    public void mismatchedPasswordsAreRefusedAndAnEmptyOneKeepsTheStoredPassword() throws Exception {
        ProfileActivityTest.storeDriver();
        // Launched directly after storeDriver, without the log-in and profile screens used in the
        // other test.
        EditProfilesActivity edit = device.launch(EditProfilesActivity.class);
        edit.editTextPass.setText("2222");
        edit.editTextReqPass.setText("3333");
        edit.imageButtonEnter.performClick();
        device.step();
        assertTrue(alertSays("Пароли не совпадают"));
        // A refused save must leave the editor on top.
        assertEquals(edit, device.top());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // This pair differs only in letter case, so the comparison must be case-sensitive to
        // refuse it.
        edit.editTextPass.setText("abcd");
        edit.editTextReqPass.setText("ABCD");
        edit.imageButtonEnter.performClick();
        device.step();
        assertTrue(alertSays("Пароли не совпадают"));

        edit.editTextPass.setText("");
        edit.editTextReqPass.setText("");
        // The city is set by assigning locality directly, bypassing CityAutoCompleteActivity.
        edit.locality = new Locality();
        edit.locality.name = "Гомель";
        edit.imageButtonEnter.performClick();
        assertTrue(device.until(() -> alertSays("Ваш профиль успешно изменён"), 10000));
        assertEquals("Гомель", User.get(Device.app()).locality);
        // With both password fields empty, the old password "1111" stays, both locally and on the
        // server.
        assertEquals("1111", User.get(Device.app()).getPassword());
        assertEquals("1111", BackendServer.user(101).get("_password").getAsString());
    }
}

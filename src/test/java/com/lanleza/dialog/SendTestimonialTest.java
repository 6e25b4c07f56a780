/*
 * Tests the feedback form. fill() types the title and the text, sets the rating and presses send.
 * A valid form is sent and closes with RESULT_OK and a thank-you toast. A title of 10 characters
 * or fewer, a text of 20 characters or fewer, or a zero rating each raise their own toast, and the
 * form stays open.
 */
package com.lanleza.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.lanleza.AppTestBase;
import com.lanleza.activity.DriversMapTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SendTestimonialTest extends AppTestBase {

    static void fill(SendTestimonial form, String theme, String text, float mark) {
        form.themeText.setText(theme);
        form.testimonialText.setText(text);
        form.markBar.setRating(mark);
        form.send.performClick();
    }

    @Test
    public void testimonialIsSentAndTheFormCloses() {
        // Only the sending test logs in. The refusal test never does, so its checks must happen
        // before anything reaches the server.
        DriversMapTest.logIn(device);
        SendTestimonial form = device.launch(SendTestimonial.class);
        fill(form, "Хороший сервис", "Заказы приходят быстро и без ошибок", 5);
        assertTrue(device.until(form::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Спасибо!"));
    }

    @Test
    public void shortTitleShortTextOrNoMarkIsRefusedBeforeSending() {
        SendTestimonial form = device.launch(SendTestimonial.class);
        // "Сервис" has 6 characters, under the required more than 10. "Хороший сервис" has 14 and
        // passes.
        fill(form, "Сервис", "Заказы приходят быстро и без ошибок", 5);
        assertEquals("Длинна заголовка должна быть более 10 символов", ShadowToast.getTextOfLatestToast());
        // "Всё хорошо" has 10 characters, while the text must have more than 20. The 35-character
        // text used elsewhere passes.
        fill(form, "Хороший сервис", "Всё хорошо", 5);
        assertEquals("Длинна отзыва должна быть более 20 символов", ShadowToast.getTextOfLatestToast());
        fill(form, "Хороший сервис", "Заказы приходят быстро и без ошибок", 0);
        assertEquals("Поставьте пожалуйста оценку от 1 до 5", ShadowToast.getTextOfLatestToast());
        // Runs the looper for 300 ms so that a late finish would be caught.
        device.run(300);
        assertFalse(form.isFinishing());
    }
}

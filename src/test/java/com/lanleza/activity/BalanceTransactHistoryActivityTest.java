/*
 * Checks the screen that lists the driver's balance transactions. The screen pages its rows from
 * the server ten at a time, appending pages as the list is scrolled to its end. A pull gesture on
 * the refreshable list reloads every row already loaded. Tapping a row opens a details screen with
 * the amounts. The balance is split into a whole part and a fraction, coloured by sign, as the
 * last test drives through setBalanceValueByFractionalLogic.
 */
package com.lanleza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.taxi.R;

import org.junit.Before;
import org.junit.Test;

public class BalanceTransactHistoryActivityTest extends AppTestBase {

    @Before
    public void setUp() {
        // A GPS fix is set before each test so the screens have a location to work with.
        Device.gps(53.9, 27.56);
    }

    @Test
    public void cardTransactionsOfTheProfileOpenTheirDetails() throws Exception {
        ProfileActivityTest.menu(ProfileActivityTest.logIn(device), "Профиль");
        // Here the history is reached from the profile's card-orders button, unlike the later
        // tests, which launch it directly.
        device.waitFor(ProfileActivity.class, 5000).findViewById(R.id.buttonTransactionHistoryForCardOrders).performClick();
        BalanceTransactHistoryActivity history = device.waitFor(BalanceTransactHistoryActivity.class, 5000);
        assertTrue(device.until(() -> history.transactionHistoryAdapter.getCount() == 2, 10000));
        // Only the whole part of the balance is in balanceFractionalBefore; the fraction lives in
        // balanceFractionalAfter.
        assertEquals("40", history.balanceFractionalBefore.getText().toString());
        String texts = Device.texts(history);
        assertTrue(texts, texts.contains("Оплата картой | 9.90 BYN") && texts.contains("2024-05-20 09:15:00"));

        // Clicks go to the inner ListView of the refreshable wrapper. Its positions include header
        // views, so the first transaction sits at getHeaderViewsCount().
        ListView rows = history.transactionHistoryListView.getRefreshableView();
        rows.performItemClick(null, rows.getHeaderViewsCount(), 0);
        DetailsTransactionActivity details = device.waitFor(DetailsTransactionActivity.class, 5000);
        texts = Device.texts(details);
        // Each expected text is checked alone, so a failure names the missing value and prints
        // everything the screen showed.
        for (String shown : new String[]{"Транзакция №2002", "951", "10.0 %", "Комиссия составила | 1.1", "30.1", "Засчитано | 9.9", "40.0", "Оплата картой", "2024-05-27 12:00:00"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
    }

    @Test
    public void pagesOfTenAreAppendedAtTheEndAndARefreshReloadsAllOfThemAndACommissionIsWrittenOff() throws Exception {
        ProfileActivityTest.storeDriver();
        BalanceTransactHistoryActivity history = device.launch(new Intent(Device.app(), BalanceTransactHistoryActivity.class));
        // The first page holds ten rows.
        assertTrue(device.until(() -> history.transactionHistoryAdapter.getCount() == 10, 10000));
        ListView rows = history.transactionHistoryListView.getRefreshableView();
        // Four scrolls of a full list height reach the end, which loads the next page. The count
        // then goes from 10 to 14, so the second page carried four rows and the screen flags that
        // all data is loaded.
        for (int i = 0; i < 4; i++) {
            rows.scrollListBy(rows.getHeight());
        }
        assertTrue(device.until(() -> history.transactionHistoryAdapter.getCount() == 14, 10000));
        assertTrue(history.flagAllDataLoaded);

        // Scrolling back to the top comes first, because the pull gesture below only reads as a
        // refresh from the head of the list.
        for (int i = 0; i < 4; i++) {
            rows.scrollListBy(-rows.getHeight());
        }
        long t = SystemClock.uptimeMillis();
        // One fixed time, down at y 50, moves to 80, 100 and 700, then up at 700. That makes a
        // 650-pixel downward drag at x 100.
        for (int[] touch : new int[][]{{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 80}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}}) {
            history.transactionHistoryListView.dispatchTouchEvent(MotionEvent.obtain(t, t, touch[0], 100, touch[1], 0));
        }
        assertTrue(history.transactionHistoryListView.isRefreshing());
        assertTrue(device.until(() -> !history.transactionHistoryListView.isRefreshing(), 10000));
        assertEquals(14, history.transactionHistoryAdapter.getCount());
        // After the reload the same 14 rows are back, newest first: position 0 holds id 1014 and
        // position 13 holds id 1001, with no row doubled.
        for (int i = 0; i < 14; i++) {
            assertEquals(1014 - i, history.transactionHistoryAdapter.getItem(i).id);
        }

        assertTrue(Device.texts(history).contains("Комиссия за заказ | -0.90 BYN"));
        // Header count plus one is the second transaction, id 1013, whose details are checked
        // below.
        rows.performItemClick(null, rows.getHeaderViewsCount() + 1, 1);
        String texts = Device.texts(device.waitFor(DetailsTransactionActivity.class, 5000));
        for (String shown : new String[]{"Транзакция №1013", "913", "10.0 %", "Вы заработали | 8.1", "16.4", "Списано | -0.9", "15.5"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
    }

    @Test
    public void balanceIsShownAsWholeAndFractionInTheColourOfItsSign() throws Exception {
        ProfileActivityTest.storeDriver();
        BalanceTransactHistoryActivity history = device.launch(new Intent(Device.app(), BalanceTransactHistoryActivity.class));
        // A balance of 25.50 is shown as "25" and ".50 " followed by more text, hence startsWith.
        assertEquals("25", history.balanceFractionalBefore.getText().toString());
        assertTrue(history.balanceFractionalAfter.getText().toString().startsWith(".50 "));
        // 25.3 gives ".30" as the fraction, two digits, and a positive balance is drawn green.
        history.setBalanceValueByFractionalLogic(25.3f);
        assertEquals(".30", history.balanceFractionalAfter.getText().toString().substring(0, 3));
        assertEquals(Color.parseColor("#078405"), history.balanceFractionalBefore.getCurrentTextColor());
        // -0.5 keeps its sign on the whole part, "-0" with ".50", and a negative balance is drawn
        // red.
        history.setBalanceValueByFractionalLogic(-0.5f);
        assertEquals("-0", history.balanceFractionalBefore.getText().toString());
        assertEquals(".50", history.balanceFractionalAfter.getText().toString().substring(0, 3));
        assertEquals(Color.parseColor("#af0606"), history.balanceFractionalAfter.getCurrentTextColor());
    }
}

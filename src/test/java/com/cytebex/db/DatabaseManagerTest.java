/*
 * Checks the database manager's open counting: opens and closes pair up, and the shared handle
 * closes only on the last close. Also checks that an entity whose database reference was set back
 * to null refuses to save.
 */
package com.cytebex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.cytebex.datalayer.entity.Order;
import com.lanleza.LanleZaTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(LanleZaTestRunner.class)
public class DatabaseManagerTest {

    @Test
    public void nestedOpensKeepTheDatabaseOpenUntilTheLastClose() {
        DatabaseManager manager = DatabaseManager.getInstance();
        // A second open returns the same handle; the first close leaves it open and the second
        // closes it.
        SQLiteDatabase outer = manager.openDatabase();
        SQLiteDatabase inner = manager.openDatabase();
        assertSame(outer, inner);
        manager.closeDatabase();
        assertTrue(outer.isOpen());
        manager.closeDatabase();
        assertFalse(outer.isOpen());
    }

    @Test
    public void anEntityThatLetGoOfItsDatabaseNoLongerWritesToIt() {
        DatabaseManager manager = DatabaseManager.getInstance();
        SQLiteDatabase db = manager.openDatabase();
        try {
            Order order = new Order();
            order.setDatabase(db);
            // With its database cleared, save throws a RuntimeException with the adapter message;
            // the finally balances the open so the manager's count is back to zero.
            order.setDatabase(null);
            assertEquals("DataBase Adapter is no initialize in this object", assertThrows(RuntimeException.class, order::save).getMessage());
        } finally {
            manager.closeDatabase();
        }
    }
}

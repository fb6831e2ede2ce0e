/*
 * Checks DbAdapter's storage and ordering. Rows written out of time order come back newest first
 * from getValues(), and oldest first with a limit from getValues("ASC", 2). The rows survive close
 * and reopen, and clear() empties the table.
 */
package at.dratenor.android.batterystatus.common;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {

    /**
     * Joins each row's level with spaces and closes the cursor; an empty cursor gives "".
     */
    private static String levels(Cursor cursor) {
        StringBuilder levels = new StringBuilder();
        while (cursor.moveToNext()) {
            levels.append(cursor.getInt(cursor.getColumnIndex(DbAdapter.KEY_VALUE))).append(' ');
        }
        cursor.close();
        return levels.toString().trim();
    }

    @Test
    public void storesReadingsAndReadsThemNewestFirstOrLimitedUntilCleared() {
        DbAdapter dbAdapter = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        dbAdapter.createValue(1000L, 50);
        dbAdapter.createValue(3000L, 48);
        // Written out of time order, so the order checked below must come from sorting by time,
        // not from insertion order.
        dbAdapter.createValue(2000L, 49);
        // Closing and reopening shows the rows persist past close.
        dbAdapter.close();

        dbAdapter.open();
        // Newest first: times 3000, 2000, 1000 give levels 48, 49, 50.
        assertEquals("48 49 50", levels(dbAdapter.getValues()));
        // Oldest first, capped at 2: times 1000 and 2000 give 50 and 49.
        assertEquals("50 49", levels(dbAdapter.getValues("ASC", 2)));
        dbAdapter.clear();
        assertEquals("", levels(dbAdapter.getValues()));
        dbAdapter.close();
    }
}

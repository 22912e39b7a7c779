/*
 * Checks the store of offline message ids. Each id counts as unseen only the first time it is
 * offered, and an id remembered for more than thirty days counts as new again.
 */
package com.draledor.mocospace.android.db;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class OfflineMessageDBTest {
    private static int unseen(Integer... ids) {
        return OfflineMessageDB.getCountOfNeverSeenOfflineMessageIds(new HashSet<Integer>(Arrays.asList(ids)));
    }

    @Test
    public void countsIdsNeverSeenAndForgetsThemAfterThirtyDays() {
        assertEquals(3, unseen(1, 2, 3));
        // Only 4 is new; 2 and 3 were stored by the call above.
        assertEquals(1, unseen(2, 3, 4));
        assertEquals(0, unseen(1, 2, 3, 4));
        SQLiteDatabase db = MocoDB.getInstance().getWritableDatabase();
        db.execSQL("update offline_msgs set timestamp = datetime('now', '-31 days') where id = 1");
        db.execSQL("update offline_msgs set timestamp = datetime('now', '-29 days') where id = 2");
        assertEquals(1, unseen(9));
        // Id 1, aged 31 days, is forgotten and new again, while id 2, aged 29 days, is still
        // remembered, so the count is 1.
        assertEquals(1, unseen(1, 2));
    }
}

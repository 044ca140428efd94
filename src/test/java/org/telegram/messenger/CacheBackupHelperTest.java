/*
 * Round-trips all three backup tables through CacheBackupHelper, for account 0 and for account 3.
 * Rows are written directly with SQL, exported to JSON and compared with the exact expected text.
 * The tables are then altered, and mode 1 imports of the same JSON must give back exactly what was
 * exported. This shows that an import replaces a table's rows rather than merging into them.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Alone in its class: account 0's storage is the one that this test's start opened.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheBackupHelperTest {

    @Test
    public void exportsAndRestoresEachTableOfAccountZeroAndAnother() throws Exception {
        // Account 3 runs the same path for an account other than 0, reached only by its number.
        for (int account : new int[]{0, 3}) {
            TestUtils.execute(account, "INSERT INTO favorite_messages VALUES(5, 100, 1000, 1001, 1, ?)", new byte[]{1, 2, 3});
            // This row has a NULL blob and show 0, and the expected export gives that blob as an
            // empty string.
            TestUtils.execute(account, "INSERT INTO favorite_messages VALUES(6, 100, 1002, 1003, 0, NULL)");
            TestUtils.execute(account, "INSERT INTO download_manager_messages VALUES(7, 200, 2, 1004, ?)", new byte[]{4});
            TestUtils.execute(account, "INSERT INTO contact_changes VALUES(1, 300, 8, 1, 1005, NULL, 'Ann Lee', ?)", new byte[]{5, 6});

            final JSONArray favorites = CacheBackupHelper.exportFavoriteMessages(account);
            final JSONArray downloads = CacheBackupHelper.exportDownloadMessages(account);
            final JSONArray changes = CacheBackupHelper.exportContactChanges(account);
            // Keys follow each table's columns in order, and blob bytes become encoded text.
            assertEquals("[{\"mid\":5,\"uid\":100,\"date\":1000,\"date_added\":1001,\"show\":1,\"data\":\"AQID\"},"
                    + "{\"mid\":6,\"uid\":100,\"date\":1002,\"date_added\":1003,\"show\":0,\"data\":\"\"}]", favorites.toString());
            assertEquals("[{\"mid\":7,\"uid\":200,\"queue_id\":2,\"date\":1004,\"data\":\"BA==\"}]", downloads.toString());
            assertEquals("[{\"id\":1,\"uid\":300,\"type\":8,\"show\":1,\"date\":1005,\"old_data\":\"\",\"new_data\":\"Ann Lee\",\"photo\":\"BQY=\"}]", changes.toString());

            // rows that the backup does not hold go, and the backup's rows come back
            TestUtils.execute(account, "DELETE FROM favorite_messages WHERE mid = 5");
            TestUtils.execute(account, "INSERT INTO download_manager_messages VALUES(8, 200, 2, 1006, NULL)");
            // Changing show checks that an import also restores values in rows whose ids the
            // backup holds, not just missing rows.
            TestUtils.execute(account, "UPDATE contact_changes SET show = 0");
            CacheBackupHelper.importFavoriteMessages(favorites.toString(), 1, account);
            CacheBackupHelper.importDownloadMessages(downloads.toString(), 1, account);
            CacheBackupHelper.importContactChanges(changes.toString(), 1, account);
            // An equal export means mid 5 came back, mid 8 went and show is 1 again.
            assertEquals(favorites.toString(), CacheBackupHelper.exportFavoriteMessages(account).toString());
            assertEquals(downloads.toString(), CacheBackupHelper.exportDownloadMessages(account).toString());
            assertEquals(changes.toString(), CacheBackupHelper.exportContactChanges(account).toString());
        }
    }
}

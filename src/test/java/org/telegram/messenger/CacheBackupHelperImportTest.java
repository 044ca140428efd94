/*
 * Tests how CacheBackupHelper's three imports behave beyond a plain restore. Each test uses an
 * account number of its own, so their storages do not mix. The JSON constants are in the exact
 * form the exports give, so a table that holds just them exports back to the same string. Each
 * import takes the JSON text, a mode and an account: mode 1 loads the rows. The tests show that
 * modes 0 and 2 leave the tables empty, and that an import with a bad row changes nothing.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheBackupHelperImportTest {

    /**
     * These hold one row each for favorite_messages, download_manager_messages and
     * contact_changes; blobs are held as encoded text, and an exported NULL blob shows as an empty
     * string.
     */
    private static final String FAVORITES = "[{\"mid\":5,\"uid\":100,\"date\":1000,\"date_added\":1001,\"show\":1,\"data\":\"AQID\"}]";
    private static final String DOWNLOADS = "[{\"mid\":7,\"uid\":200,\"queue_id\":2,\"date\":1004,\"data\":\"BA==\"}]";
    private static final String CHANGES = "[{\"id\":1,\"uid\":300,\"type\":8,\"show\":1,\"date\":1005,\"old_data\":\"\",\"new_data\":\"Ann Lee\",\"photo\":\"\"}]";

    /**
     * Loads the three constants with mode 1, so each table holds one known row before the step
     * under test.
     */
    private static void fill(int account) {
        CacheBackupHelper.importFavoriteMessages(FAVORITES, 1, account);
        CacheBackupHelper.importDownloadMessages(DOWNLOADS, 1, account);
        CacheBackupHelper.importContactChanges(CHANGES, 1, account);
    }

    @Test
    public void importInAnotherModeEmptiesTables() throws Exception {
        // Opening the storage first gives account 11 its database; the account 13 test shows that
        // imports alone do not create one.
        MessagesStorage.getInstance(11);
        fill(11);
        // The tables were filled with mode 1; importing the same rows with mode 0 or 2 ends with
        // every table empty.
        CacheBackupHelper.importFavoriteMessages(FAVORITES, 0, 11);
        CacheBackupHelper.importDownloadMessages(DOWNLOADS, 2, 11);
        CacheBackupHelper.importContactChanges(CHANGES, 0, 11);
        assertEquals(0, CacheBackupHelper.exportFavoriteMessages(11).length());
        assertEquals(0, CacheBackupHelper.exportDownloadMessages(11).length());
        assertEquals(0, CacheBackupHelper.exportContactChanges(11).length());
    }

    @Test
    public void importThatFailsPartWayLeavesTablesAsTheyWere() throws Exception {
        MessagesStorage.getInstance(12);
        fill(12);
        // the second row of each lacks a field
        CacheBackupHelper.importFavoriteMessages("[{\"mid\":9,\"uid\":1,\"date\":1,\"date_added\":1,\"show\":1,\"data\":\"\"},{\"mid\":10}]", 1, 12);
        CacheBackupHelper.importDownloadMessages("[{\"mid\":9,\"uid\":1,\"queue_id\":1,\"date\":1,\"data\":\"\"},{\"mid\":10}]", 1, 12);
        CacheBackupHelper.importContactChanges("[{\"id\":9,\"uid\":1,\"type\":4,\"show\":1,\"date\":1,\"old_data\":\"\",\"new_data\":\"\",\"photo\":\"\"},{\"id\":10}]", 1, 12);
        // The valid first row was not kept either, so each import is undone as a whole when any of
        // its rows fails.
        assertEquals(FAVORITES, CacheBackupHelper.exportFavoriteMessages(12).toString());
        assertEquals(DOWNLOADS, CacheBackupHelper.exportDownloadMessages(12).toString());
        assertEquals(CHANGES, CacheBackupHelper.exportContactChanges(12).toString());
    }

    @Test
    public void withoutDatabaseExportIsEmptyAndImportCreatesNoFile() {
        // Account 13's storage is never opened, so these imports have no database to write into.
        CacheBackupHelper.importFavoriteMessages(FAVORITES, 1, 13);
        CacheBackupHelper.importDownloadMessages(DOWNLOADS, 1, 13);
        CacheBackupHelper.importContactChanges(CHANGES, 1, 13);
        assertFalse(new File(ApplicationLoader.getFilesDirectory(), "account13/cache4.db").exists());
        assertEquals("[]", CacheBackupHelper.exportFavoriteMessages(13).toString());
        assertEquals("[]", CacheBackupHelper.exportDownloadMessages(13).toString());
        assertEquals("[]", CacheBackupHelper.exportContactChanges(13).toString());
    }
}

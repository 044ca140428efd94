/*
 * Copies three tables of an account's local cache database (favorite_messages,
 * download_manager_messages and contact_changes) to and from JSON arrays, with blob columns
 * carried as Base64 text without line wraps. Every public method opens its own connection through
 * openCacheDatabase and closes it in a finally block, so the calls need no setup or order. Exports
 * return whatever rows were read before an error, and an empty array when the database file is
 * absent. Imports empty the target table and refill it from the JSON inside one transaction,
 * committing only when every element has been processed.
 */
package org.telegram.messenger;

import android.util.Base64;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.SQLite.SQLiteCursor;
import org.telegram.SQLite.SQLiteDatabase;
import org.telegram.SQLite.SQLitePreparedStatement;
import org.telegram.tgnet.NativeByteBuffer;

public class CacheBackupHelper {

	/**
	 * Builds one JSON object per favorite_messages row; a NULL data blob is written as an empty
	 * string so every object carries the same keys. Errors are logged and end the scan early, so
	 * the returned array may hold only the rows read so far.
	 */
	public static JSONArray exportFavoriteMessages (final int account) {
		final JSONArray favoriteMessages = new JSONArray();
		final SQLiteDatabase database = openCacheDatabase(account);

		if (database != null) {
			SQLiteCursor cursor = null;

			try {
				cursor = database.queryFinalized("SELECT mid, uid, date, date_added, show, data FROM favorite_messages WHERE 1");

				while (cursor.next()) {
					final JSONObject jsonObject = new JSONObject();
					jsonObject.put("mid", cursor.intValue(0));
					jsonObject.put("uid", cursor.longValue(1));
					jsonObject.put("date", cursor.intValue(2));
					jsonObject.put("date_added", cursor.intValue(3));
					jsonObject.put("show", cursor.intValue(4));

					final NativeByteBuffer data = cursor.byteBufferValue(5);

					if (data != null) {
						// The bytes are copied out first because the native buffer is passed to
						// reuse right after.
						final byte[] buffer = new byte[data.buffer.remaining()];
						data.buffer.get(buffer);
						jsonObject.put("data", Base64.encodeToString(buffer, Base64.NO_WRAP));
						data.reuse();
					} else {
						jsonObject.put("data", "");
					}

					favoriteMessages.put(jsonObject);
				}
			} catch (Exception ex) {
				FileLog.e(ex);
			} finally {
				if (cursor != null) {
					cursor.dispose();
				}

				// Closing here leaves no open handle, whether the loop finished or threw.
				database.close();
			}
		}

		return favoriteMessages;
	}

	/**
	 * Replaces the whole favorite_messages table with the rows in the JSON text. Rows are written
	 * only when mode is 1; with any other mode the table is still emptied and each prepared
	 * statement is disposed without being stepped. A malformed array, a missing key or a bad
	 * Base64 string throws, is logged, and skips the commit.
	 */
	public static void importFavoriteMessages (final String messages, final int mode, final int account) {
		final SQLiteDatabase database = openCacheDatabase(account);

		if (database != null) {
			try {
				database.beginTransaction();
				// The delete runs inside the transaction, so it is committed together with the
				// inserts rather than on its own.
				database.executeFast("DELETE FROM favorite_messages WHERE 1").stepThis().dispose();
				final JSONArray json = new JSONArray(messages);

				for (int i = 0; i < json.length(); i++) {
					final JSONObject jsonObject = json.getJSONObject(i);
					// VALUES takes no column list, so the six binds fill the table's columns in
					// their declared order.
					final SQLitePreparedStatement statement = database.executeFast("REPLACE INTO favorite_messages VALUES(?, ?, ?, ?, ?, ?)");

					try {
						if (mode == 1) {
							statement.bindInteger(1, jsonObject.getInt("mid"));
							statement.bindLong(2, jsonObject.getLong("uid"));
							statement.bindInteger(3, jsonObject.getInt("date"));
							statement.bindInteger(4, jsonObject.getInt("date_added"));
							statement.bindInteger(5, jsonObject.getInt("show"));
							final byte[] data = Base64.decode(jsonObject.getString("data"), Base64.NO_WRAP);
							final NativeByteBuffer buffer = new NativeByteBuffer(data.length);
							buffer.writeBytes(data);
							statement.bindByteBuffer(6, buffer);
							buffer.reuse();
							statement.step();
						}
					} finally {
						// Disposing in finally frees each statement even when a JSON getter throws
						// on a missing key.
						statement.dispose();
					}
				}

				database.commitTransaction();
			} catch (Exception ex) {
				FileLog.e(ex);
			} finally {
				database.close();
			}
		}
	}

	/**
	 * Same scan as exportFavoriteMessages, over download_manager_messages, with queue_id in place
	 * of date_added and show.
	 */
	public static JSONArray exportDownloadMessages (final int account) {
		final JSONArray downloadMessages = new JSONArray();
		final SQLiteDatabase database = openCacheDatabase(account);

		if (database != null) {
			SQLiteCursor cursor = null;

			try {
				cursor = database.queryFinalized("SELECT mid, uid, queue_id, date, data FROM download_manager_messages WHERE 1");

				while (cursor.next()) {
					final JSONObject jsonObject = new JSONObject();
					jsonObject.put("mid", cursor.intValue(0));
					jsonObject.put("uid", cursor.longValue(1));
					jsonObject.put("queue_id", cursor.intValue(2));
					jsonObject.put("date", cursor.intValue(3));
					final NativeByteBuffer data = cursor.byteBufferValue(4);

					if (data != null) {
						final byte[] buffer = new byte[data.buffer.remaining()];
						data.buffer.get(buffer);
						jsonObject.put("data", Base64.encodeToString(buffer, Base64.NO_WRAP));
						data.reuse();
					} else {
						jsonObject.put("data", "");
					}

					downloadMessages.put(jsonObject);
				}
			} catch (Exception ex) {
				FileLog.e(ex);
			} finally {
				if (cursor != null) {
					cursor.dispose();
				}

				database.close();
			}
		}

		return downloadMessages;
	}

	/**
	 * Mirrors importFavoriteMessages for download_manager_messages: the table is always cleared,
	 * and rows are bound into five positional columns only when mode is 1.
	 */
	public static void importDownloadMessages (final String messages, final int mode, final int account) {
		final SQLiteDatabase database = openCacheDatabase(account);

		if (database != null) {
			try {
				database.beginTransaction();
				database.executeFast("DELETE FROM download_manager_messages WHERE 1").stepThis().dispose();
				final JSONArray json = new JSONArray(messages);

				for (int i = 0; i < json.length(); i++) {
					final JSONObject jsonObject = json.getJSONObject(i);
					final SQLitePreparedStatement statement = database.executeFast("REPLACE INTO download_manager_messages VALUES(?, ?, ?, ?, ?)");

					try {
						if (mode == 1) {
							statement.bindInteger(1, jsonObject.getInt("mid"));
							statement.bindLong(2, jsonObject.getLong("uid"));
							statement.bindInteger(3, jsonObject.getInt("queue_id"));
							statement.bindInteger(4, jsonObject.getInt("date"));
							final byte[] data = Base64.decode(jsonObject.getString("data"), Base64.NO_WRAP);
							final NativeByteBuffer buffer = new NativeByteBuffer(data.length);
							buffer.writeBytes(data);
							statement.bindByteBuffer(5, buffer);
							buffer.reuse();
							statement.step();
						}
					} finally {
						statement.dispose();
					}
				}

				database.commitTransaction();
			} catch (Exception ex) {
				FileLog.e(ex);
			} finally {
				database.close();
			}
		}
	}

	/**
	 * Rows come out in ascending id order. NULL old_data and new_data become empty strings, so a
	 * later import stores empty text, not NULL, in those two columns.
	 */
	public static JSONArray exportContactChanges (final int account) {
		final JSONArray contactChanges = new JSONArray();
		final SQLiteDatabase database = openCacheDatabase(account);

		if (database != null) {
			SQLiteCursor cursor = null;

			try {
				cursor = database.queryFinalized("SELECT id, uid, type, show, date, old_data, new_data, photo FROM contact_changes WHERE 1 ORDER BY id ASC");

				while (cursor.next()) {
					final JSONObject jsonObject = new JSONObject();
					jsonObject.put("id", cursor.intValue(0));
					jsonObject.put("uid", cursor.longValue(1));
					jsonObject.put("type", cursor.intValue(2));
					jsonObject.put("show", cursor.intValue(3));
					jsonObject.put("date", cursor.intValue(4));

					if (cursor.isNull(5)) {
						jsonObject.put("old_data", "");
					} else {
						jsonObject.put("old_data", cursor.stringValue(5));
					}

					if (cursor.isNull(6)) {
						jsonObject.put("new_data", "");
					} else {
						jsonObject.put("new_data", cursor.stringValue(6));
					}

					final NativeByteBuffer photo = cursor.byteBufferValue(7);

					if (photo != null) {
						final byte[] buffer = new byte[photo.buffer.remaining()];
						photo.buffer.get(buffer);
						jsonObject.put("photo", Base64.encodeToString(buffer, Base64.NO_WRAP));
						photo.reuse();
					} else {
						jsonObject.put("photo", "");
					}

					contactChanges.put(jsonObject);
				}
			} catch (Exception ex) {
				FileLog.e(ex);
			} finally {
				if (cursor != null) {
					cursor.dispose();
				}

				database.close();
			}
		}

		return contactChanges;
	}

	/**
	 * Clears contact_changes and, when mode is 1, reinserts each element with the two text fields
	 * bound as strings and the photo decoded from Base64 into the eighth column.
	 */
	public static void importContactChanges (final String contacts, final int mode, final int account) {
		final SQLiteDatabase database = openCacheDatabase(account);

		if (database != null) {
			try {
				database.beginTransaction();
				database.executeFast("DELETE FROM contact_changes WHERE 1").stepThis().dispose();
				final JSONArray array = new JSONArray(contacts);

				for (int i = 0; i < array.length(); i++) {
					final JSONObject jsonObject = array.getJSONObject(i);
					final SQLitePreparedStatement statement = database.executeFast("REPLACE INTO contact_changes VALUES(?, ?, ?, ?, ?, ?, ?, ?)");

					try {
						if (mode == 1) {
							statement.bindInteger(1, jsonObject.getInt("id"));
							statement.bindLong(2, jsonObject.getLong("uid"));
							statement.bindInteger(3, jsonObject.getInt("type"));
							statement.bindInteger(4, jsonObject.getInt("show"));
							statement.bindInteger(5, jsonObject.getInt("date"));
							statement.bindString(6, jsonObject.getString("old_data"));
							statement.bindString(7, jsonObject.getString("new_data"));
							final byte[] data = Base64.decode(jsonObject.getString("photo"), Base64.NO_WRAP);
							final NativeByteBuffer buffer = new NativeByteBuffer(data.length);
							buffer.writeBytes(data);
							statement.bindByteBuffer(8, buffer);
							buffer.reuse();
							statement.step();
						}
					} finally {
						statement.dispose();
					}
				}

				database.commitTransaction();
			} catch (Exception ex) {
				FileLog.e(ex);
			} finally {
				database.close();
			}
		}
	}

	/**
	 * Account 0 uses the app files directory itself; account 3, for example, uses
	 * account3/cache4.db under it. The account folder is created even when no database will be
	 * found there. Returns null when cache4.db does not exist or fails to open, which makes
	 * exports return an empty array and imports do nothing.
	 */
	private static SQLiteDatabase openCacheDatabase (final int account) {
		final File filesDir = ApplicationLoader.getFilesDirectory();
		File dir = filesDir;

		if (account != 0) {
			dir = new File(dir, "account" + account + "/");
			dir.mkdirs();
		}

		final File cache = new File(dir, "cache4.db");

		if (cache.exists()) {
			try {
				return new SQLiteDatabase(cache.getPath());
			} catch (Exception ex) {
				FileLog.e(ex);
			}
		}

		return null;
	}
}

package app.bookmarks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.quanora.faststras.Activity.BookmarksActivity;
import com.quanora.faststras.R;

import app.schedule.Bookmark;
import app.schedule.Reminder;
import app.schedule.ui.TransitUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores bookmarks and their reminders in two tables of the "FastStras" database, schema version
 * 1. All instances share one static database handle.
 */
public class BookmarkDbHelper extends SQLiteOpenHelper
{

	final private Context context;
	/**
	 * One handle is shared by every helper instance. It is reopened only when it is null or
	 * closed.
	 */
	private static SQLiteDatabase s_db = null;

	public BookmarkDbHelper(Context context)
	{
		super(context, "FastStras", null, 1);
		this.context = context;
	}


	/**
	 * Inserts all bookmarks in a single transaction. A null db means the shared handle is used.
	 * Bookmarks whose rank is -1 get ranks assigned by insertBookmark.
	 */
	private void saveBookmarks(List<Bookmark> bookmarks, SQLiteDatabase db)
	{
		if (db == null)
			db = getWritableDb();

		db.beginTransaction();
		// Insert all bookmarks
		for (Bookmark bookmark : bookmarks)
		{
			insertBookmark(bookmark, db);
		}
		// Without this call, endTransaction rolls back every insert made above.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Delete a bookmark from the table using its id.
	 * This function does not cancel the corresponding alarms.
	 *
	 * @param bookmarkId the bookmark id
	 */
	private void deleteBookmarkRow(final int bookmarkId)
	{
		String[] whereArgs = { String.valueOf(bookmarkId) };
		getWritableDb().delete("Bookmark", "_id = ?", whereArgs);
	}

	/**
	 * Delete all reminders associated with the specified bookmark id.
	 *
	 * @param bookmarkId the id of the bookmark you want to remove the associated reminders
	 */
	private void deleteRemindersForBookmark(final int bookmarkId)
	{
		String[] whereArgs = { String.valueOf(bookmarkId) };
		getWritableDb().delete("Reminder", "BookmarkId = ?", whereArgs);
	}

	/**
	 * Query the bookmark table to determine the largest 'Rank' used. This is useful when a new bookmark
	 * is added and you want to guarantee that it will be placed in the last position.
	 *
	 * @return the largest rank value currently used by all bookmarks
	 * or -1 if the query returned no row
	 */
	private int getMaxBookmarkRank(SQLiteDatabase db)
	{
		String[] columns = { "MAX(Rank)" };
		Cursor cursor = db.query("Bookmark", columns, null, null, null, null, null);

		int rowCount = cursor.getCount();

		if (rowCount == 0)
		{
			return -1;
		}
		else
		{
			cursor.moveToFirst();

			int maxRank = cursor.getInt(0);

			cursor.close();

			return maxRank;
		}
	}

	private SQLiteDatabase getWritableDb()
	{
		return openSharedDatabase(this);
	}

	/**
	 * Opens the shared database if it is not open yet, trying up to 5 times.
	 */
	private static SQLiteDatabase openSharedDatabase(SQLiteOpenHelper sql)
	{
		// Makes at most 5 attempts and stops as soon as the handle is open, so an already open
		// handle skips the loop entirely. Each failed attempt waits 10 ms. The result is null if
		// all attempts fail. The logged number is the count of attempts left, so a success on the
		// first try logs 4.
		for (int i=5; i > 0 && (s_db == null || !s_db.isOpen()); i--)
		{
			try
			{
				s_db = sql.getWritableDatabase();
			}
			catch (Exception e)
			{
				// Cleared so that the loop condition triggers another attempt.
				s_db = null;
				Log.e("FastStras", "s_db = sql.getWritableDatabase(); FAILED. Exception: " + e.getMessage());
				try
				{
					Thread.sleep(10, 0);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
			}

			if (s_db != null)
				Log.i("FastStras", "s_db is instanciated! (attempt: " + (i-1) + ")");
		}
		return s_db;
	}

	private ContentValues toBookmarkValues(Bookmark bookmark)
	{
		ContentValues values = new ContentValues();
		values.put("Title", bookmark.getStationName());
		values.put("Code", bookmark.getStationCode());
		values.put("Type", bookmark.getStopType());
		values.put("NbDepartures", bookmark.getNbDepartures());
		values.put("Rank", bookmark.getRank());
		values.put("UnchosenDirections", bookmark.getUnchosenDirections());
		values.put("ChosenDirections", bookmark.getChosenDirections());
		values.put("WidgetMode", bookmark.isWidgetMode());
		values.put("CustomTitle", bookmark.getCustomTitle());
		return values;
	}

	private ContentValues toReminderValues(Reminder reminder)
	{
		ContentValues values = new ContentValues();
		values.put("BookmarkId", reminder.getScheduleId());
		values.put("Title", reminder.getTitle());
		values.put("Time", reminder.getTime());
		values.put("Recurrence", reminder.getWeekDays());
		// Dates are stored as epoch milliseconds. A missing start or end date stays NULL in the
		// column.
		values.put("PeriodFrom", reminder.getStartDate()!=null?reminder.getStartDate().getTimeInMillis():null);
		values.put("PeriodTo", reminder.getEndDate()!=null?reminder.getEndDate().getTimeInMillis():null);
		values.put("NotificationMinutes", reminder.getOffsetMinutes());
		values.put("TriggerType", reminder.getTimingMode().getValue());
		values.put("AlarmType", reminder.getAlertMode().getValue());
		// The whole URI is stored. readReminder parses it back with Uri.parse.
		values.put("AlarmSound", reminder.getSoundUri()!=null?reminder.getSoundUri().toString():null);
		// ContentValues stores the boolean as 1 or 0. The readers treat any nonzero value as true.
		values.put("Enable", reminder.isEnabled());

		return values;
	}

	private Bookmark readBookmark(Cursor cursor)
	{
		// These indices follow the column order of the Bookmark SELECT statements below. Changing
		// either one requires changing the other.
		int id = cursor.getInt(0);
		String title = cursor.getString(1);
		String code = cursor.getString(2);
		int type = cursor.getInt(3);
		int nbDepartures = cursor.getInt(4);
		int rank = cursor.getInt(5);
		String unchosenDirections = cursor.getString(6);
		String chosenDirections = cursor.getString(7);
		boolean widgetMode = cursor.getInt(8) == 0 ? false : true;
		String customTitle = cursor.getString(9);

		// CustomTitle must be non-null at this point. The custom-title flag is true only when the
		// title is non-empty.
		return new Bookmark(id, title, code, type, nbDepartures, rank, unchosenDirections, chosenDirections, widgetMode, customTitle.length()>0, customTitle);
	}

	private Reminder readReminder(Cursor cursor)
	{
		// These indices follow the column order of the Reminder SELECT statements.
		int id = cursor.getInt(0);
		int scheduleId = cursor.getInt(1);
		String title = cursor.getString(2);
		String time = cursor.getString(3);
	    short weekDays = cursor.getShort(4);
		long periodFrom = cursor.getLong(5);
		long periodTo = cursor.getLong(6);
		int offsetMinutes = cursor.getInt(7);
		int timingMode = cursor.getInt(8);
		int alertMode = cursor.getInt(9);
		String alarmSound = cursor.getString(10);
		// A NULL or empty stored path gives a null sound URI.
		Uri soundUri = alarmSound != null && alarmSound.length() > 0 ? Uri.parse(alarmSound) : null;
		boolean enable = cursor.getInt(11)==0?false:true;

		return new Reminder(id, scheduleId, title, time, weekDays, periodFrom, periodTo, offsetMinutes, Reminder.TimingMode.fromValue(timingMode), Reminder.AlertMode.fromValue(alertMode), soundUri, enable);
	}

	/**
	 * Insert a bookmark into the table. If the bookmark's rank has not been initialized,
	 * give it the highest possible rank.
	 *
	 * @param bookmark the bookmark to save to the table
	 * @return the unique id of the new bookmark
	 */
	public int insertBookmark(Bookmark bookmark, SQLiteDatabase db)
	{
		if (db == null)
			db = getWritableDb();

		// A rank of -1 marks an unset rank. The bookmark then goes after the current highest rank;
		// for example, a highest rank of 3 gives it rank 4.
		if (bookmark.getRank() == -1)
		{
			bookmark.setRank(getMaxBookmarkRank(db) + 1);
		}

		// insert returns a long row id, which is narrowed to int here. On failure the value is -1,
		// and that becomes the bookmark's id.
		int rowId = (int) db.insert("Bookmark", null, toBookmarkValues(bookmark));
		bookmark.setId(rowId);
		return rowId;
	}

	/**
	 * Insert a reminder.
	 *
	 * @param reminder the reminder to be inserted
	 * @return the ID of the newly created reminder
	 */
	public int insertReminder(Reminder reminder, SQLiteDatabase db)
	{
		if (db == null)
			db = getWritableDb();

		int rowId = (int) db.insert("Reminder", null, toReminderValues(reminder));
		reminder.setReminderId(rowId);
		return rowId;
	}

	/**
	 * Removes a bookmark from the database along with its reminders, and cancels
	 * the associated alarms.
	 *
	 * @param bookmarkId the id of the bookmark to be removed
	 */
	public void removeBookmark(final int bookmarkId)
	{
		// Alarms are cancelled first, then the reminders are deleted, and the bookmark row goes
		// last. This way no reminder row is left pointing at a deleted bookmark.
		Reminder.cancelAlarmsFor(context, bookmarkId);
		deleteRemindersForBookmark(bookmarkId);
		deleteBookmarkRow(bookmarkId);
	}

	/**
	 * Delete a reminder using its ID.
	 *
	 * @param reminderId the reminder id
	 */
	public void deleteReminder(final int reminderId)
	{
		String[] whereArgs = { String.valueOf(reminderId) };
		getWritableDb().delete("Reminder", "_id = ?", whereArgs);
	}

	/**
	 * Query the database and return a list containing all the bookmarks stored in the database.
	 * Bookmarks are ordered by their rank (realized using an SQL Order By statement).
	 *
	 * @return a list with all the saved bookmarks, an empty list if the database could not be opened
	 */
	public List<Bookmark> getAllBookmarks(SQLiteDatabase db)
	{
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();

		if (db == null)
			db = getWritableDb();

		// A handle that is still null means every open attempt failed. The user sees a toast and
		// gets an empty list.
		if (db == null)
		{
			Toast.makeText(context, context.getText(R.string.error_occured_try_again), Toast.LENGTH_SHORT).show();
			return new ArrayList<Bookmark>();
		}
		// The column order must match the indices in readBookmark. ORDER BY Rank gives the display
		// order.
		Cursor cursor = db.rawQuery("SELECT _id, Title, Code, Type, NbDepartures, Rank, UnchosenDirections, ChosenDirections, WidgetMode, CustomTitle FROM Bookmark ORDER BY Rank ASC", null);

		if (cursor.moveToFirst())
		{
			do
			{
				bookmarks.add(readBookmark(cursor));
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		return bookmarks;
	}

	/**
	 * Query the database to retrieve all saved reminders.
	 *
	 * @return a list containing all the saved reminders
	 */
	public List<Reminder> getAllReminders(SQLiteDatabase db)
	{
		List<Reminder> reminders = new ArrayList<Reminder>();
		Cursor cursor = (db == null ? getWritableDb() : db).rawQuery("SELECT _id, BookmarkId, Title, Time, Recurrence, PeriodFrom, PeriodTo, NotificationMinutes, TriggerType, AlarmType, AlarmSound, Enable FROM Reminder", null);

		if (cursor.moveToFirst())
		{
			do
			{
				reminders.add(readReminder(cursor));
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		return reminders;
	}

	/**
	 * @param bookmarkId - Bookmark id you want to get from the database
	 * @return a bookmark from the id, if not found, returns null
	 */
	public Bookmark getBookmarkById(int bookmarkId, SQLiteDatabase db)
	{
		Cursor cursor = (db == null ? getWritableDb() : db).
				rawQuery("SELECT _id, Title, Code, Type, NbDepartures, Rank, UnchosenDirections, ChosenDirections, WidgetMode, CustomTitle FROM Bookmark WHERE _id = " + bookmarkId, null);

		Bookmark bookmark = null;

		if (cursor.moveToFirst())
		{
			// _id is the primary key, so a second row is only logged and the first row is
			// returned.
			if (!cursor.isLast())
			{
				Log.e("SQL_GET_BOOKMARK_BY_ID", "There is more than just 1 result for the Bookmark id: " + bookmarkId);
			}
			bookmark = readBookmark(cursor);
		}
		cursor.close();
		return bookmark;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Any change to the tables here needs a matching version change in the constructor for an
		// existing database to receive it.
		db.execSQL(
				"CREATE TABLE Bookmark" +
						" (_id INTEGER PRIMARY KEY," +
						" Title VARCHAR(255) NOT NULL ," +
						" Code VARCHAR(15) NOT NULL ," +
						" Type INTEGER NOT NULL ," +
						" NbDepartures INTEGER NOT NULL ," +
						" Rank INTEGER NOT NULL ," +
						" UnchosenDirections VARCHAR(255)," +
						" ChosenDirections VARCHAR(255)," +
						" WidgetMode NUMERIC NOT NULL ," +
						" CustomTitle VARCHAR(255)"
						+ " );"
		);

		db.execSQL(
				"CREATE TABLE Reminder" +
						" (_id INTEGER PRIMARY KEY," +
						" BookmarkId INTEGER NOT NULL ," +
						" Title VARCHAR(255) NOT NULL ," +
						" Time VARCHAR(15) NOT NULL ," +
						" Recurrence INTEGER NOT NULL ," +
						" PeriodFrom INTEGER," +
						" PeriodTo INTEGER," +
						" NotificationMinutes INTEGER NOT NULL ," +
						" TriggerType INTEGER NOT NULL ," +
						" AlarmType INTEGER NOT NULL ," +
						" AlarmSound VARCHAR(255)," +
						" Enable NUMERIC NOT NULL , "
						+ " FOREIGN KEY (BookmarkId) REFERENCES Bookmark (_id)"
						+ " );"
		);

		// Bookmarks from the older config file are imported only once, when the tables are
		// created. The file is deleted afterwards so the import does not repeat.
		if (TransitUtils.hasSavedConfig(context))
		{
			List<Bookmark> bookmarksOldConfig = TransitUtils.loadDepartures(context);
			saveBookmarks(bookmarksOldConfig, db);
			// save to db then delete the old file.
			TransitUtils.deleteConfigFile(context);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/**
	 * @param reminderId - ReminderId id you want to get from the database
	 * @return a reminder from the id. If not found, returns null
	 */
	public Reminder getReminderById(int reminderId, SQLiteDatabase db)
	{
		Cursor cursor = (db == null ? getWritableDb() : db).
				rawQuery("SELECT _id, BookmarkId, Title, Time, Recurrence, PeriodFrom, PeriodTo, NotificationMinutes, TriggerType, AlarmType, AlarmSound, Enable FROM Reminder WHERE _id = " + reminderId, null);

		Reminder reminder = null;

		if (cursor.moveToFirst())
		{
			if (!cursor.isLast())
			{
				Log.e("SQL_GET_REMINDER_BY_ID", "There is more than just 1 result for the Reminder id: " + reminderId);
			}
			reminder = readReminder(cursor);
		}
		cursor.close();

		return reminder;
	}

	/**
	 * Return all reminders associated with a specific bookmark id. You can choose to retrieve
	 * only the enabled reminders.
	 *
	 * @param bookmarkId the id of the bookmark for which you want to get the associated reminders
	 * @param enabledOnly whether you want to retrieve only enabled reminders
	 *
	 * @return a list of reminders
	 */
	public List<Reminder> getRemindersForBookmark(final int bookmarkId, final boolean enabledOnly, SQLiteDatabase db)
	{
		final List<Reminder> reminders = new ArrayList<Reminder>();
		StringBuilder query = new StringBuilder("SELECT _id, BookmarkId, Title, Time, Recurrence, PeriodFrom, PeriodTo, NotificationMinutes, TriggerType, AlarmType, AlarmSound, Enable FROM Reminder WHERE BookmarkId = " + bookmarkId);

		if (enabledOnly)
		{
			// Enabled reminders hold 1, because ContentValues stores true as 1.
			query.append(" AND Enable = 1");
		}

		query.append(";");

		Cursor cursor = (db == null ? getWritableDb() : db).rawQuery(query.toString(), null);
		if (cursor.moveToFirst())
		{
			do
			{
				reminders.add(readReminder(cursor));
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		return reminders;
	}

	/**
	 * @param bookmark the bookmark that you want to update to the database
	 *
	 * @return {@code true} if the update was performed, {@code false} otherwise
	 */
	public boolean updateBookmark(Bookmark bookmark, SQLiteDatabase db)
	{
		ContentValues values = toBookmarkValues(bookmark);
		String where = "_id = ?";
		String[] whereArgs = { String.valueOf(bookmark.getId()) };
		int nbUpdated = (db == null ? getWritableDb() : db).update("Bookmark", values, where, whereArgs);

		// Exactly one row must change. A count of zero means the id is not in the table.
		if (nbUpdated != 1)
		{
			Log.e("ERROR_SQL_UPDATE", "updateBookmark() - Error while updating the bookmark id: " + bookmark.getId());
			return false;
		}

		// The modified flag is cleared only after a successful write.
		bookmark.resetModified();
		return true;
	}

	public void updateModifiedBookmarks()
	{
		// Writes back only the bookmarks flagged as modified in the activity's static list, all
		// within one transaction. The first failed update stops the loop, and the transaction is
		// then ended without being marked successful, which rolls back every update.
		if (BookmarksActivity.bookmarks != null)
		{
			SQLiteDatabase db = getWritableDb();
			db.beginTransaction();
			boolean fail = false;
			for (Bookmark bookmark : BookmarksActivity.bookmarks)
			{
				if (bookmark.isModified() && !updateBookmark(bookmark, db))
				{
					fail = true;
					break;
				}
			}

			if (!fail)
			{
				db.setTransactionSuccessful();
			}
			else
			{
				Log.e("ERROR_SQL_UPDATE", "updateModifiedBookmarks() - Error while updating bookmarks");
			}
			db.endTransaction();
		}
	}

	/**
	 * @param reminder the reminder you want to update in the database
	 *
	 * @return {@code true} if the update was performed, {@code false} otherwise
	 */
	public boolean updateReminder(Reminder reminder, SQLiteDatabase db)
	{
		ContentValues values = toReminderValues(reminder);
		String where = "_id = ?";
		String[] whereArgs = { String.valueOf(reminder.getReminderId()) };
		int nbUpdated = (db == null ? getWritableDb() : db).update("Reminder", values, where, whereArgs);

		// A count of zero means no reminder row has this id.
		if (nbUpdated != 1)
		{
			Log.e("ERROR_SQL_UPDATE", "updateReminder() - Error while updating the reminder id: " + reminder.getReminderId());
			return false;
		}
		return true;
	}
}

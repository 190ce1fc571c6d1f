/*
 * Exercises DatabaseHelper through ItemDao, whose create hook builds the Item table and then runs
 * a given SQL statement, and whose upgrade hook always fails. The tests check that failures during
 * create, upgrade and execMultipleSQL reach the caller as SQLException and leave no partial rows.
 * They also check that rawQuery fills only the columns a query returns.
 */
package ac.mm.android.database.dao;

import static org.junit.Assert.*;

import ac.mm.android.database.entity.Entity;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	/**
	 * The test SQL refers to the name field's column as Name.
	 */
	public static class Item extends Entity {
		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/** Creates Item and runs createSql; an upgrade runs SQL on a table that doesn't exist. */
	static class ItemDao extends DatabaseHelper<Item> {
		private final String createSql;

		/**
		 * Every instance opens the same items.db, so a later instance sees the file state an
		 * earlier one left.
		 */
		ItemDao(int version, String createSql) {
			super(RuntimeEnvironment.getApplication(), "items.db", version);
			this.createSql = createSql;
		}

		@Override
		protected void onTransactionCreate(SQLiteDatabase db) {
			createTable(db, Item.class);
			db.execSQL(createSql);
		}

		@Override
		protected void onTransactionUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("alter table Nowhere add column Age INTEGER");
		}
	}

	/**
	 * Passes only when job throws SQLException; any other exception still propagates and fails the
	 * test.
	 */
	private static void assertFails(Runnable job) {
		try {
			job.run();
			fail("no SQLException");
		} catch (SQLException expected) {
		}
	}

	@Test
	public void failedCreationUpgradeAndBatchReachTheCaller() {
		// A failed create must leave the file unversioned, which is why the next version-1 helper
		// runs create again and ends up with one row.
		assertFails(() -> new ItemDao(1, "insert into Nowhere values (1)").getWritableDatabase());
		ItemDao dao = new ItemDao(1, "insert into Item (Name) values ('a')");
		assertEquals(1, dao.count());
		// The second statement fails, and the unchanged count shows that the insert of 'b' was
		// rolled back too.
		assertFails(() -> dao.execMultipleSQL(new String[] { "insert into Item (Name) values ('b')", "insert into Nowhere values (1)" }));
		assertEquals(1, dao.count());
		dao.close();
		// Version 2 triggers the upgrade hook, whose failing ALTER must surface; createSql is null
		// because create is not run again.
		assertFails(() -> new ItemDao(2, null).getWritableDatabase());
	}

	@Test
	public void rawQueryFillsTheColumnsItReturns() {
		ItemDao dao = new ItemDao(1, "insert into Item (Name) values ('a')");
		assertEquals("a", dao.rawQuery("select Name from Item", null).get(0).getName());
		// _id comes back as an Integer.
		assertEquals(Integer.valueOf(1), dao.rawQuery("select _id from Item", null).get(0).get_id());
	}
}

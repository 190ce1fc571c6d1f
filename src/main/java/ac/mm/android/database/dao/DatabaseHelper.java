package ac.mm.android.database.dao;

import ac.mm.android.database.entity.Entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Generic DAO built on <code>android.database.sqlite.SQLiteOpenHelper</code>.
 * The entity type T is mapped to a table named after its simple class name;
 * its <code>getXXX()</code> and <code>setXXX()</code> methods define the
 * table's columns.<br>
 * <br>
 * Subclasses override onTransactionCreate() and onTransactionUpgrade() to set
 * up or upgrade the schema.
 * 
 * @see android.database.sqlite.SQLiteDatabase
 * @see android.database.sqlite.SQLiteOpenHelper
 * @param <T>
 *            class extend Entity
 */
public abstract class DatabaseHelper<T extends Entity> extends SQLiteOpenHelper {

	// 通过反射获取该类的子类声明时的实际类型
	private Class<T> entityClass;
	private List<EntityMethod> entitySetMethodList = new ArrayList<EntityMethod>();
	private List<EntityMethod> entityGetMethodList = new ArrayList<EntityMethod>();
	private final String tableName;
	private String tag;

	protected Context context;
	public static final String ID_COLUMN_NAME = "_id";

	/**
	 * Does no database work; calling getWritableDatabase() or
	 * getReadableDatabase() will trigger onCreate(), onUpgrade(), etc.<br>
	 * <br>
	 * The entity class is taken from the subclass's type argument and its
	 * getter and setter methods are collected here.
	 * 
	 * @param context
	 * @param name
	 *            the database name, the class name of the class extends this
	 *            calss should be used.
	 * @param version
	 */
	@SuppressWarnings("unchecked")
	public DatabaseHelper(Context context, String name, int version) {

		super(context, name, null, version);
		this.context = context;
		// The type argument is read from the direct superclass of the runtime class, so only a
		// class written as "class FooDao extends DatabaseHelper<Foo>" works. A raw subclass, a
		// subclass of such a DAO, or one that passes on a type variable makes one of these casts
		// throw ClassCastException.
		this.entityClass = (Class<T>) (((ParameterizedType) getClass()
				.getGenericSuperclass()).getActualTypeArguments()[0]);
		tableName = entityClass.getSimpleName();// 使用实体类类名作为表明
		tag = context.getApplicationInfo().name;
		Log.d(tag, "Create dao " + tableName);
		// The lists are built here, before any database is opened, because onCreate() can reach
		// createTable(), which reads entitySetMethodList.
		createEntityMethodList(entitySetMethodList, entityGetMethodList,
				entityClass);
	}

	/**
	 * Called when the database is created for the first time. Runs
	 * onTransactionCreate() within a transaction.
	 * 
	 * @param db
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {

		Log.d(tag, "onCreate(SQLiteDatabase db)");
		TransactionCallback transactionCallback = new TransactionCallback() {

			@Override
			public void doInTransaction(SQLiteDatabase db) {

				DatabaseHelper.this.onTransactionCreate(db);
			}

			// Rethrown, so a failed creation reaches SQLiteOpenHelper and the open fails.
			@Override
			public void handleSQLException(SQLException e) {

				throw e;
			}
		};
		execTransaction(transactionCallback, db);
	}

	/**
	 * Subclass should override this method if needed, called in the transaction
	 * of onCreate(SQLiteDatabase db) method.
	 * 
	 * @param db
	 */
	protected void onTransactionCreate(SQLiteDatabase db) {

	}

	/**
	 * Called when the database needs to be upgraded. Runs
	 * onTransactionUpgrade() within a transaction.
	 * 
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {

		Log.w(tag, "Upgrading database from version " + oldVersion + " to "
				+ newVersion);
		TransactionCallback transactionCallback = new TransactionCallback() {

			@Override
			public void doInTransaction(SQLiteDatabase db) {

				DatabaseHelper.this.onTransactionUpgrade(db, oldVersion,
						newVersion);
			}

			// Rethrown after the rollback, so a failed upgrade reaches the caller.
			@Override
			public void handleSQLException(SQLException e) {

				throw e;
			}
		};
		execTransaction(transactionCallback, db);
	}

	/**
	 * Subclass should override this method if needed, called in the transaction
	 * of onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) method.
	 * The whole upgrading is done in one transaction.
	 * 
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	protected void onTransactionUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {

	}

	/**
	 * This is the method to put the <code>getXXX()</code> or
	 * <code>setXXX()</code> methods in the entity into the list for later
	 * creating database table or setting values to database table from entity.
	 * The <code>getXXX()</code> and <code>setXXX()</code> methods corresponding
	 * to the field in the database table. <br>
	 * <br>
	 * The table's fields' information defined in this method will be used for
	 * CRUD database operations in this class.
	 * 
	 * @param entitySetMethodList
	 * @param entityGetMethodList
	 * @param clazz
	 */
	private void createEntityMethodList(
			List<EntityMethod> entitySetMethodList,
			List<EntityMethod> entityGetMethodList,
			Class<? extends Entity> clazz) {

		// getMethods() returns public methods, inherited ones included, in no fixed order, so
		// column order in createTable() and in the ContentValues must not be relied on.
		Method[] methods = clazz.getMethods();
		for (Method method : methods) {

			String mName = method.getName();
			// The column name is the method name minus its three-letter prefix, kept as written:
			// setName gives "Name" and set_id gives "_id", which matches ID_COLUMN_NAME. Setters
			// are typed by their first parameter, getters by their return type.
			if ("set".equals(mName.substring(0, 3))) {

				// A null list means the caller does not need that kind; createTable() passes null
				// for getters and insertWithEntity() passes null for setters.
				if (entitySetMethodList != null) {

					entitySetMethodList.add(new EntityMethod(method, mName
							.substring(3), method.getParameterTypes()[0]));
				}
			} else if ("get".equals(mName.substring(0, 3))
					&& !"getClass".equals(mName)) {

				if (entityGetMethodList != null) {

					entityGetMethodList.add(new EntityMethod(method, mName
							.substring(3), method.getReturnType()));
				}
			}
		}
	}

	/**
	 * 
	 * @param transactionCallback
	 * @param db
	 *            The database for executing transaction. if null, will try to
	 *            call getWritableDatabase() to create one;
	 */
	public void execTransaction(
			TransactionCallback transactionCallback, SQLiteDatabase db) {

		// A null db opens the writable database, so a callback can also be run outside onCreate()
		// and onUpgrade().
		if (db == null) {

			db = getWritableDatabase();
		}
		// SQLiteOpenHelper already calls onCreate() and onUpgrade() inside its own transaction, so
		// there this one is nested.
		try {

			db.beginTransaction();
			transactionCallback.doInTransaction(db);
			// Reached only if the callback returns normally. After an SQLException,
			// endTransaction() below rolls back. Exceptions of other types skip the catch, roll
			// back in finally and propagate.
			db.setTransactionSuccessful();
		} catch (SQLException e) {

			e.printStackTrace();
			// The exception is not rethrown here; the callback decides whether the caller sees it
			// after the rollback.
			transactionCallback.handleSQLException(e);
		} finally {

			if (null != db && db.inTransaction()) {

				db.endTransaction();
			}
		}
	}

	public interface TransactionCallback {

		public void doInTransaction(SQLiteDatabase db);

		public void handleSQLException(SQLException e);
	}

	protected void createTable(SQLiteDatabase db,
			Class<? extends Entity> clazz) {

		Log.d(tag, "create table " + clazz.getSimpleName());
		StringBuilder sb = new StringBuilder();
		sb.append("create table if not exists " + clazz.getSimpleName() + "(");

		List<EntityMethod> entitySetMethodList;
		// Only the DAO's own entity reuses the lists built in the constructor; any other entity
		// class has its setters collected again on each call.
		if (clazz.equals(this.entityClass)) {

			entitySetMethodList = this.entitySetMethodList;
		} else {

			entitySetMethodList = new ArrayList<EntityMethod>();
			createEntityMethodList(entitySetMethodList, null, clazz);
		}
		Iterator<EntityMethod> iterator = entitySetMethodList.iterator();
		while (true) {

			EntityMethod entityMethod = iterator.next();

			// Only int, String and byte[] are mapped. Any other type is written under its Java
			// simple name, such as "long" or "Integer", and SQLite interprets that name as the
			// declared type.
			String entityFieldType = entityMethod.fieldType.getSimpleName();
			if ("int".equals(entityFieldType)) {

				entityFieldType = "INTEGER";
			} else if ("String".equals(entityFieldType)) {

				entityFieldType = "TEXT";
			} else if ("byte[]".equalsIgnoreCase(entityFieldType)) {

				entityFieldType = "BLOB";
			}
			sb.append(entityMethod.fieldName + " " + entityFieldType);
			// SQLite accepts AUTOINCREMENT only on an INTEGER PRIMARY KEY, so the _id setter must
			// take an int. Example: set_id(int) and setName(String) give "create table if not
			// exists Foo(_id INTEGER PRIMARY KEY AUTOINCREMENT,Name TEXT)", with the column order
			// possibly swapped.
			if (ID_COLUMN_NAME.equals(entityMethod.fieldName)) {
				sb.append(" PRIMARY KEY AUTOINCREMENT");
			}
			if (iterator.hasNext()) {

				sb.append(",");
			} else {

				break;
			}
		}

		sb.append(")");
		Log.d(tag, "create table sql = " + sb);
		db.execSQL(sb.toString());
	}

	/**
	 * Creates an entity, copy the current row's columns which cursor points to
	 * the entity's fields.
	 * 
	 * @param cursor
	 * @return the entity filled from the current row, or null if it could not
	 *         be instantiated;
	 */
	private T copyCursorRowToNewEntity(Cursor cursor) {

		@SuppressWarnings("unchecked")
		T entity = null;
		try {

			// Needs an accessible no-argument constructor. If instantiation fails, the exception
			// is only printed and null is returned, which ends up as a null element in the list.
			entity = entityClass.newInstance();
			for (EntityMethod entityMethod : entitySetMethodList) {

				// A column the query did not return leaves its field unset.
				if (cursor.getColumnIndex(entityMethod.fieldName) < 0) {

					continue;
				}
				if (String.class.equals(entityMethod.fieldType)) {

					entityMethod.method.invoke(entity, cursor
							.getString(cursor
									.getColumnIndexOrThrow(entityMethod.fieldName)));
				} else if (byte[].class.equals(entityMethod.fieldType)) {

					entityMethod.method.invoke(entity, cursor
							.getBlob(cursor
									.getColumnIndexOrThrow(entityMethod.fieldName)));
				} else if (Double.class.equals(entityMethod.fieldType)
						|| double.class.equals(entityMethod.fieldType)) {

					entityMethod.method.invoke(entity, cursor
							.getDouble(cursor
									.getColumnIndexOrThrow(entityMethod.fieldName)));
				} else if (Float.class.equals(entityMethod.fieldType)
						|| float.class.equals(entityMethod.fieldType)) {

					entityMethod.method.invoke(entity, cursor
							.getFloat(cursor
									.getColumnIndexOrThrow(entityMethod.fieldName)));
				} else if (Integer.class.equals(entityMethod.fieldType)
						|| int.class.equals(entityMethod.fieldType)) {

					entityMethod.method.invoke(entity, cursor
							.getInt(cursor
									.getColumnIndexOrThrow(entityMethod.fieldName)));
				} else if (Long.class.equals(entityMethod.fieldType)
						|| long.class.equals(entityMethod.fieldType)) {

					entityMethod.method.invoke(entity, cursor
							.getLong(cursor
									.getColumnIndexOrThrow(entityMethod.fieldName)));
				} else if (Short.class.equals(entityMethod.fieldType)
						|| short.class.equals(entityMethod.fieldType)) {

					entityMethod.method.invoke(entity, cursor
							.getShort(cursor
									.getColumnIndexOrThrow(entityMethod.fieldName)));
				}
			}
		} catch (InstantiationException e) {

			e.printStackTrace();
		} catch (IllegalAccessException e) {

			e.printStackTrace();
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		} catch (InvocationTargetException e) {

			e.printStackTrace();
		}

		return entity;
	}

	/**
	 * Reads all rows of the cursor into entities and closes the cursor.
	 * 
	 * @param cursor
	 * @return an entity list, or null if the cursor has no rows.
	 */
	private List<T> getEntityList(Cursor cursor) {

		try {

			int count = cursor.getCount();
			// Zero rows give null rather than an empty list; getOnlyEntity() relies on that.
			if (1 > count) {

				return null;
			}
			moveCursorToFirstPosition(cursor);

			List<T> entityList = new ArrayList<T>();
			for (int i = 0; i < count; i++) {

				// Each row is positioned explicitly, so reading does not depend on where
				// moveToFirst() left the cursor.
				cursor.moveToPosition(i);
				entityList.add(copyCursorRowToNewEntity(cursor));
			}
			return entityList;

		} finally {

			// The cursor is closed on every path, including the early null return, so callers of
			// the list-returning queries never hold it.
			if (!cursor.isClosed()) {

				cursor.close();
			}
		}
	}

	private Cursor moveCursorToFirstPosition(Cursor cursor) {

		cursor.moveToFirst();
		return cursor;
	}

	public void execMultipleSQL(final String[] sqls) {

		TransactionCallback transactionCallback = new TransactionCallback() {

			@Override
			public void doInTransaction(SQLiteDatabase db) {

				// All statements share one transaction, so a failing statement also rolls back the
				// earlier ones. Blank or whitespace-only strings are skipped.
				for (String sql : sqls) {

					if (0 != sql.trim().length()) {

						db.execSQL(sql);
					}
				}
			}

			@Override
			public void handleSQLException(SQLException e) {

				throw e;
			}
		};
		execTransaction(transactionCallback, null);
	}

	public long count() {

		return DatabaseUtils.longForQuery(getReadableDatabase(),
			"select count(*) from " + tableName, null);
	}

	/**
	 * Copy the entity's fields' value to ContentValues.
	 * 
	 * @param entity
	 * @param entityGetMethodList
	 * @return the ContentValues, contains the table columns and its value;
	 */
	private ContentValues copyEntityToContentValues(Entity entity,
			List<DatabaseHelper<T>.EntityMethod> entityGetMethodList) {

		ContentValues cacheValues = new ContentValues();
		try {

			// Getters of types not listed here are not written. A reflection failure is only
			// printed, and the values gathered so far are returned.
			for (DatabaseHelper<T>.EntityMethod entityMethod : entityGetMethodList) {

				if (String.class.equals(entityMethod.fieldType)) {

					cacheValues.put(entityMethod.fieldName,
							(String) entityMethod.method
									.invoke(entity));
				} else if (byte[].class.equals(entityMethod.fieldType)) {

					cacheValues.put(entityMethod.fieldName,
							(byte[]) entityMethod.method.invoke(entity));
				} else if (Double.class.equals(entityMethod.fieldType)
						|| double.class.equals(entityMethod.fieldType)) {

					cacheValues.put(entityMethod.fieldName,
							(Double) entityMethod.method
									.invoke(entity));
				} else if (Float.class.equals(entityMethod.fieldType)
						|| float.class.equals(entityMethod.fieldType)) {

					cacheValues.put(entityMethod.fieldName,
							(Float) entityMethod.method
									.invoke(entity));
				} else if (Integer.class.equals(entityMethod.fieldType)
						|| int.class.equals(entityMethod.fieldType)) {

					cacheValues.put(entityMethod.fieldName,
							(Integer) entityMethod.method
									.invoke(entity));
				} else if (Long.class.equals(entityMethod.fieldType)
						|| long.class.equals(entityMethod.fieldType)) {

					cacheValues.put(entityMethod.fieldName,
							(Long) entityMethod.method.invoke(entity));
				} else if (Short.class.equals(entityMethod.fieldType)
						|| short.class.equals(entityMethod.fieldType)) {

					cacheValues.put(entityMethod.fieldName,
							(Short) entityMethod.method
									.invoke(entity));
				}
			}
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		} catch (IllegalAccessException e) {

			e.printStackTrace();
		} catch (InvocationTargetException e) {

			e.printStackTrace();
		}
		return cacheValues;
	}

	/**
	 * Inserts a new entity to the table in the database.
	 * 
	 * 
	 * @param entity
	 * @return the row ID.<br>
	 *         <br>
	 *         Update the given entity's id to the returned row ID value.
	 */
	public long insert(T entity) {

		return insert(entity, getWritableDatabase());
	}

	protected long insert(T entity, SQLiteDatabase db) {

		Long rowId = db.insert(tableName, null,
			copyEntityToContentValues(entity, entityGetMethodList));
		// db.insert() returns -1 on failure, and that -1 is then also stored as the entity's id.
		entity.set_id(rowId.intValue());
		return rowId;
	}

	/**
	 * Insert type-casted entity(similar to T expect not parameterized).
	 * 
	 * @param entity
	 * @param db
	 * @return
	 */
	protected long insertWithEntity(Entity entity, SQLiteDatabase db) {

		List<EntityMethod> entityGetMethodList = new ArrayList<EntityMethod>();
		// Columns and table name come from the entity's runtime class. Unlike insert(), this does
		// not write the new row ID back into the entity.
		createEntityMethodList(null, entityGetMethodList, entity.getClass());
		return db.insert(entity.getClass().getSimpleName(), null,
			copyEntityToContentValues(entity, entityGetMethodList));
	}

	/**
	 * Convenience method for inserting a row into the database.
	 * 
	 * @throws SQLException
	 * @param entity
	 * @return the row ID of the newly inserted row, or -1 if an error occurred
	 */
	public long insertOrThrow(T entity) {

		return insertOrThrow(entity, getWritableDatabase());
	}

	protected long insertOrThrow(T entity, SQLiteDatabase db) {

		Long rowId = db.insertOrThrow(tableName, null,
			copyEntityToContentValues(entity, entityGetMethodList));
		entity.set_id(rowId.intValue());
		return rowId;
	}

	/**
	 * Replaces an entity which has the same id to the given entity.
	 * 
	 * @param entity
	 *            the entity to be replaced.
	 * @return the number of rows affected.
	 */
	public int update(T entity) {

		// Rows are matched by _id; if no row has the entity's id, nothing changes and 0 is
		// returned.
		return getWritableDatabase().update(tableName,
			copyEntityToContentValues(entity, entityGetMethodList),
			DatabaseHelper.ID_COLUMN_NAME + "=?",
			new String[] { entity.get_id().toString() });
	}

	public int delete(String whereClause, String[] whereArgs) {

		return getWritableDatabase().delete(tableName, whereClause, whereArgs);
	}

	public int deleteById(Serializable id) {

		return getWritableDatabase().delete(tableName,
			DatabaseHelper.ID_COLUMN_NAME + "=?", new String[] { id.toString() });
	}

	public int deleteAll() {

		return delete(null, null);
	}

	/**
	 * Executes the given SQL command on the writable database.
	 * 
	 * @param sql
	 */
	public void execSQL(String sql) {

		getWritableDatabase().execSQL(sql);
	}

	/**
	 * Executes the given SQL command on the writable database with the given
	 * bind args.
	 * 
	 * @param sql
	 * @param bindArgs
	 */
	public void execSQL(String sql, Object[] bindArgs) {

		getWritableDatabase().execSQL(sql, bindArgs);
	}

	/**
	 * Runs the provided SQL and returns a list of the rows, the SQL don't need
	 * to return all database columns as long as the returned columns have a
	 * table columns that has fields set method.
	 * 
	 * @param sql
	 * @param selectionArgs
	 * @return
	 */
	public List<T> rawQuery(String sql, String[] selectionArgs) {

		return getEntityList(getReadableDatabase().rawQuery(sql, selectionArgs));
	}

	/**
	 * Runs the provided SQL and returns the cursor, which allow other operation
	 * that need cursor.
	 * 
	 * @param sql
	 * @param selectionArgs
	 * @return
	 */
	public Cursor rawQueryWithFactory(SQLiteDatabase.CursorFactory cursorFactory, String sql, String[] selectionArgs, String editTable) {

		// The cursor is returned open and moved to its first row, and the caller must close it. On
		// an empty result, moveToFirst() does not land on a row.
		return moveCursorToFirstPosition(getReadableDatabase()
				.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable));
	}

	/**
	 * Query the given table, returning an entity list. Use the default columns.
	 * 
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 * @return
	 */
	public List<T> query(String selection, String[] selectionArgs,
					String groupBy, String having, String orderBy) {

		return getEntityList(getReadableDatabase().query(tableName, null, selection,
				selectionArgs, groupBy, having, orderBy));
	}

	/**
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 * @param limit
	 * @return
	 * @see SQLiteDatabase#query(String,String[],String,String[],String,String,String,String)
	 */
	public List<T> query(String selection, String[] selectionArgs,
					String groupBy, String having, String orderBy, String limit) {

		return getEntityList(getReadableDatabase().query(tableName, null, selection,
				selectionArgs, groupBy, having, orderBy, limit));
	}

	/**
	 * Query the given table, returning an entity list of the hit rows.
	 * 
	 * @param distinct
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 * @param limit
	 * @return
	 * @see SQLiteDatabase#query(boolean,String,String[],String,String[],String,String,String,String)
	 */
	public List<T> query(boolean distinct, String selection,
					String[] selectionArgs, String groupBy, String having,
					String orderBy, String limit) {

		return getEntityList(getReadableDatabase().query(distinct, tableName, null, selection,
			selectionArgs, groupBy, having, orderBy, limit));
	}

	/**
	 * Query the given table, returning a Cursor over the result set.
	 * 
	 * @param cursorFactory
	 * @param distinct
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 * @param limit
	 * @return
	 * @see SQLiteDatabase#queryWithFactory(CursorFactory,boolean,String,String[],String,String[],String,String,String,String)
	 */
	public Cursor queryWithFactory(SQLiteDatabase.CursorFactory cursorFactory,
			boolean distinct, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {

		// As with rawQueryWithFactory(), the cursor stays open for the caller to close.
		return moveCursorToFirstPosition(getReadableDatabase().queryWithFactory(cursorFactory,
			distinct, tableName, columns, selection, selectionArgs, groupBy,
			having, orderBy, limit));
	}

	public List<T> queryByPage(String selection, String[] selectionArgs,
					String groupBy, String having, String orderBy, int pageNumber, int pageItemCount) {

		return getEntityList(getReadableDatabase().query(tableName, null, selection,
				selectionArgs, groupBy, having, orderBy, getLimit(pageNumber, pageItemCount)));
	}

	public List<T> queryByPage(boolean distinct, String selection, String[] selectionArgs,
					String groupBy, String having, String orderBy, int pageNumber, int pageItemCount) {

		return getEntityList(getReadableDatabase().query(distinct, tableName, null, selection,
				selectionArgs, groupBy, having, orderBy, getLimit(pageNumber, pageItemCount)));
	}

	public T queryById(Serializable id) {

		// The id is bound as a string; SQLite converts it to a number when comparing it with the
		// INTEGER _id column.
		return getOnlyEntity(query(DatabaseHelper.ID_COLUMN_NAME + "=?",
				new String[] { id.toString() }, null, null, null));
	}

	public List<T> queryAll() {

		return query(null, null, null, null, null);
	}

	protected T getOnlyEntity(List<T> entityList) {

		// Returns only the first row. The list is never empty here, because getEntityList() gives
		// null for no rows, but the element itself is null if instantiation failed.
		return (entityList != null) ? entityList.get(0) : null;
	}

	/**
	 * Pairs a reflected accessor with its column name and Java type.
	 */
	private class EntityMethod {

		public String fieldName;
		public Method method;
		public Class<?> fieldType;

		public EntityMethod(Method method, String fieldName,
				Class<?> fieldType) {

			this.fieldName = fieldName;
			this.method = method;
			this.fieldType = fieldType;
		}
	}

	/**
	 * Builds the "offset,count" LIMIT clause for a page.
	 * 
	 * @param pageNumber
	 *            page number, starting at 1
	 * @param pageItemCount
	 *            number of page contents
	 * @return
	 */
	private String getLimit(int pageNumber, int pageItemCount) {

		// Page numbers start at 1, and the result uses SQLite's "offset,count" LIMIT form. For
		// example, page 3 with 20 items gives "40,20", which skips 40 rows and returns the next
		// 20.
		return ((pageNumber - 1) * pageItemCount) + "," + pageItemCount;
	}
}

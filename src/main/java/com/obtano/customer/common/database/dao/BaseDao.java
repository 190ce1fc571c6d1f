/*
 * Opens the application's SQLite database with its name and version taken from string resources,
 * and on first creation builds the RentOrder and Address tables and seeds four airport addresses.
 * Subclasses share the DateService for timestamps.
 */
package com.obtano.customer.common.database.dao;

import ac.mm.android.database.dao.DatabaseHelper;
import ac.mm.android.database.entity.Entity;
import ac.mm.android.util.date.DateService;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obtano.customer.R;
import com.obtano.customer.report.database.entity.RentOrder;
import com.obtano.customer.trans.database.entity.Address;

public class BaseDao<T extends Entity> extends DatabaseHelper<T> {
    
    protected DateService dateService = new DateService();
    
    public BaseDao(Context context) {
        // The version resource must parse as an integer, or Integer.valueOf throws
        // NumberFormatException.
        super(context, context.getString(R.string.database_name), Integer.valueOf(context.getString(R.string.database_version)));
    }

    @Override
	public void onTransactionCreate(SQLiteDatabase db) {
    	// Parent setup runs first, and Address rows are inserted only after their table exists.
    	super.onTransactionCreate(db);
		
		createTable(db, RentOrder.class);
		createTable(db, Address.class);

		// The first three seeds use city index 0 and the last uses index 1, so city_name must hold
		// at least two entries.
		insertAddress(db, context.getResources().getStringArray(R.array.city_name)[0], "虹桥国际机场 1号航站楼", 31.194012, 121.348176);

        insertAddress(db, context.getResources().getStringArray(R.array.city_name)[0], "虹桥国际机场 2号航站楼", 31.19457, 121.32629);

        insertAddress(db, context.getResources().getStringArray(R.array.city_name)[0], "浦东国际机场", 31.15106, 121.80495);

        insertAddress(db, context.getResources().getStringArray(R.array.city_name)[1], "双流国际机场", 30.5797, 103.96066);
	}

	private void insertAddress(SQLiteDatabase db, String city, String title, double latitude, double longitude){
		Address address = new Address();
		address.setCity(city);
		address.setCreateTime(dateService.now().toLocaleString());
		address.setUpdateTime(dateService.now().toLocaleString());
		// Every seeded row starts with frequency 10 and both type fields set to 1.
		address.setFrequency(10);
        // Coordinates are stored as truncated integer millionths of a degree, e.g. a latitude of
        // 30.5 gives 30500000.
        address.setLatitudeE6((int)(latitude * 1e6));
        address.setLongitudeE6((int)(longitude * 1e6));
        address.setTitle(title);
		address.setUndeletableType(1);
		address.setCommonAddressType(1);
      
		// Uses the db passed to onTransactionCreate rather than opening another connection.
		insertWithEntity(address, db);
	}
    
}

/*
 * Serializable root of the mapped row types; it carries only the boxed row id, and subclasses add
 * their own columns as fields.
 */
package ac.mm.android.database.entity;

import java.io.Serializable;

/**
 * Base of the rows DatabaseHelper maps: set_id(int) makes the "_id INTEGER PRIMARY KEY AUTOINCREMENT"
 * column, and get_id() stays null until the row is inserted.
 */
public abstract class Entity implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer _id;

	public Integer get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

}

/*
 * Dumps a map to the debug log under a fixed tag: first the caller's class name, then one line per
 * entry with its value and runtime class. ArrayList values get a key===== header followed by one
 * line per element. A null or empty map logs a single note and stops.
 */
package com.obtano.customer.common.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class DebugUtil {
	
	private static final String tag = "DebugUtil";
	public static void print(Map<String,?> map, Class<?> cls){
		String className = cls.getName();
		Log.d(tag, className);

		if (map == null) {
			Log.d(tag, "map is null");
			return;
		}

		if (map.isEmpty()) {
			Log.d(tag, "map is empty");
			return;
		}

		String key = null;
		Object value = null;
		Set<String> keySet = map.keySet();
		for (Iterator<String> i = keySet.iterator(); i.hasNext();) {
			key = i.next();
			value = map.get(key);
			if(value instanceof ArrayList<?>){
				Log.d(tag, key + "=====");
				ArrayList<?> result = (ArrayList<?>)value;
				for(Object obj : result){
					Log.d(tag, obj + "[" + (obj == null ? null : obj.getClass()) + "]");
				}
			}else{
				Log.d(tag, key + "=" + value + "[" + (value == null ? null : value.getClass()) + "]");
			}
			
		}
	}
}

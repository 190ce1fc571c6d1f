/*
 * Walks a JSON array element by element and turns each one into a plain Java value, recursing into
 * nested containers.
 */
package ac.mm.android.util.coder.impl;

import ac.mm.android.util.coder.Decoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON数组解析器
 *  将JSON数组格式的String转换成一个ArrayList&lt;T&gt;：对象转成Map，数组转成List，null转成null；解析失败时返回null
 */
public class JsonListCoder<T> implements Decoder<String, Void, List<T>> {

	@SuppressWarnings("unchecked")
	@Override
	public List<T> decode(String jsonString, Void condition) {
		List<T> decodeList = null;
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			decodeList = new ArrayList<T>(jsonArray.length());
			Object value;
			for (int i = 0; i < jsonArray.length(); i++) {
				value = jsonArray.get(i);
				if (value instanceof JSONObject) {
					// A nested object is turned back into text and parsed again by the object
					// coder, with the same condition.
					decodeList.add((T) new JsonObjectCoder<Object>().decode(value.toString(), condition));
				} else if (value instanceof JSONArray) {
					decodeList.add((T) decode(value.toString(), condition));
				} else if (JSONObject.NULL.equals(value)) {
					// JSON null arrives as the JSONObject.NULL sentinel, not as Java null, so it
					// has to be matched explicitly.
					decodeList.add(null);
				} else {
					// Strings, numbers and booleans go in as org.json returns them, with no check
					// against T.
					decodeList.add((T) value);
				}
			}
		} catch (JSONException e) {
			// Any parse error, including text that is not an array, throws away the partial list.
			e.printStackTrace();
			decodeList = null;
		}
		return decodeList;
	}

}

/*
 * Converts between JSON object text and a Map, turning nested objects into nested Maps and arrays
 * into whatever JsonListCoder produces. Decoding is recursive, and encoding hands the whole Map to
 * JSONObject in one call.
 */
package ac.mm.android.util.coder.impl;

import ac.mm.android.util.coder.Decoder;
import ac.mm.android.util.coder.Encoder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON解析器
 *  可以将JSON格式的String转换成一个Map&lt;String,T&gt;
 *  可以将一个Map&lt;String,T&gt;转换成JSON格式的String
 */
public class JsonObjectCoder<T> implements Decoder<String, Void, Map<String,T>>, Encoder<Map<String,T>,Void,String> {

	/**
	 * @param jsonString JSON格式的字符串，嵌套的对象和数组也会被转换；解析失败时返回null
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String,T> decode(String jsonString, Void condition) {
		Map<String,T> decodeMap=null;
		try{
			JSONObject jsonObj = new JSONObject(jsonString);
			decodeMap=new HashMap<String,T>();
			
			Iterator<?> keyIter = jsonObj.keys();
            String key;
            Object value;

            while (keyIter.hasNext()) {
                key = (String) keyIter.next();
                // JSON null members are skipped, so {"a":1,"b":null} decodes to a map holding only
                // a=1.
                if(jsonObj.isNull(key))
                	continue;
                value = jsonObj.get(key);
                
                // A nested object is turned back into text and decoded again by this same method,
                // so {"c":{"d":"x"}} gives c mapped to a Map holding d=x.
                if(value instanceof JSONObject){
                	decodeMap.put(key, (T)decode(value.toString(), condition));
                }else if(value instanceof JSONArray){
                	decodeMap.put(key, (T)new JsonListCoder<T>().decode(value.toString(), condition));
                }else
                	decodeMap.put(key, (T)value);
            }
            
        }catch (JSONException e) {
			e.printStackTrace();
			// Any parse error drops the partly filled map, so callers get either a complete result
			// or null, never a partial one.
			decodeMap=null;
		}
		return decodeMap;
	}

	@Override
	public String encode(Map<String,T> data, Void condition) {	
		return new JSONObject(data).toString();
	}

}

package ac.mm.android.util.coder.impl;

import ac.mm.android.util.coder.Decoder;
import ac.mm.android.util.coder.Encoder;

import java.util.Map;

/**
 * 未完成
 */
public class XmlCoder<T> implements Decoder<String, Void, Map<String,T>>, Encoder<Map<String,T>,Void,String>{

	@Override
	public String encode(Map<String,T> data, Void conditions) {
		return null;
	}

	@Override
	public Map<String,T> decode(String data, Void conditions) {
		return null;
	}

}

/*
 * Converts a Map to XML text under a root element map and back again, using Android's pull parser
 * and serializer. Encoding walks the Map recursively, writing one element per entry. Decoding
 * reads one element at a time: an element that has child elements becomes a Map, and an element
 * with no child elements becomes its text. Leaf values therefore come back as String, so an
 * Integer 1 written out returns as "1".
 */
package ac.mm.android.util.coder.impl;

import ac.mm.android.util.coder.Decoder;
import ac.mm.android.util.coder.Encoder;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * XML解析器：Map的每个键成为根元素map下的一个元素，嵌套的Map成为子元素，null值不写出
 */
public class XmlCoder<T> implements Decoder<String, Void, Map<String,T>>, Encoder<Map<String,T>,Void,String>{

	private static final String ROOT = "map";

	@Override
	public String encode(Map<String,T> data, Void conditions) {
		StringWriter writer = new StringWriter();
		try {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			// The outermost element is always named by ROOT, and the keys of data become its child
			// elements.
			write(serializer, ROOT, data);
			serializer.endDocument();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return writer.toString();
	}

	private void write(XmlSerializer serializer, String name, Object value) throws IOException {
		serializer.startTag(null, name);
		if (value instanceof Map) {
			// Each entry's key becomes the element name through String.valueOf, so keys must form
			// valid XML names.
			for (Map.Entry<?,?> entry : ((Map<?,?>) value).entrySet()) {
				if (entry.getValue() != null)
					write(serializer, String.valueOf(entry.getKey()), entry.getValue());
			}
		} else {
			// Any value that is not a Map is written as the text of its toString, which is why
			// decoding can only give Strings back for these values.
			serializer.text(value.toString());
		}
		serializer.endTag(null, name);
	}

	/**
	 * @return 解析失败时返回null；叶子元素的值为String
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String,T> decode(String data, Void conditions) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(data));
			// Skips any whitespace before the root and leaves the parser on the root's start tag,
			// which read expects.
			parser.nextTag();
			Object root = read(parser);
			// A root that holds only text, such as <map>x</map>, decodes to an empty map rather
			// than a String.
			return root instanceof Map ? (Map<String,T>) root : new HashMap<String,T>();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Reads the element the parser is on: a Map when it has child elements, else its text. */
	private Object read(XmlPullParser parser) throws XmlPullParserException, IOException {
		Map<String,Object> map = null;
		StringBuilder text = new StringBuilder();
		// Loops until the end tag of the current element. Each nested read consumes a child up to
		// and including that child's end tag, so this loop only ever stops at the end tag
		// belonging to its own element.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (map == null)
					map = new HashMap<String,Object>();
				// If the same child name appears twice, the later element replaces the earlier one
				// in the map.
				map.put(parser.getName(), read(parser));
			} else {
				text.append(parser.getText());
			}
		}
		// When an element has child elements, the text collected between them, such as
		// indentation, is discarded. For example, <map><a>1</a><b><c>2</c></b></map> gives a
		// mapped to "1" and b mapped to a Map holding c="2".
		return map != null ? map : text.toString();
	}

}

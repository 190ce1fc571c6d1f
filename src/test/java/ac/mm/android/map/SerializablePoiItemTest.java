/*
 * A place found with an id and city and one built from just its name and the same coordinates must
 * be equal and hash alike, so a HashSet keeps only one.
 */
package ac.mm.android.map;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SerializablePoiItemTest {

	@Test
	public void equalPlacesFromDifferentSearchesAreOneSetElement() {
		Set<SerializablePoiItem> places = new HashSet<SerializablePoiItem>();
		places.add(new SerializablePoiItem("B00155", 121470000, 31230000, "人民广场", "上海"));
		places.add(new SerializablePoiItem("人民广场", 121470000, 31230000));
		assertEquals(1, places.size());
	}
}

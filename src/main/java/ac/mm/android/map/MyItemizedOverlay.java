/*
 * Declares a class in the map package that has no members of its own.
 */
package ac.mm.android.map;

public class MyItemizedOverlay {
	
}

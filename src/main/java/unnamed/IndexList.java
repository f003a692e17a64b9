/*
 * A fixed-size table of parallel arrays: row i is ids[i] with names[i].
 */
package unnamed;

public final class IndexList {
	public int[] ids;
	public String[] names;
	public int count;
	public IndexList(int n) { ids = new int[n]; names = new String[n]; count = n; }
}

/**
 * A key with a float value, ordered by value, the smallest first, so that a PriorityQueue of them
 * polls the smallest and keeps the largest (a top-K queue).
 */
public class ItemValue implements Comparable<ItemValue> {
	private String key;
	private float val;

	public ItemValue(String key, float val) {
		this.key = key;
		this.val = val;
	}

	public String getKey() {
		return key;
	}

	public float getVal() {
		return val;
	}

	public int compareTo(ItemValue o) {
		return Float.compare(val, o.val);
	}
}

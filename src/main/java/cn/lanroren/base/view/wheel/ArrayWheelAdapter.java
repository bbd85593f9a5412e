/*
 * Wheel adapter over an array that exposes only the first length entries and returns each item's
 * toString, or null for indexes outside that range.
 */
package cn.lanroren.base.view.wheel;

/**
 * 数组中的各项（显示其 toString）。
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

	private final T[] items;
	private final int length;

	public ArrayWheelAdapter(T[] items) {
		// Shows the whole array; the two-argument form can show a prefix.
		this(items, items.length);
	}

	/**
	 * @param length 显示前几项
	 */
	public ArrayWheelAdapter(T[] items, int length) {
		this.items = items;
		this.length = length;
	}

	@Override
	public int getItemsCount() {
		return length;
	}

	@Override
	public String getItem(int index) {
		if (index < 0 || index >= length) {
			return null;
		}
		// A null array element would throw here, since its toString is called.
		return items[index].toString();
	}
}

/*
 * Wheel adapter over a closed integer range; index i maps to minValue + i, so 1 to 12 gives 12
 * items with index 0 as "1".
 */
package cn.lanroren.base.view.wheel;

/**
 * 从 minValue 到 maxValue（含）的整数。
 */
public class NumericWheelAdapter implements WheelAdapter {

	private final int minValue;
	private final int maxValue;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		// Inclusive count, e.g. 1900 to 2000 gives 101 items.
		return maxValue - minValue + 1;
	}

	@Override
	public String getItem(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		return String.valueOf(minValue + index);
	}
}

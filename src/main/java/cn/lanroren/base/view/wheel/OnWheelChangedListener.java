package cn.lanroren.base.view.wheel;

/**
 * 滚轮当前项改变时回调。
 */
public interface OnWheelChangedListener {

	/**
	 * @param oldValue 原来的位置
	 * @param newValue 新的位置
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}

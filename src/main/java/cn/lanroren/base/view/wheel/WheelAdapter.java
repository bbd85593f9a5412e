package cn.lanroren.base.view.wheel;

/**
 * WheelView 的数据：条数与每一条的文字。
 */
public interface WheelAdapter {

	int getItemsCount();

	/** 第 index 条的文字；越界时为 null */
	String getItem(int index);
}

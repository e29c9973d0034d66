package com.minolio.icam.component.wheelview;

/**
 * 滚轮改变监听器
 */
public interface OnWheelChangedListener {
	/**
	 * 当前项目的改变
	 * @param wheel 滚轮视图
	 * @param oldValue 改变前的值
	 * @param newValue 现在的值
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}

package com.minolio.icam.component.wheelview;

/**
 * 滚轮滑动监听器
 */
public interface OnWheelScrollListener {
	/**
	 * 将滚轮滑动开始
	 * @param wheel 滚轮视图
	 */
	void onScrollingStarted(WheelView wheel);
	
	/**
	 * 滚轮滚动完成
	 * @param wheel 滚轮视图
	 */
	void onScrollingFinished(WheelView wheel);
}

package com.minolio.icam.component.wheelview;

/**
 * 滚轮适配器接口
 */
public interface WheelAdapter {
	/**
	 * 返回滚轮中包含的项目总数
	 * @return 项目的总数
	 */
	public int getItemsCount();
	
	/**
	 * 返回滚轮中的给定索引处的一个项目。
	 * @param index 所需项目的索引
	 * @return 索引处的项目
	 */
	public String getItem(int index);
	
	/**
	 * 返回所需项目的最大长度
	 * 长度表示为一些符号数
	 * @return 所需字符串的最大长度
	 */
	public int getMaximumLength();
}

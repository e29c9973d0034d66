/*
 * Delivers one snapshot bitmap through a single callback.
 */
package com.minolio.icam.manager.listener;

import android.graphics.Bitmap;

public interface AlarmNotityListener {

	/**
	 * 返回快照图片
	 * 
	 * @param bitmap
	 */
	void callBack_SnapShot(Bitmap bitmap);

}

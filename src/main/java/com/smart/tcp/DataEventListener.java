/*
 * Listener interface through which code receives DataEvent objects.
 */
package com.smart.tcp;

import java.util.EventListener;

public interface DataEventListener extends EventListener {
	/**
	 * 处理数据事件
	 * @see com.smart.tcp.DataEvent
	 */
	void onDataEvent(DataEvent e);
}

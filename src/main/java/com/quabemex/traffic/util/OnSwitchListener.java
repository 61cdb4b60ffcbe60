/*
 * Callback for a switch change that receives the new on state.
 */
package com.quabemex.traffic.util;

/**
 * 定义一个接口，监听开关状态的改变
 */
public interface OnSwitchListener {
	void onSwitched(boolean isSwitchOn);
}

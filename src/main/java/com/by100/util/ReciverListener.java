/*
 * Callback pair reporting either received message text or a failure message.
 */
package com.by100.util;

public interface ReciverListener {
	void onReceived(String msg);
	void onFail(String msg);
}

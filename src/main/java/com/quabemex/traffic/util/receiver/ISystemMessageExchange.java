/*
 * Lets a holder release its receivers, observers and background work.
 */
package com.quabemex.traffic.util.receiver;

public interface ISystemMessageExchange {

	public void removeBroadcastReceiver();
	
	public void removeContentObserver();
	
	public void removeThreadOrRunnable();
}

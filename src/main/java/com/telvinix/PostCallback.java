/*
 * Queues a Runnable onto the game thread or the main thread.
 */
package com.telvinix;

public interface PostCallback {
	void postToGameThread(Runnable runnable);
	void postToMainThread(Runnable runnable);
}

/*
 * Loops forever on its thread, logging ImageCache heap status every ten seconds and ignoring sleep
 * interruptions.
 */
package com.mivevex.android.network;

import app.image.ImageCache;

final class ImageCacheInspector implements Runnable {

	@Override
	public void run() {
		while (true) {
			ImageCache.inspect();
			
			try {
				Thread.sleep(10000);	// ten seconds
			} catch (Exception e) {
				// just keep going
			}
		}
	}
}

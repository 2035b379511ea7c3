/*
 * Callback through which a loader hands over a local file and an optional message.
 */
package com.ElteVia;

import java.io.File;

public interface RemoteFileListener {
	public void onFileLoaded(File file, String message);
}

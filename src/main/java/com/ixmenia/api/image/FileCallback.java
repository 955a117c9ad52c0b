/*
 * Receives the local file for a key requested from FileDownloader.
 */
package com.ixmenia.api.image;

import java.io.File;

public interface FileCallback {
	void onFileReady(File file);
}

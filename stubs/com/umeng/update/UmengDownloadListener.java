package com.umeng.update;

/**
 * Stand-in for the update service's download callback (the service is not rebuilt).
 */
public interface UmengDownloadListener {
	void OnDownloadStart();

	void OnDownloadUpdate(int progress);

	void OnDownloadEnd(int result, String file);
}

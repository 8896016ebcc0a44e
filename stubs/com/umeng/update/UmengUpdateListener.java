package com.umeng.update;

/**
 * Stand-in for the update service's result callback (the service is not rebuilt). Status 0 has
 * an update, 1 none, 2 has one but not on wifi, 3 timed out.
 */
public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}

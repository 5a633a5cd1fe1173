/*
 * Single-method listener that receives an integer activation status through onActive.
 */
package com.welrarex.middleware.callback;

public interface ActiveCallback {

	void onActive(int activeStatus);
}

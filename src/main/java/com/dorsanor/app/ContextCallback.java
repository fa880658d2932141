/*
 * Declares one context-destroyed callback with the same signature as ContextAwareActivity.
 */
package com.dorsanor.app;

public interface ContextCallback {
	public void onDestroyContext();
}

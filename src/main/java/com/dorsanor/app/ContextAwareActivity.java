/*
 * Callback that RetainedFragment invokes when its retained context is destroyed.
 */
package com.dorsanor.app;

public interface ContextAwareActivity {
	public void onDestroyContext();
}

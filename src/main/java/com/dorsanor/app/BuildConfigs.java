/*
 * Reports the debug flag from the app's generated BuildConfig class.
 */
package com.dorsanor.app;

public final class BuildConfigs {
	public static boolean debugMode() {
		return com.dorsanor.squareit.BuildConfig.DEBUG; 
	}
}

/*
 * Empty support-library Fragment subclass that adds no behaviour of its own.
 */
package com.dorsanor.app;

import android.support.v4.app.Fragment;

public class ContextFragment extends Fragment {
	
	
}

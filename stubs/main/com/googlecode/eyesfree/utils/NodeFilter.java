// Stand-in for the eyesfree utilities' NodeFilter, which no registry serves: only the member the
// plug-ins call.
package com.googlecode.eyesfree.utils;

import android.content.Context;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

/** Decides whether a node is the one searched for. */
public abstract class NodeFilter {
	public abstract boolean accept(Context context, AccessibilityNodeInfoCompat node);
}

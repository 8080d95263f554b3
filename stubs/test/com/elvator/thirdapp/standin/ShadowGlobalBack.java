// Robolectric shadow for the stand-ins: the global BACK action, final on AccessibilityService, takes
// the stand-in WeChat back to the screen before (Robolectric's own shadow only records it).
package com.elvator.thirdapp.standin;

import android.accessibilityservice.AccessibilityService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityService;

@Implements(AccessibilityService.class)
public class ShadowGlobalBack extends ShadowAccessibilityService {
	@RealObject
	private AccessibilityService service;

	@Implementation
	@Override
	protected boolean performGlobalAction(int action) {
		if (action == AccessibilityService.GLOBAL_ACTION_BACK) {
			((HostService) service).wechat.back();
		}
		return super.performGlobalAction(action);
	}
}

/*
 * Searches an activity's view tree depth first for a Button whose text equals a label, so tests
 * can press controls by what they show; a missing button fails the test with an AssertionError.
 */
package com.zalbenor.airhero;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/** Finds what a user sees on a screen: a button by its label. */
final class Screens {
	private Screens() {
	}

	static Button button(Activity activity, String label) {
		Button button = find(activity.getWindow().getDecorView(), label);
		if (button == null) {
			throw new AssertionError("no button " + label);
		}
		return button;
	}

	private static Button find(View view, String label) {
		if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			// Children are searched in order and the first match returns at once, so with
			// duplicate labels the earliest in the tree wins.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

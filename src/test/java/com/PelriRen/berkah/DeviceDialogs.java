/*
 * Routes an activity's showDialog, dismissDialog and removeDialog calls from this Robolectric
 * shadow back to the framework's own Activity methods.
 */
package com.PelriRen.berkah;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Runs an activity's managed dialogs through Android's own Activity code, as the device does:
 * each show prepares the dialog, and the dialogs are saved with the activity's state and restored
 * by the recreated activity.
 */
@Implements(Activity.class)
public class DeviceDialogs extends ShadowActivity {
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// The framework's boolean result is returned unchanged to the caller.
		return reflector(Dialogs.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void showDialog(int id) {
		reflector(Dialogs.class, realActivity).showDialog(id);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(Dialogs.class, realActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Dialogs.class, realActivity).removeDialog(id);
	}

	/**
	 * Methods marked Direct call the real Activity implementation instead of the shadowed one, so
	 * these calls do not loop back into this class.
	 */
	@ForType(Activity.class)
	interface Dialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void showDialog(int id);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}

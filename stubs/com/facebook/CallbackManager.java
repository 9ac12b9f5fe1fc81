package com.facebook;

import android.content.Intent;

/** Stand-in for the Facebook SDK (DESIGN.md): hands activity results to the Facebook callbacks. */
public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	final class Factory {

		private Factory() {
		}

		/** A manager without a Facebook activity to hear from: no result is Facebook's. */
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}

package com.peltevo.multiexplorador.popup;

import android.view.animation.Interpolator;

/**
 * Curve of the popup's item track: it rises past 1 and settles back, so the items overshoot a
 * little as they slide in.
 */
class PopupInterpolator implements Interpolator {
	final QuickActionPopup popup;

	PopupInterpolator(QuickActionPopup popup) {
		this.popup = popup;
	}

	public float getInterpolation(float t) {
		final float inner = (t * 1.55f) - 1.1f;
		return 1.2f - inner * inner;
	}
}

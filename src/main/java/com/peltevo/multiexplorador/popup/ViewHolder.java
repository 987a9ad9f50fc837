/*
 * Caches a context menu row's label so recycled rows skip lookups.
 */
package com.peltevo.multiexplorador.popup;

import android.widget.TextView;

class ViewHolder {
	TextView label;
}

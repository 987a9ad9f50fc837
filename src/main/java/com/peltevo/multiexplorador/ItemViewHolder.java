/*
 * Holds the CheckedTextView of a list row.
 */
package com.peltevo.multiexplorador;

import android.widget.CheckedTextView;

class ItemViewHolder
{

	CheckedTextView	checkedText;
}

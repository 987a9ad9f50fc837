/*
 * Restricts an editable text to a pattern: after each change the whole text must match, or it is
 * replaced by the last text that did.
 */
package com.peltevo.multiexplorador;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class RegexTextWatcher implements TextWatcher
{

	final ExploradorActivity	activity;
	private final Pattern		pattern;
	/**
	 * Starts empty, so an invalid first edit clears the field.
	 */
	private String				lastValidText;

	RegexTextWatcher(final ExploradorActivity activity,
			final Pattern pattern)
	{
		this.activity = activity;
		this.pattern = pattern;
		lastValidText = "";
	}

	@Override
	public void afterTextChanged(final Editable s)
	{
		final Matcher matcher = this.pattern.matcher(s);

		if (!matcher.matches())
		{
			// For example, with the pattern [0-9]*, typing 12a restores 12.
			s.replace(0, s.length(), lastValidText);
		}
		else
		{
			lastValidText = s.toString();
		}
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start,
			final int count, final int after)
	{
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start,
			final int before, final int count)
	{
	}
}

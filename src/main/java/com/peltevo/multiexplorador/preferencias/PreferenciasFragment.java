/*
 * Builds the preferences screen from the preferencias XML resource; the preferences activity shows
 * it on API 11 and later.
 */
package com.peltevo.multiexplorador.preferencias;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.peltevo.multiexplorador.R;

/**
 * PreferenceFragment needs API 11, so this suppression relies on the activity's version check.
 */
@SuppressLint("NewApi")
public class PreferenciasFragment extends PreferenceFragment
{
	/**
	 * Añadimos las preferencias desde el XML
	 */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferencias);
    }
}

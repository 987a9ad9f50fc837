package com.peltevo.multiexplorador.preferencias;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.peltevo.multiexplorador.R;

public class PreferenciasActivity extends PreferenceActivity
{ 
    @Override	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi") /* le decimos qué API mínima se pide para este método*/
    public void onCreate(Bundle savedInstanceState)
    {
		String TemaActual=getIntent().getStringExtra("TEMA");
		assert TemaActual != null;
	    // Any TEMA value other than these four keeps the activity's default theme; each Gris
	    // variant uses the same style as its base theme.
	    if	((TemaActual.equals("luzHolo")) || (TemaActual.equals("luzHoloGris")))
	    {
	      setTheme(R.style.luzHolo);
	    }
		else if ( (TemaActual.equals("oscuroHolo")) || (TemaActual.equals("oscuroHoloGris")) ) 
		{
		  setTheme(R.style.oscuroHolo);
		}
		// setTheme is called before super.onCreate so the style is in place before any view is
		// built.
		super.onCreate(savedInstanceState);
	    /* Selecciono API Nivel para estilo ActionBar*/
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){ // API 11
        	getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferenciasFragment()).commit();
        }else{	// Versiones Inferiores define interface de usuario tradicional
        	addPreferencesFromResource(R.xml.preferencias);
        }
    }
    
 
}

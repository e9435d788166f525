/*
 * Supplies, through Guice injection, the name of the default preferences file: the package name
 * captured at construction plus "_preferences", so "a.b" gives "a.b_preferences".
 */
package com.obmemex.pelsavex.voicemail;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Provider;

public class PreferencesNameProvider implements Provider<String> {
	private String packageName;
	
	@Inject 
	public PreferencesNameProvider(Application application) { 
		this.packageName = application.getPackageName();
	}

	@Override
	public String get() {
		return packageName + "_preferences";
	}
}

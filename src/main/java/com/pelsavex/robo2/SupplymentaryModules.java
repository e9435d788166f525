/*
 * A Guice module that binds the String marked with SharedPreferencesName, so any such injection
 * resolves to the application's package name followed by "_preferences".
 */
package com.pelsavex.robo2;

import android.app.Application;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provider;

import roboguice.inject.SharedPreferencesName;

/**
 * Module to support roboguice integration...
 */
public class SupplymentaryModules extends AbstractModule {

    static public class PreferencesNameProvider implements Provider<String> {

        @Inject
        public PreferencesNameProvider(Application application) {
            // The package name is read once, when Guice builds the provider with the injected
            // Application.
            this.packageName = application.getPackageName();
        }

        @Override
        public String get() {
            // For example, package "org.sample.app" yields "org.sample.app_preferences".
            return packageName + "_preferences";
        }

        private String packageName;
    }

    @Override
    protected void configure() {

        // Binding to the provider class lets Guice construct it itself and supply its Application
        // argument.
        bind(String.class).annotatedWith(SharedPreferencesName.class).toProvider(PreferencesNameProvider.class);
    }
}

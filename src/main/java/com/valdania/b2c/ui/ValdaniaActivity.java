/*
 * Applies the language saved in the default shared preferences to the app resources on every
 * create and resume. On create it also installs an app exception handler as the default for all
 * threads. It wraps the base context so that edge effects use the light green colour.
 */
package com.valdania.b2c.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import com.valdania.R;
import com.valdania.b2c.ui.widget.EdgeEffectOverride;
import com.valdania.b2c.utils.ValdaniaUncaughtExceptionHandler;

import java.util.Locale;

/**
 * Base activity for all of our activities. Handles localizations and default handler for uncaught exceptions.
 *
 */
public abstract class ValdaniaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localize();
        // Every create replaces the process-wide default handler, so the most recently created
        // activity is the one passed to it.
        Thread.setDefaultUncaughtExceptionHandler(new ValdaniaUncaughtExceptionHandler(this));
    }

    @Override
    protected void onResume() {
        // Localizing before super.onResume means a language changed while the activity was paused
        // is applied on return.
        localize();
        super.onResume();
    }

    /**
     * Localize client based on his preferences
     */
    public void localize() {
        Resources res = this.getBaseContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        
        // Change locale settings in the app.
        String locale = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_app_language), getString(R.string.language_en));
        Configuration conf = res.getConfiguration();
        // The saved value is lowercased, so "EN" becomes the locale "en".
        conf.locale = new Locale(locale.toLowerCase());
        res.updateConfiguration(conf, dm);
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(EdgeEffectOverride.createContextWrapper(newBase, newBase.getResources().getColor(R.color.light_green)));
    }
}

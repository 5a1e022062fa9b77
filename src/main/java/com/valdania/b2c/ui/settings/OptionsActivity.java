package com.valdania.b2c.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.valdania.R;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.ValdaniaActivity;
import com.valdania.b2c.ui.dialog.ThemedDialogFragment;
import com.valdania.b2c.ui.main.MainFragment;
import com.valdania.b2c.utils.Constants;
import com.valdania.to.operator.v01.VenueAllowedLanguageTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * Options screen: MainFragment (sign in/out, check-in state, help) on top, then the app-language
 * choice, and About. Opened from a venue (extras venueId, venueName, venuePhone) it also offers
 * that venue's menu-language choice and a call to the venue. The choosers replace the options in
 * R.id.options_chooser on the back stack; they call onBackPressed when a choice is made, which
 * brings the options back.
 */
public class OptionsActivity extends ValdaniaActivity {

    /**
     * App languages offered: upper-case codes, as ValdaniaApplication seeds the language prefs.
     */
    private static final String[] APP_LANGUAGES = new String[] {"EN", "DE", "SK"};

    /**
     * The app language this screen's texts were built in; a different one after a choice rebuilds
     * the screen.
     */
    private String mAppLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mAppLanguage = getAppLanguage();

        if (getSupportFragmentManager().findFragmentById(R.id.options_main_fragment) == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.options_main_fragment, new MainFragment()).commit();
        }

        // The options are hidden while a chooser is shown over them.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                boolean chooserShown = getSupportFragmentManager().getBackStackEntryCount() > 0;
                findViewById(R.id.options_list).setVisibility(chooserShown ? View.GONE : View.VISIBLE);
                if (!chooserShown && !mAppLanguage.contentEquals(getAppLanguage())) {
                    recreate();
                }
            }
        });
        findViewById(R.id.options_list).setVisibility(
                getSupportFragmentManager().getBackStackEntryCount() > 0 ? View.GONE : View.VISIBLE);

        findViewById(R.id.options_app_language).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] titles = new String[APP_LANGUAGES.length];
                for (int i = 0; i < APP_LANGUAGES.length; i++) {
                    titles[i] = getLanguageName(APP_LANGUAGES[i]);
                }
                Bundle args = new Bundle();
                args.putString(Constants.KEY, getString(R.string.pref_app_language));
                args.putStringArray(Constants.ENTRIES, APP_LANGUAGES);
                args.putStringArray(Constants.TITLES, titles);
                args.putString(Constants.SUMMARY, getString(R.string.options_app_language_summary));
                Fragment fragment = new ChoosePreferenceFragment();
                fragment.setArguments(args);
                showChooser(fragment);
            }
        });

        findViewById(R.id.options_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(OptionsActivity.this, AboutActivity.class));
                // AboutActivity.onBackPressed reverses this pair with the slide-right pair.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });

        // The venue part is shown only when opened from a venue.
        if (getIntent().hasExtra(Constants.VENUE_ID)) {
            final long venueId = getIntent().getLongExtra(Constants.VENUE_ID, 0);
            findViewById(R.id.options_venue).setVisibility(View.VISIBLE);
            final String venueName = getIntent().getStringExtra(Constants.VENUE_NAME);
            ((TextView) findViewById(R.id.options_venue_name)).setText(venueName);

            findViewById(R.id.options_menu_language).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putStringArray(Constants.CODES, getMenuLanguageCodes(venueId));
                    args.putString(Constants.SUMMARY, String.format(getString(R.string.options_menu_language_summary), venueName));
                    // MenuLanguageFragment reads the venue id under "venue_id".
                    args.putLong("venue_id", venueId);
                    Fragment fragment = new MenuLanguageFragment();
                    fragment.setArguments(args);
                    showChooser(fragment);
                }
            });

            final String phone = getIntent().getStringExtra(Constants.VENUE_PHONE);
            TextView callView = (TextView) findViewById(R.id.options_call_venue);
            if (phone != null && !phone.isEmpty()) {
                callView.setVisibility(View.VISIBLE);
                callView.setText(getString(R.string.call) + " " + phone);
                callView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_DIAL opens the dialer with the number filled in.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                        try {
                            startActivity(callIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            ThemedDialogFragment.createDialog(OptionsActivity.this, R.string.sorry, R.string.device_cant_call, null);
                        }
                    }
                });
            } else {
                callView.setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.options_venue).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTitle(R.string.options_title);
    }

    private void showChooser(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.options_chooser, fragment)
                .addToBackStack(null)
                .commit();
    }

    private String getAppLanguage() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.pref_app_language), getString(R.string.language_en));
    }

    /**
     * The venue's allowed languages, from the venue detail when loaded, else from the base venue.
     * Null when the venue is not cached; MenuLanguageFragment then shows no languages.
     */
    private String[] getMenuLanguageCodes(long venueId) {
        VenueWrapper wrapper = VenuesCache.getInstance().getCachedValues().get(venueId);
        if (wrapper == null || (wrapper.getVenueTO() == null && wrapper.getVenueBaseTO() == null)) {
            return null;
        }
        Collection<VenueAllowedLanguageTO> languages = wrapper.getVenueTO() != null
                ? wrapper.getVenueTO().getVenueAllowedLanguages()
                : wrapper.getVenueBaseTO().getVenueAllowedLanguages();
        ArrayList<String> codes = new ArrayList<String>();
        if (languages != null) {
            for (VenueAllowedLanguageTO language : languages) {
                codes.add(language.getCode());
            }
        }
        return codes.toArray(new String[codes.size()]);
    }

    /**
     * Names a language in that language with an upper-case first letter, as MenuLanguageFragment
     * does, e.g. "DE" gives "Deutsch".
     */
    private static String getLanguageName(String code) {
        Locale locale = new Locale(code.toLowerCase());
        String name = locale.getDisplayLanguage(locale);
        return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        boolean closing = getSupportFragmentManager().getBackStackEntryCount() == 0;
        super.onBackPressed();
        // MainActivity and VenueActivity open this screen with push_down_in.
        if (closing) {
            overridePendingTransition(0, R.anim.push_down_out);
        }
    }
}

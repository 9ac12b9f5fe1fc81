/*
 * Lists the translations the LMS connection offers, minus "en", plus a single "no translation"
 * row. The row matching the stored preference is checked, and a stored "en" counts as no
 * translation. Tapping a row stores the choice (null for no translation), logs it to analytics and
 * closes the screen. Each row shows the language name in its own locale and a flag drawable found
 * by a name built from the code.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import com.velbetec.speechtrainer.R;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velbetec.speechtrainer.TrainerApplication;

import lib.core.analytics.events.AnalyticsEvent;
import sdk.common.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Translation language selection screen, which also offers a "no translation" choice.
 */
public class SpLanguageSelectionUiActivity extends SpUiActivityBase {
    public static int requestCode = allocateRequestCode();

    @Override protected int getRequestCode() { return requestCode; }

    private LanguageAdapter languageAdapter;
    private ListView languageList;

    @Override protected String getScreenName() { return "Translation Selection"; }

    @Override protected int getLayoutId() { return R.layout.language_selection; }

    @Override protected String getLogTag() { return SpLanguageSelectionUiActivity.class.getName(); }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        languageList = (ListView)findViewById(R.id.lang_list);
        List<String> translationsAvailable = TrainerApplication.getLmsConnection().getAvailableTranslations();
        // "en" is dropped so English is never offered as a translation; the no-translation row
        // stands in for it.
        if (translationsAvailable.contains("en"))
            translationsAvailable.remove("en");
        // The adapter gets its own ArrayList copy, so the extra row goes into that copy.
        List<String> langs = new ArrayList<String>(translationsAvailable);
        // Added only if absent, so the row never appears twice.
        if (!langs.contains(getString(R.string.no_translation)))
            langs.add(getString(R.string.no_translation));

        languageAdapter = new LanguageAdapter(this, R.layout.language_selection_item,
                R.id.lang_name, langs);
        languageList.setAdapter(languageAdapter);
        // The adapter also handles row taps.
        languageList.setOnItemClickListener(languageAdapter);

        String prevLang = TrainerApplication.getAppState().getTranslationLanguage();
        if (prevLang != null) {
            final int pos;
            // A stored "en" checks the no-translation row. A stored null, which is what choosing
            // no translation saves, leaves every row unchecked.
            if (prevLang.equals("en")) {
                pos = langs.indexOf(getString(R.string.no_translation));
                // indexOf gives -1 when the stored language is no longer offered; then nothing is
                // checked.
                if (pos >= 0)
                    languageList.setItemChecked(pos, true);
            } else {
                pos = langs.indexOf(prevLang);
                if (pos >= 0)
                    languageList.setItemChecked(pos, true);
            }
        }

        // The button with id cancel closes the screen without storing a choice.
        Button btnOk = (Button)findViewById(R.id.cancel);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /** Chosen right after signing in, the language leads on to the gender and age form. */
    @Override
    public void finish() {
        if (getIntent().getBooleanExtra("is_after_login", false)) {
            startActivity(TrainerApplication.getIntentsProvider().createGenderAgeIntent());
        }
        super.finish();
    }

    private class LanguageAdapter extends ArrayAdapter<String> implements AdapterView.OnItemClickListener {
        public LanguageAdapter(Context context, int resId, int featureId, List<String> objects) {
            super(context, resId, featureId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView fills lang_name with the raw entry; for the no-translation row that
            // text and the English flag are kept.
            View view = super.getView(position, convertView, parent);
            ImageView img = (ImageView)view.findViewById(R.id.lang_flag);

            TextView name = (TextView)view.findViewById(R.id.lang_name);
            final String language = getItem(position);

            // The tag carries the raw entry that onItemClick later stores.
            view.setTag(language);

            // default lang is used - english
            int resId = R.drawable.translation_dialog_flags_en;

            if (!language.equals(getApplicationContext().getString(R.string.no_translation)))
            {
                String languageToLoad = language;
                String country = "";
                // "zh-Hans" becomes locale zh_CN for the display name, while the flag name below
                // still uses the original code.
                if (language.equalsIgnoreCase("zh-Hans")) {
                    languageToLoad = "zh";
                    country = "CN";
                }

                Locale loc = new Locale(languageToLoad, country);
                // The name is shown in its own language; for example "de" is shown as "Deutsch".
                name.setText(loc.getDisplayName(loc));

                // "pt-BR" becomes "translation_dialog_flags_pt_br". getIdentifier returns 0 when
                // no such drawable exists, and setImageResource(0) then shows no flag.
                String res = "translation_dialog_flags_" + language.toLowerCase(Locale.US).replace('-', '_');
                resId = getResources().getIdentifier(res, "drawable", getPackageName());
            }
            img.setImageResource(resId);

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clearing first keeps exactly one row checked.
            languageList.clearChoices();
            languageList.setItemChecked(position, true);
            String lang = (String)view.getTag();
            Logger.logFormatted(SpLanguageSelectionUiActivity.this.getLogTag(), "Selected language: %s", lang);
            // No translation is saved as null and tracked as "No Translation"; any other row is
            // saved and tracked as its code.
            if (lang.equals(getString(R.string.no_translation))) {
                TrainerApplication.getAppState().setTranslationLanguage(null);
                TrainerApplication.getTrackingClient().trackMiscEvent(AnalyticsEvent.MiscSelectedLanguage, "No Translation", null);
            } else {
                TrainerApplication.getTrackingClient().trackMiscEvent(AnalyticsEvent.MiscSelectedLanguage, lang, null);
                TrainerApplication.getAppState().setTranslationLanguage(lang);
            }
            // The screen closes right after any tap.
            finish();
        }
    }
}

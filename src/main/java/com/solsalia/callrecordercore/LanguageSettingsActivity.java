package com.solsalia.callrecordercore;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorder.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The app's language below API 33 (GeneralSettingsFragment opens the system's per-app setting
 * from API 33). The first row is the system default. A choice is stored as "language_selected",
 * the code AppInitializer applies at start, and applied at once.
 */
public class LanguageSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Language codes by display name; "" is the system default.
        TreeMap<String, String> languages = new TreeMap<>();
        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale.getLanguage().length() > 0) {
                languages.put(locale.getDisplayLanguage(), locale.getLanguage());
            }
        }
        final List<String> names = new ArrayList<>();
        final List<String> codes = new ArrayList<>();
        names.add(getString(R.string.system_default));
        codes.add("");
        names.addAll(languages.keySet());
        codes.addAll(languages.values());

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            ServiceUtil.putStringPref(this, "language_selected", codes.get(position));
            ServiceUtil.applyLocale(this, codes.get(position));
            finish();
        });
        setContentView(list);
    }
}

/*
 * Drives the post-login details form. It stores each gender, age group and language choice in the
 * app's profile store and tells the view which section to reveal or scroll to next. The view
 * forwards button taps, and the language spinner calls onItemSelected directly. The first spinner
 * event only records the shown position; that option is saved when the language section is
 * revealed, and later events save their option at once.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.user_details_input_after_login;

import android.view.View;
import android.widget.AdapterView;

import com.velbetec.speechtrainer.AgeGroup;
import com.velbetec.speechtrainer.Gender;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.UserProfileStore;

import java.util.Arrays;
import java.util.List;

public class UserDetailsPresenter implements AdapterView.OnItemSelectedListener {
    protected final UserDetailsView view;
    private UserProfileStore profileStore;
    /**
     * Counts onItemSelected calls, so only the first one is treated as the initial selection.
     */
    private int selectionCount = 0;
    /**
     * Position the spinner first reported, used to save the shown option when the picker appears;
     * 0 until then.
     */
    private int shownPosition = 0;
    /**
     * The spinner rows come from this list, so its order fixes each position.
     */
    final static List<LanguageOption> languages = Arrays.asList(
            new LanguageOption("Arabic", "ar"),
            new LanguageOption("Bengali", "bn"),
            new LanguageOption("English", "en"),
            new LanguageOption("French", "fr"),
            new LanguageOption("German", "de"),
            new LanguageOption("Hindi", "hi"),
            new LanguageOption("Italian", "it"),
            new LanguageOption("Japanese", "ja"),
            new LanguageOption("Javanese", "jv"),
            new LanguageOption("Korean", "ko"),
            new LanguageOption("Malay", "ms"),
            new LanguageOption("Mandarin", "cmn"),
            new LanguageOption("Marathi", "mr"),
            new LanguageOption("Portuguese", "pt"),
            new LanguageOption("Punjabi", "pa"),
            new LanguageOption("Russian", "ru"),
            new LanguageOption("Spanish", "es"),
            new LanguageOption("Tamil", "ta"),
            new LanguageOption("Thai", "th"),
            new LanguageOption("Turkish", "tr"),
            new LanguageOption("Urdu", "ur"),
            new LanguageOption("Vietnamese", "vi"),
            new LanguageOption("Other language", "*")
    );

    protected UserDetailsPresenter(UserDetailsView view) {
        this.view = view;
        profileStore = TrainerApplication.getAppState();
    }

    /**
     * Saving any language also makes the save button visible.
     */
    private void saveLanguage(LanguageOption languageOption) {
        String language = languageOption.getLanguageCode();
        profileStore.setLanguage(language);
        view.showSaveButton(true);
    }


    private boolean hasSavedLanguage() {
        return profileStore.getLanguage() != null;
    }

    /**
     * Increments on every call, so counts 1, 2, 3 give true, false, false.
     */
    private boolean isInitialSelection() {
        selectionCount++;
        return selectionCount <= 1;
    }

    private void restoreLanguage() {
    /* Stores the saved language code again */
        String storedLanguageCode = profileStore.getLanguage();
        profileStore.setLanguage(storedLanguageCode);
    }

    void onSaveClicked() {
        view.navigateToMain();
    }

    void onAgeGroupSelected(AgeGroup ageGroup) {
        profileStore.setAgeGroup(ageGroup);
        view.selectAgeGroup(ageGroup);
        showLanguageOrContinue();
    }

    void onGenderSelected(Gender gender) {
        profileStore.setGender(gender);
        view.selectGender(gender);
        view.showGenderImages(gender);
        view.showAgeGroupSection(true);
        view.scrollToAgeGroup();
    }

    /**
     * With no stored language, reveals the picker and saves the option it already shows, e.g. "ar"
     * if the first event reported position 0, so the form can be saved without touching the
     * spinner. With one stored, writes it back and shows the save button.
     */
    protected void showLanguageOrContinue() {
        if (!hasSavedLanguage()) {
            view.showLanguageSection(true);
            view.scrollToLanguage();
            saveLanguage(languages.get(shownPosition));
        } else {
            restoreLanguage();
            view.showSaveButton(true);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    /* The first selection event is not saved; its item is saved when the picker is shown */
        if (isInitialSelection()) {
            shownPosition = position;
            return;
        }

        LanguageOption language = languages.get(position);
        saveLanguage(language);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // With no selection the form cannot be saved, so the save button is hidden.
        view.showSaveButton(false);
    }
}

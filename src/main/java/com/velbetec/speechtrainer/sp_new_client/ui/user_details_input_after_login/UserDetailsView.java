/*
 * Screen operations the presenter calls to reflect form state: marking gender and age choices,
 * swapping age icons, toggling sections and the save button, scrolling, and leaving for the main
 * screen.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.user_details_input_after_login;

import com.velbetec.speechtrainer.AgeGroup;
import com.velbetec.speechtrainer.Gender;

public interface UserDetailsView {
  void selectAgeGroup(AgeGroup ageGroup);
  void showGenderImages(Gender gender);
  void selectGender(Gender gender);
  void showSaveButton(boolean show);
  void showLanguageSection(boolean show);
  void showAgeGroupSection(boolean show);
  void scrollToAgeGroup();
  void navigateToMain();
  void scrollToLanguage();
}

/*
 * Pairs a language's display name, which toString returns for the spinner rows, with the code the
 * presenter stores in the profile.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.user_details_input_after_login;

class LanguageOption {
  private String displayName;
  private String languageCode;

  public LanguageOption(String displayName, String languageCode) {
    this.displayName = displayName;
    this.languageCode = languageCode;
  }

  public String getLanguageCode() {
    return languageCode;
  }

    @Override
    public String toString() {
        return displayName;
    }
}

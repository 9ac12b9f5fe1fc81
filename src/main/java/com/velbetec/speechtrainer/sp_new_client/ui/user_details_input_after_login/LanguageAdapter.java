package com.velbetec.speechtrainer.sp_new_client.ui.user_details_input_after_login;

import com.velbetec.speechtrainer.R;
import android.app.Activity;
import android.widget.ArrayAdapter;


import java.util.List;

/**
 * ArrayAdapter writes each option's toString into the R.id.language TextView of the item layout.
 */
class LanguageAdapter extends ArrayAdapter<LanguageOption> {
  public LanguageAdapter(Activity context, List<LanguageOption> languages) {
    super(context, R.layout.language_list_item_gender_age_form_screen, R.id.language, languages);
    context.getLayoutInflater();
  }
}

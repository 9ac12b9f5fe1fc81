package com.velbetec.speechtrainer.sp_new_client.ui.user_details_input_after_login;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.velbetec.speechtrainer.IdRes;
import com.velbetec.speechtrainer.LayoutRes;

import java.util.List;

/**
 * ArrayAdapter writes each option's toString into the IdRes.language TextView of the item layout.
 */
class LanguageAdapter extends ArrayAdapter<LanguageOption> {
  public LanguageAdapter(Activity context, List<LanguageOption> languages) {
    super(context, LayoutRes.language_list_item_gender_age_form_screen, IdRes.language, languages);
    context.getLayoutInflater();
  }
}

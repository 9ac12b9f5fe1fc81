package com.velbetec.speechtrainer.sp_new_client.ui;

import android.util.Patterns;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;

/**
 * Finds a language's flag among the drawables by its name, such as "translation_dialog_flags_es".
 */
public class FlagResolver {

    /** The flag's drawable, or the English flag when there is none of that name. */
    public static int resolveFlag(String drawableName) {
        int id = TrainerApplication.getInstance().getResources().getIdentifier(drawableName, "drawable",
                TrainerApplication.getInstance().getPackageName());
        return id != 0 ? id : R.drawable.translation_dialog_flags_en;
    }

    /** Whether the user name is an e-mail address (a signed-in user) rather than a guest's name. */
    public static boolean isEmailAddress(String name) {
        return name != null && Patterns.EMAIL_ADDRESS.matcher(name).matches();
    }
}

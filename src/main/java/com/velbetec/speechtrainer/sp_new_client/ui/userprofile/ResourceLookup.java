package com.velbetec.speechtrainer.sp_new_client.ui.userprofile;

import com.velbetec.speechtrainer.R;

/**
 * Finds a drawable of the app by its resource name.
 */
class ResourceLookup {

    /** The id of the drawable with the name, or 0 when the app has none. */
    static int getDrawableId(String name) {
        try {
            return R.drawable.class.getField(name).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return 0;
        }
    }
}

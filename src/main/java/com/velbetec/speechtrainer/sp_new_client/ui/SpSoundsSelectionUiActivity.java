/*
 * Shows the "Pronounciation" sound categories as a list, on top of the shared screen setup from
 * the base class. onCreate lets the base class set the layout first, then fills the list with the
 * categories the unit manager returns.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import com.velbetec.speechtrainer.R;
import android.os.Bundle;
import android.widget.ListView;

import com.velbetec.speechtrainer.sp_new_client.ui.adapters.CategoryListAdapter;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.util.List;

public class SpSoundsSelectionUiActivity extends SpUiActivityBase {
    /**
     * Takes the next shared request code once, when the class is initialised. getRequestCode
     * returns it, so onActivityResult ignores this code as a result, as it does OK and cancel.
     */
    public static final int requestCodeBase = SpUiActivityBase
            .allocateRequestCode();
    private ListView categoryList;

    @Override
    protected String getLogTag() {
        return "SpModelSpeakerVideoUiActivity";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.sounds_selection_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	List<Category> categories = UnitManager.getInstance().getCategories("Pronounciation");
        // Found only after super.onCreate, because the base class sets the layout from getLayoutId
        // there.
        categoryList = (ListView) findViewById(R.id.sounds_category_list);
        categoryList.setAdapter(new CategoryListAdapter(this, categories, false));
    }

    @Override
    protected int getRequestCode() {
        return requestCodeBase;
    }
}

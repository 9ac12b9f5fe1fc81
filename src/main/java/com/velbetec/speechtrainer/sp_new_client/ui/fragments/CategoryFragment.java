/*
 * Shows one category over the banner shop and lets the user buy it. The category and the screen to
 * refresh come either straight from the constructor or, once the system has re-created the
 * fragment, from the stored category id and the host activity. CategoryStyler turns the category
 * into a CatalogItem, whose availability decides between a working buy button and a disabled
 * purchased label.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.login.listener.Refreshable;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.CategoryStyler;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.PurchaseHandler;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.builders.Category;

import sdk.core.catalog.model.CatalogItem;

/**
 * A banner's category shown over the banner shop: its name, description and levels, with a buy
 * button at the price of its plan. Close asks the shop to refresh, which takes the fragment away.
 */
public class CategoryFragment extends Fragment {

    private Category category;
    private Refreshable refreshable;

    /** As the system re-creates the fragment: the category from its arguments, the screen refreshes. */
    public CategoryFragment() {
    }

    public CategoryFragment(Category category, Refreshable refreshable) {
        this.category = category;
        this.refreshable = refreshable;
        Bundle arguments = new Bundle();
        // The id kept in the arguments is what lets the fragment find its category again after
        // re-creation, when the fields set here are gone.
        arguments.putLong("category_id", category.getId());
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (category == null) {
            category = UnitManager.getInstance().getCategory(getArguments().getLong("category_id"));
            // After re-creation the host activity must implement Refreshable, or this cast throws.
            refreshable = (Refreshable) getActivity();
        }
        View view = inflater.inflate(R.layout.category_fragment_layout, container, false);
        final CatalogItem item = new CategoryStyler().style(category, getActivity());
        ((TextView) view.findViewById(R.id.category_name)).setText(item.title);
        ((TextView) view.findViewById(R.id.category_description)).setText(item.description);
        ((TextView) view.findViewById(R.id.category_additional_info)).setText(
                getString(R.string.num_levels_format, UnitManager.getInstance().getUnits(category).size()));
        TextView buy = (TextView) view.findViewById(R.id.buy_button);
        if (item.isAvailable()) {
            // Price and currency are joined with a space here, unlike the shop rows, which put the
            // currency on its own line.
            buy.setText(item.price.toPlainString() + " " + item.currency);
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PurchaseHandler.buy(getActivity(), item, new PurchaseHandler(getActivity(), item));
                }
            });
        } else {
            // Disabling the button as well as relabelling it keeps an owned category from being
            // bought again.
            buy.setText(R.string.purchased);
            buy.setEnabled(false);
        }
        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshable.refresh();
            }
        });
        return view;
    }
}

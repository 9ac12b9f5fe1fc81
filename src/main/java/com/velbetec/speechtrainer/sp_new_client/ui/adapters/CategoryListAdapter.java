/*
 * Renders categories as list rows and makes each row start the Main flow's catalogue stage for its
 * category. Each getView call sets the row's name, description and its visibility, picture and
 * click listener again, so a recycled row carries nothing over from an earlier category. The list
 * is held as given, so the caller must notify the adapter after changing it.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.unit.builders.Category;

import android.text.TextUtils;

import app.flow.FlowEngine;

import java.util.List;

/**
 * The categories as a list, a row each with its picture and name (and its description when asked
 * for); a tap opens the category's catalogue.
 */
public class CategoryListAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<Category> categories;
    private final boolean showDescription;

    public CategoryListAdapter(Activity activity, List<Category> categories, boolean showDescription) {
        this.activity = activity;
        this.categories = categories;
        this.showDescription = showDescription;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return categories.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.category_list_item, parent, false);
        final Category category = categories.get(position);
        ((TextView) row.findViewById(R.id.category_name)).setText(category.getName());
        TextView description = (TextView) row.findViewById(R.id.category_description);
        description.setText(category.getDescription());
        // The description text is set even when hidden; GONE also frees its space in the row.
        description.setVisibility(showDescription ? View.VISIBLE : View.GONE);
        ImageView image = (ImageView) row.findViewById(R.id.category_image);
        // Setting the default picture first means a category without an image URL shows it, not
        // whatever the recycled row showed before.
        image.setImageResource(R.drawable.dialog_script_guest_ic);
        if (!TextUtils.isEmpty(category.getImageUrl())) {
            RequestCreator request = Picasso.get().load(category.getImageUrl());
            // Picasso shows the placeholder while the image downloads, and into() ties the request
            // to this ImageView, replacing any earlier request for the same view.
            request.placeholder(R.drawable.dialog_script_guest_ic);
            request.into(image);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the dashboard's tiles, this launch stores only the category id and no
                // unit type.
                FlowEngine.getInstance().newLauncher("catalog", "Main")
                        .storeLong(SpUiActivityBase.CATEGORY_ID_KEY, category.getId())
                        .start(activity);
            }
        });
        return row;
    }
}

/*
 * Binds each banner to a recycled row of the shop's banner list. It reads only the banner's closed
 * state and looks up its plan in the map by the banner's plan id. The list and the map are held as
 * given, so the caller owns them and must call notifyDataSetChanged after changing either.
 * Pictures load asynchronously through Picasso into the row's background image.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.sp_base.entities.Banner;
import com.velbetec.speechtrainer.sp_base.entities.Plan;
import com.velbetec.speechtrainer.sp_base.entities.State;
import com.velbetec.speechtrainer.sp_base.entities.states.BannerState;

import java.util.List;
import java.util.Map;

/**
 * The shop's banners as they show closed: picture and title, with the price of the banner's plan.
 */
public class BannerListAdapter extends BaseAdapter {

    private final List<Banner> banners;
    private final Map<Long, Plan> plansById;
    private final Activity activity;

    public BannerListAdapter(List<Banner> banners, Map<Long, Plan> plansById, Activity activity) {
        this.banners = banners;
        this.plansById = plansById;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public Banner getItem(int position) {
        return banners.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the related category's, so two banners of the same category report the same
        // id.
        return banners.get(position).getRelatedCategoryId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.shop_banner_item_layout, parent, false);
        }
        Banner banner = getItem(position);
        // A banner without a closed state gets an empty title and no picture instead of failing.
        State closed = banner.getState(BannerState.CLOSED_STATE);
        TextView title = (TextView) convertView.findViewById(R.id.banner_category_name);
        ImageView background = (ImageView) convertView.findViewById(R.id.banner_background_image);
        title.setText(closed != null ? closed.getTitle() : null);
        if (closed != null && !TextUtils.isEmpty(closed.getBackgroundImageUrl())) {
            Picasso.get().load(closed.getBackgroundImageUrl()).into(background);
        } else {
            // The row may be recycled from a banner whose picture is still loading; cancelling
            // stops that late picture from landing on this row after it is cleared.
            Picasso.get().cancelRequest(background);
            background.setImageDrawable(null);
        }
        Plan plan = plansById.get(banner.getPlanId());
        TextView price = (TextView) convertView.findViewById(R.id.plan_price);
        // INVISIBLE rather than GONE keeps the price's room in the layout, so rows stay the same
        // shape whether or not a plan was found.
        price.setVisibility(plan != null ? View.VISIBLE : View.INVISIBLE);
        price.setText(plan != null ? plan.getPrice().toPlainString() + "\n" + plan.getCurrency() : null);
        return convertView;
    }
}

/*
 * Feeds a ViewPager2 with what's-new pages, one inflated item_whats_new view per page. Each page
 * sets a heading, bullet text, an optional screenshot and a background resource on a cached
 * ViewHolder. The constructor also hooks the pager's page-change callback, so the shared button
 * reads done on the last page and skip on any other. The button's label therefore depends on this
 * adapter's list size.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.model.WhatsNewPage;

import java.util.List;

public class WhatsNewViewPagerAdapter extends RecyclerView.Adapter<WhatsNewViewPagerAdapter.ViewHolder> {

    private final List<WhatsNewPage> mData;
    private final LayoutInflater mInflater;
    private Button btnSkipDone;

    // view pager 2 ref
    private ViewPager2 viewPager2;

    public WhatsNewViewPagerAdapter(Context context, List<WhatsNewPage> data, ViewPager2 viewPager2, Button btnSkipDone) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.viewPager2 = viewPager2;
        this.btnSkipDone = btnSkipDone;

        // With three pages, selecting position 2 equals size minus one and shows done, while
        // positions 0 and 1 show skip. An empty list gives size minus one of -1, which no position
        // matches.
        this.viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                if (position == mData.size() - 1) {
                    btnSkipDone.setText(R.string.done_uc);
                } else {
                    btnSkipDone.setText(R.string.skip);
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_whats_new, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        WhatsNewPage page = mData.get(position);

        holder.txtPageHeading.setText(page.getPageHeading());
        holder.txtBulletItems.setText(page.getBulletPointItems());

        // Visibility is set in both branches because holders are reused; without GONE, a page with
        // no screenshot could show the previous page's image.
        if (page.getScreenShotResourceId() != null) {
            holder.imgWhatsNewImage.setVisibility(View.VISIBLE);
            holder.imgWhatsNewImage.setImageResource(page.getScreenShotResourceId());
        } else{
            holder.imgWhatsNewImage.setVisibility(View.GONE);
        }

        // The id is applied as a background resource, so it must name a drawable or color
        // resource.
        holder.contentLayout.setBackgroundResource(page.getPageBackgroundColorId());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtPageHeading;
        TextView txtBulletItems;
        AppCompatImageView imgWhatsNewImage;
        ConstraintLayout contentLayout;

        /**
         * Views are looked up once per holder, so binding only sets content.
         */
        ViewHolder(View itemView) {
            super(itemView);
            txtPageHeading = itemView.findViewById(R.id.txtWhatsNewPageHeading);
            txtBulletItems = itemView.findViewById(R.id.txtWhatsNewContent);
            imgWhatsNewImage = itemView.findViewById(R.id.imgWhatsNewImage);
            contentLayout = itemView.findViewById(R.id.layout_whats_new_content);
        }
    }
}

/*
 * Fills each ViewPager page from the three lists: instantiateItem inflates and fills slider_item,
 * adds it to the container and returns that view as the page key, and destroyItem removes it
 * again.
 */
package com.example.prototype.UI.Misc.Slider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.example.prototype.R;

import java.util.List;

/**
 * Pager adapter with one page per title; the three lists are read by the same index, so they must
 * have the same length and order.
 */
public class SliderAdapter extends PagerAdapter
{
    // ***** CONSTRUCTOR *****
    public SliderAdapter(Context context, List<String> titles, List<Integer> pictures, List<String> descriptions)
    {
        m_context = context;
        m_titles = titles;
        m_pictures = pictures;
        m_descriptions = descriptions;
    }

    // ***** METHODS *****
    @Override
    public int getCount()
    {
        // The count follows titles alone, so a position past the end of pictures or descriptions
        // fails in instantiateItem.
        return m_titles.size();
    }

    /**
     * Pages are keyed by their root view, which instantiateItem returns.
     */
    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // attachToRoot is false so the returned view is the page itself, which is added once
        // below.
        View page = LayoutInflater.from(m_context).inflate(R.layout.slider_item, container, false);

        TextView title_TV = page.findViewById(R.id.slider_item_title_TV);
        ImageView picture_IV = page.findViewById(R.id.slider_item_IV);
        TextView description_TV = page.findViewById(R.id.slider_item_description_TV);

        title_TV.setText(m_titles.get(position));
        // Each entry is a drawable resource id, unboxed here, so a null entry throws.
        picture_IV.setImageResource(m_pictures.get(position));
        description_TV.setText(m_descriptions.get(position));

        // The pager leaves adding the page to this method.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // object is the view that instantiateItem returned for this position.
        container.removeView((View) object);
    }

    // ***** FIELDS *****
    private final Context m_context;
    private final List<String> m_titles;
    private final List<Integer> m_pictures;
    private final List<String> m_descriptions;
}

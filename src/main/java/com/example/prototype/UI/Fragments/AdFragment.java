/*
 * Shows a two-slide promotional pager with left and right arrows that wrap around, plus an OK
 * button whose label and link depend on the visible slide. onCreateView sets up the header and
 * inflates the layout. onViewCreated fills the pager from three parallel lists, wires the buttons
 * and only then registers the page listener. The listener writes m_active_slide and the OK click
 * reads it, so both share that index. The cancel link, shown only on the trial slide, tells the
 * presenter the app is configured.
 */
package com.example.prototype.UI.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.example.prototype.R;
import com.example.prototype.UI.Misc.Slider.SliderAdapter;
import com.example.prototype.UI.View_UI;
import com.example.prototype.Utilities;

import java.util.ArrayList;
import java.util.List;

public class AdFragment extends Fragment {

    private ViewPager view_pager;
    /**
     * Parallel lists: index i of the title, picture and description lists together describe slide
     * i, so all three must keep the same length and order.
     */
    private List<String> m_title;
    private List<String> m_description;
    private List<Integer> m_picture;

    /**
     * Starts at 0 to match the pager's first item, since onPageSelected only updates it after a
     * page change.
     */
    private int m_active_slide = 0;

    private TextView m_cancel_TV;
    private Button m_ok_button;

    /**
     * These values are pager positions, so they must follow the order in which setSliderContent
     * adds slides.
     */
    private static final int SLIDE_CONGRATULATIONS = 0;
    private static final int SLIDE_TRIAL_PERIOD = 1;

    final ViewPager.OnPageChangeListener m_on_page_change_listener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Stored so the OK click handler knows which link to open without querying the pager.
            m_active_slide = position;

            switch (position)
            {
                case SLIDE_CONGRATULATIONS:
                    m_ok_button.setText(R.string.ad_label_ok_filtering_settings);
                    m_cancel_TV.setVisibility(View.INVISIBLE);
                    break;
                case SLIDE_TRIAL_PERIOD:
                    m_ok_button.setText(R.string.ad_label_ok_tariff_settings);
                    m_cancel_TV.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Builds the slide data in display order: the first entry of each list becomes slide 0 and the
     * second becomes slide 1.
     */
    private void setSliderContent() {
        m_title = new ArrayList<>();
        m_title.add(getString(R.string.ad_slide_2_title));
        m_title.add(getString(R.string.ad_slide_4_title));

        m_picture = new ArrayList<>();
        m_picture.add(R.drawable.benefit_2);
        m_picture.add(R.drawable.benefit_4);

        m_description = new ArrayList<>();
        m_description.add(getString(R.string.ad_slide_2_description));
        m_description.add(getString(R.string.ad_slide_4_description));
    }

    private void configureSliderViews(View parent)
    {
        view_pager = parent.findViewById(R.id.viewPager);
        setSliderContent();
        // The content must be built before the adapter is created, because the adapter receives
        // the three lists.
        view_pager.setAdapter(new SliderAdapter(parent.getContext(), m_title, m_picture, m_description));
    }

    private void configureButtons(View parent)
    {
        ImageButton nav_left = parent.findViewById(R.id.nav_left);
        ImageButton nav_right = parent.findViewById(R.id.nav_right);

        // The arrows only compute a target index; the page listener then does the relabelling as
        // for a swipe.
        nav_left.setOnClickListener((view)-> moveSlider(false));
        nav_right.setOnClickListener((view)-> moveSlider(true));

        m_cancel_TV = parent.findViewById(R.id.ad_cancel_TV);
        // Skipping the trial slide hands control back to the presenter, ending this screen's part
        // of setup.
        m_cancel_TV.setOnClickListener((view)-> ((View_UI) getActivity()).m_presenter.onAppConfigured());

        m_ok_button = parent.findViewById(R.id.ad_ok_button);

        m_ok_button.setOnClickListener((view)->{
            int url_id = 0;

            // Picks a link string resource from the current slide, so slide 0 opens the cabinet
            // and slide 1 opens tariff selection.
            switch (m_active_slide) {
                case SLIDE_CONGRATULATIONS:
                    url_id = R.string.cabinet_url;
                    break;
                case SLIDE_TRIAL_PERIOD:
                    url_id = R.string.tariff_selection_url;
                    break;
            }

            Utilities.launchUrlInMyBrowser(parent.getResources().getString(url_id), true);
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: the listener touches m_ok_button and m_cancel_TV, so it is added only
        // after configureButtons has found them.
        configureSliderViews(view);
        configureButtons(view);

        view_pager.addOnPageChangeListener(m_on_page_change_listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((View_UI) getActivity()).configureHeader(false, false);
        return inflater.inflate(R.layout.fragment_ad, container, false);
    }

    /**
     * Wraps at both ends; with 2 slides, moving right from 1 gives 0, and moving left from 0 gives
     * 1.
     */
    private int getMovedIndex(boolean move_to_right, int old_index, int array_size){
        int new_index;
        
        if (move_to_right) {
            if (old_index < array_size - 1)
                new_index = old_index + 1;
            else//if we reach the end of the array, let's go to the very start
                new_index = 0;
        } else {
            if (old_index > 0)
                new_index = old_index - 1;
            else
                new_index = array_size - 1;//see the comment for the "then" case
        }
        
        return new_index;
    }
    
    private void moveSlider(boolean move_to_right) {
        int old_index = view_pager.getCurrentItem();
        // The title list's length stands for the slide count, since the three lists are parallel.
        int array_size = m_title.size();

        int new_index = getMovedIndex(move_to_right, old_index, array_size);
        
        // Changing the item fires onPageSelected, which updates the button text and
        // m_active_slide.
        view_pager.setCurrentItem(new_index);
    }

}

/*
 * Drives the shared header of the activity's pages. initHeader looks up the logo, title, back and
 * menu views and wires the two buttons to the activity. configureHeader then switches between a
 * menu style (back button and title) and a common style (logo and menu button), enlarging the
 * touch area of whichever button is shown. configureHeader does nothing until initHeader has found
 * all four views, which also covers layouts without a header.
 */
package com.example.prototype.UI.Misc;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.prototype.R;
import com.example.prototype.UI.Fragments.MenuFragment;
import com.example.prototype.UI.View_UI;
import com.example.prototype.Utilities;

public class HeaderConfigurator
{
    // ***** METHODS *****
    public void initHeader(View_UI view_ui)
    {
        m_brand_IV = view_ui.findViewById(R.id.logo_IV);
        m_menu_title_tv = view_ui.findViewById(R.id.menu_title);
        m_back_ib = view_ui.findViewById(R.id.back_IB);
        m_back_ib.setOnClickListener((View v) ->
        {
            // The back button acts like the system back key by forwarding to the activity.
            view_ui.onBackPressed();
        });
        m_menu_button = view_ui.findViewById(R.id.menu_IB);
        m_menu_button.setOnClickListener((View v) ->
        {   view_ui.showMenuPage(MenuFragment.ID_SETTINGS, 1, true); // shows the main menu page
        });
    }

    public void setMenuTitleText(String text)
    {
        // Unlike configureHeader there is no null guard here, so initHeader must have found the
        // title view first.
        m_menu_title_tv.setText(text);
    }

    public void configureHeader(boolean menu_style, boolean first_page_in_menu)
    {
        // Any missing view skips configuration entirely, so the header is either fully styled or
        // left as inflated.
        if (!isHeaderNull())
        {
            tryConfigureHeader(menu_style, first_page_in_menu);
        }
    }

    private boolean isHeaderNull()
    {
        return m_back_ib == null || m_menu_title_tv == null || m_menu_button == null || m_brand_IV == null;
    }

    private void tryConfigureHeader(boolean menu_style, boolean first_page_in_menu)
    {
        if (menu_style)
        {
            configureHeaderInMenuStyle();
        }
        else
        {
            configureHeaderInCommonStyle(first_page_in_menu);
        }
    }

    private void configureHeaderInMenuStyle()
    {
        m_back_ib.setVisibility(View.VISIBLE);
        m_menu_title_tv.setVisibility(View.VISIBLE);
        m_menu_button.setVisibility(View.GONE);
        m_brand_IV.setVisibility(View.GONE);

        expandClickableZone(m_back_ib);
    }

    private void configureHeaderInCommonStyle(boolean first_page_in_menu)
    {
        m_back_ib.setVisibility(View.GONE);
        m_menu_title_tv.setVisibility(View.GONE);
        if ("safedns_v2".equals("safedns_v2")) // in this build flavor the brand logo is shown only together with the menu button
        {
            m_brand_IV.setVisibility(first_page_in_menu ? View.VISIBLE : View.GONE);
        }
        else // other build flavors always show the brand logo
        {
            m_brand_IV.setVisibility(View.VISIBLE);
        }
        // The menu button exists only on the first page of a menu, so deeper pages offer only the
        // hidden-or-back navigation handled by the other style.
        m_menu_button.setVisibility(first_page_in_menu ? View.VISIBLE : View.GONE);

        if (first_page_in_menu)
        {
            expandClickableZone(m_menu_button);
        }
    }

    private void expandClickableZone(ImageButton btn) // enlarges the button's touch area by 24dp on each side
    {
        Rect delegateArea = new Rect();
        // getHitRect gives the button's bounds in its parent's coordinates, so the rectangle is
        // grown in the same space the parent's TouchDelegate checks. For example, with a hit rect
        // of (10,10,50,50) and dpToPx(24) returning 48, the result is (-38,-38,98,98).
        btn.getHitRect(delegateArea);
        delegateArea.top -= Utilities.dpToPx(24);
        delegateArea.bottom += Utilities.dpToPx(24);
        delegateArea.left -= Utilities.dpToPx(24);
        delegateArea.right += Utilities.dpToPx(24);
        // The rectangle is captured at this call, so later layout changes to the button are not
        // reflected. A parent holds a single TouchDelegate, so this replaces any earlier one on
        // the same parent.
        TouchDelegate expandedArea = new TouchDelegate(delegateArea, btn);
        if (btn.getParent() instanceof View)
        {
            ((View) btn.getParent()).setTouchDelegate(expandedArea);
        }
    }

    // ***** FIELDS *****
    private ImageView m_brand_IV;
    private TextView m_menu_title_tv;
    private ImageButton m_menu_button;
    private ImageButton m_back_ib;
}

package com.example.prototype.UI.Misc.Menu;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the given drawable as a divider under each item of the list but the last, across the
 * list's width less its horizontal padding.
 */
public class DividerItemDecorator extends RecyclerView.ItemDecoration
{
    // ***** CONSTRUCTOR *****
    public DividerItemDecorator(Drawable divider)
    {
        m_divider = divider;
    }

    // ***** METHODS *****
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state)
    {
        // onDraw paints beneath the items. Horizontal padding is kept: width 1080 with 16 px
        // padding on each side draws from 16 to 1064.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        // Only the attached children are visited; the last of them gets no divider.
        int child_count = parent.getChildCount();
        for (int i = 0; i < child_count - 1; i++)
        {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // getBottom does not include the margin, so the divider starts below the child's
            // bottom margin.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + m_divider.getIntrinsicHeight();

            m_divider.setBounds(left, top, right, bottom);
            m_divider.draw(canvas);
        }
    }

    // ***** FIELDS *****
    private final Drawable m_divider;
}

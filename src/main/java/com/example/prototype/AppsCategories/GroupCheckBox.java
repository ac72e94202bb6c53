/*
 * A check box that draws three states: group checked, group unchecked and a middle app-checked
 * state. setChecked chooses the up or down drawable from the checked flag. setMiddleState changes
 * only the drawable and leaves isChecked as it was. Each change redraws through updateBtn.
 */
package com.example.prototype.AppsCategories;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.example.prototype.R;

public class GroupCheckBox extends AppCompatCheckBox {
    private static final int APP_CHECKED = 0;
    private static final int GROUP_CHECKED = 1;
    private static final int GROUP_UNCHECKED = -1;

    /**
     * Holds APP_CHECKED, GROUP_CHECKED or GROUP_UNCHECKED.
     */
    private int state;

    public GroupCheckBox(Context context) {
        super(context);
        init();
    }

    public GroupCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GroupCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The superclass constructor may call setChecked before this runs, so the state is set
        // here as well, from what it applied.
        state = isChecked() ? GROUP_CHECKED : GROUP_UNCHECKED;
        updateBtn();
    }

    private void updateBtn() {
        switch (state) {
            case APP_CHECKED:
                setButtonDrawable(R.drawable.app_protection_middle);
                break;
            case GROUP_CHECKED:
                setButtonDrawable(R.drawable.app_protection_up);
                break;
            case GROUP_UNCHECKED:
                setButtonDrawable(R.drawable.app_protection_down);
                break;
            // Any other value draws as unchecked.
            default:
                setButtonDrawable(R.drawable.app_protection_down);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (checked) {
            state = GROUP_CHECKED;
        } else {
            state = GROUP_UNCHECKED;
        }

        updateBtn();
    }

    /**
     * The next setChecked call replaces this middle state.
     */
    public void setMiddleState() {
        state = APP_CHECKED;
        updateBtn();
    }
}

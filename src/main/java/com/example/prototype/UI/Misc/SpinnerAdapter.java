package com.example.prototype.UI.Misc;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayAdapter for the profile spinners that accepts a list of any subtype of T, so a list of
 * Strings can back an ArrayAdapter of CharSequence.
 */
public class SpinnerAdapter<T> extends ArrayAdapter<T>
{
    // ***** CONSTRUCTOR *****
    /**
     * The adapter holds a copy of objects: later changes to the caller's list do not reach it.
     */
    public SpinnerAdapter(Context context, int resource, List<? extends T> objects)
    {
        // The copy is also a resizable list, so ArrayAdapter's add, remove and clear work even
        // when the caller passes a fixed-size or unmodifiable list.
        super(context, resource, new ArrayList<T>(objects));
    }
}

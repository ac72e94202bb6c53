/*
 * Fills the base loader's fields; the context is held weakly, so request threads stop once it is
 * collected.
 */
package com.example.prototype.AppsCategories;

import android.content.Context;

import com.example.prototype.Service.State.State;

import java.lang.ref.WeakReference;

public class SimpleBaseCategoryLoaderImpl extends BaseCategoryLoader {
    public SimpleBaseCategoryLoaderImpl(State state, Context appContext) {
        super();
        mState = state;
        mAppContextReference = new WeakReference<Context>(appContext);
    }
}

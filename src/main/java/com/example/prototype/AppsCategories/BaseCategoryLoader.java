/*
 * Groups a list of apps by store category on a background thread. doInBackground cuts the list
 * into batches of ten and starts one CategoryRequest thread per batch. Once all threads have
 * joined, it saves the package-to-category map through mState and returns a map from category name
 * to its apps. Both results are read from CategoryRequest's static shared map, so two loaders
 * running at once would mix their apps. A subclass must set mState and mAppContextReference before
 * execute is called.
 */
package com.example.prototype.AppsCategories;

import android.content.Context;
import android.os.AsyncTask;

import com.example.prototype.Service.AppListWatchdog.AppInfo;
import com.example.prototype.Service.State.State;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseCategoryLoader extends AsyncTask<List<AppInfo>, Void, Map<String, List<AppInfo>>> {
    private static final String TAG = BaseCategoryLoader.class.getSimpleName();
    private final int BATCH_LENGTH = 10;

    protected State mState;
    protected WeakReference<Context> mAppContextReference;

    /**
     * The batches are subList views of the input list, not copies. For example, 25 apps give
     * [0,10), [10,20) and [20,25); an empty list gives no batches and so starts no threads.
     */
    private List<List<AppInfo>> getAppBatches(List<AppInfo> apps) {
        List<List<AppInfo>> appBatches = new ArrayList<List<AppInfo>>();
        for (int i = 0; i < apps.size(); i += BATCH_LENGTH) {
            appBatches.add(apps.subList(i, Math.min(i + BATCH_LENGTH, apps.size())));
        }

        return appBatches;
    }

    /**
     * An interruption ends the wait at the thread it hit and is only printed.
     */
    private void joinThreads(List<Thread> threads) {
        try {
            for (final Thread thread : threads) {
                thread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inverts app-to-category into category-to-apps. For example, {A: Games, B: Games, C: Tools}
     * becomes {Games: [A, B], Tools: [C]}.
     */
    private Map<String, List<AppInfo>> convertCategories(Map<AppInfo, String> appCategories) {
        Map<String, List<AppInfo>> convertedCategories = new HashMap<>();
        for (Map.Entry<AppInfo, String> entry : appCategories.entrySet()) {
            if (!convertedCategories.containsKey(entry.getValue())) {
                convertedCategories.put(entry.getValue(), new ArrayList<>());
            }

            convertedCategories.get(entry.getValue()).add(entry.getKey());
        }

        return convertedCategories;
    }

    /**
     * All threads must finish before the shared CategoryRequest map is read. It is static, so
     * it is emptied first: apps of earlier runs are neither saved nor returned.
     */
    private Map<String, List<AppInfo>> getCategories(List<List<AppInfo>> appBatches) {
        CategoryRequest.appCategories.clear();
        // Every thread gets the same saved map, so packages already in it are not fetched again.
        Map<String, String> savedCategories = mState.getAppCategories();
        List<Thread> threads = new ArrayList<>();
        for (List<AppInfo> appBatch : appBatches) {
            threads.add(new Thread(new CategoryRequest(appBatch, savedCategories, mAppContextReference)));
        }

        for (final Thread thread : threads) {
            thread.start();
        }

        joinThreads(threads);

        // The saved form is keyed by package name, not by AppInfo.
        mState.setAppCategories(CategoryRequest.getFlatAppCategories());
        return convertCategories(CategoryRequest.appCategories);
    }

    @Override
    protected Map<String, List<AppInfo>> doInBackground(List<AppInfo>... lists) {
        // Only the first list passed to execute is used.
        List<AppInfo> apps = lists[0];
        List<List<AppInfo>> appBatches = getAppBatches(apps);
        return getCategories(appBatches);
    }
}

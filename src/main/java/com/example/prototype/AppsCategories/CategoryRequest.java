/*
 * Finds a category for each app in one batch and writes it into the static appCategories map that
 * every request thread shares. A category comes from the saved map by package name when present;
 * otherwise it comes from the text of the second element matching a selector on the app's store
 * page. BaseCategoryLoader clears that map, runs one instance per thread and reads the map after
 * all of them have joined. The loop stops early once the weakly held context is gone.
 */
package com.example.prototype.AppsCategories;

import android.content.Context;
import android.util.Log;

import com.example.prototype.R;
import com.example.prototype.Service.AppListWatchdog.AppInfo;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class CategoryRequest implements Runnable {
    private static final String TAG = CategoryRequest.class.getSimpleName();
    private WeakReference<Context> mAppContextReference;
    private List<AppInfo> apps;

    // shared by all request threads
    static volatile Map<AppInfo, String> appCategories = Collections.synchronizedMap(new HashMap<>());
    private Map<String, String> mSavedCategories;

    public CategoryRequest(List<AppInfo> apps, Map<String, String> savedCategories,
                           WeakReference<Context> appContext) {
        this.apps = apps;
        mSavedCategories = savedCategories;
        mAppContextReference = appContext;
    }

    /**
     * For example, an entry {AppInfo(com.a): Games} becomes {"com.a": Games}. This is read only
     * after the threads have joined.
     */
    public static Map<String, String> getFlatAppCategories() {
        Map<String, String> flatCategories = new HashMap<>();
        for (Map.Entry<AppInfo, String> entry: CategoryRequest.appCategories.entrySet()) {
            flatCategories.put(entry.getKey().package_name,
                            entry.getValue());
        }

        return flatCategories;
    }

    @Override
    public void run() {
        for (AppInfo app : apps) {
                // The context is read again for each app. Once it has been collected, the apps
                // left in the batch get no entry at all.
                Context appContext = mAppContextReference.get();
                if (appContext == null) {
                    break;
                }

                // The URL is the store URL resource, then the package name, then "&hl=" and the
                // locale resource.
                String queryUrl = appContext.getString(R.string.categories_google_store_url)
                        + app.package_name
                        + "&hl=" + appContext.getString(R.string.categories_locale);

                String category = null;
                if (mSavedCategories.get(app.package_name) != null) {
                    Log.i(TAG, "Get from cash: " + app.package_name);
                    category = mSavedCategories.get(app.package_name);
                } else {
                    try {
                        // Retries every second for as long as the fetch returns null, that is, on
                        // an IOException other than an error answer of the store. An unreachable
                        // page keeps the thread here until it is interrupted.
                        while (true) {
                            category = getCategoryFromGooglePlay(queryUrl, appContext);
                            if (category != null) {
                                Log.i(TAG, Thread.currentThread().getId() + ": " + app.package_name + ": " + category);
                                break;
                            }

                            Log.e(TAG, "No internet connection");
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException e) {
                        // When interrupted, the category stays null, and that null is still stored
                        // below.
                        e.printStackTrace();
                    }
                }

                appCategories.put(app, category);
        }
    }

    /**
     * The first match is skipped and the second one's text is used. With fewer than two matches,
     * next throws NoSuchElementException, which the last catch turns into the default category.
     */
    private String getCategoryFromGooglePlay(String queryUrl, Context appContext) {
        try {
            final Document document = Jsoup.connect(queryUrl).get();
            final Iterator<Element> elementIterator = document.select(appContext.getString(R.string.categories_html_tag)).iterator();
            elementIterator.next();
            return elementIterator.next().text();
        } catch (HttpStatusException e) {
            // The store answered, with an error such as 404 for an app it does not list (a system
            // app); asking again would get the same answer.
            return appContext.getString(R.string.categories_default_name_category);
        } catch (IOException e) {
            // HttpStatusException is an IOException, so its catch must come first. Here null means
            // a network failure, which the caller retries.
            return null;
        } catch (Exception e) {
            return appContext.getString(R.string.categories_default_name_category);
        }
    }
}

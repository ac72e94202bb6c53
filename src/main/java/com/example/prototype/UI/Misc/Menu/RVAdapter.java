/*
 * Shows a list of MenuItem cards in a RecyclerView. Each bind fills a card's image, label and
 * description, then attaches a fresh click listener that remembers the card's position. On a click
 * the listener reads the item's id and dispatches it. Depending on the id, it switches the menu
 * screen, opens a page or presenter action on the activity, launches a URL in the browser,
 * uninstalls, or handles the certificate. Many branches cast the activity to View_UI, so the
 * adapter needs a View_UI activity.
 */
package com.example.prototype.UI.Misc.Menu;

import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.example.prototype.R;
import com.example.prototype.UI.Fragments.MenuFragment;
import com.example.prototype.UI.View_UI;
import com.example.prototype.Utilities;

import java.io.File;
import java.util.List;

public class RVAdapter extends RecyclerView.Adapter<RVAdapter.MenuItemViewHolder>
{
    // ***** CONSTRUCTOR *****
    public RVAdapter(List<MenuItem> menu_items, FragmentActivity activity, MenuFragment menu_fragment)
    {
        // The list is stored as given, so the item count and click dispatch read the caller's list
        // at the time they run.
        this.menu_items = menu_items;
        this.activity = activity;
        this.menu_fragment = menu_fragment;
    }

    // ***** METHODS *****
    @Override
    public int getItemCount()
    {
        return (menu_items.size());
    }

    @Override
    public MenuItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        LayoutInflater li = LayoutInflater.from(viewGroup.getContext());
        // attachToRoot is false because the RecyclerView adds the item view itself.
        View v = li.inflate(R.layout.menu_item, viewGroup, false);
        MenuItemViewHolder new_menu_item_viewholder = new MenuItemViewHolder(v);

        return (new_menu_item_viewholder);
    }

    @Override
    public void onBindViewHolder(MenuItemViewHolder menu_item_view_holder, int position)
    {
        // set properties for each cardview here
        menu_item_view_holder.image.setImageResource(menu_items.get(position).image_id);
        menu_item_view_holder.label.setText(menu_items.get(position).label);
        menu_item_view_holder.description.setText(menu_items.get(position).description);

        // create an new on_click_listener for this cardview
        MenuOCL menu_ocl = new MenuOCL(position, activity, menu_fragment);
        menu_item_view_holder.cv.setOnClickListener(menu_ocl);
    }


    // ***** SUB-CLASSES *****
    static class MenuItemViewHolder extends RecyclerView.ViewHolder
    {
        MenuItemViewHolder(View itemView)
        {
            super(itemView);
            cv = itemView.findViewById(R.id.cv);
            image = itemView.findViewById(R.id.image_id);
            // FIT_XY stretches the image to fill both dimensions without keeping its aspect ratio.
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            label = itemView.findViewById(R.id.label);
            description = itemView.findViewById(R.id.hint);
        }

        final CardView cv;
        final ImageView image;
        final TextView label;
        final TextView description;
    }

    /**
     * A non-static inner class, so onClick can read the adapter's menu_items. Its own activity and
     * menu_fragment fields shadow the adapter's fields of the same names.
     */
    class MenuOCL implements View.OnClickListener
    {
        // ***** CONSTRUCTOR *****
        MenuOCL(int position, FragmentActivity activity, MenuFragment menu_fragment)
        {
            this.position = position;
            this.activity = activity;
            this.menu_fragment = menu_fragment;
        }

        // ***** METHODS *****
        @Override
        public void onClick(View v)
        {
            // The action is chosen by the item's id, not its position, so the order of items in
            // the list does not change what a card does.
            switch (menu_items.get(position).item_id)
            {
                case LANGUAGE:
                {
                    // showMenuPage's arguments are a menu screen id and a language; the language
                    // entries reopen the settings screen with their language.
                    setContentMenu(MenuFragment.ID_LANGUAGE, 1);
                    break;
                }
                case PROTECTION_SETTINGS:
                {
                    setContentMenu(MenuFragment.ID_PROTECTION, 1);
                    break;
                }
                case CABINET:
                {
                    launchWebsite();
                    break;
                }
                case APPS_PROTECTION:
                {
                    ((View_UI)activity).showAppsProtectionPage();
                    break;
                }
                case LOGOUT:
                {
                    ((View_UI)activity).m_presenter.logout();
                    break;
                }
                case SUPPORT:
                {
                    launchSupportUrl();
                    break;
                }
                case ABOUT:
                {
                    ((View_UI) activity).showAboutPage();
                    break;
                }
                case TERMS_OF_SERVICE:
                {
                    launchToSUrl();
                    break;
                }
                case PRIVACY_POLICY:
                {
                    ((View_UI) activity).showLongTextPage();
                    break;
                }
                case ENGLISH:
                {
                    setContentMenu(MenuFragment.ID_SETTINGS, MenuFragment.LANGUAGE_ENGLISH);
                    break;
                }
                case CHINA:
                {
                    setContentMenu(MenuFragment.ID_SETTINGS, MenuFragment.LANGUAGE_CHINA);
                    break;
                }
                case FRENCH:
                {
                    setContentMenu(MenuFragment.ID_SETTINGS, MenuFragment.LANGUAGE_FRENCH);
                    break;
                }
                case ARABIC:
                {
                    setContentMenu(MenuFragment.ID_SETTINGS, MenuFragment.LANGUAGE_ARABIC);
                    break;
                }
                case CERTIFICATE:
                {
                    onCertClick();
                    break;
                }
                case UNINSTALL:
                {
                    Utilities.uninstallMyself();
                    break;
                }
                case CHECK_FOR_UPDATES:
                {
                    ((View_UI) activity).m_presenter.checkAppVersionRelevance();
                    break;
                }
                case RESTART_VPN:
                {
                    ((View_UI) activity).m_presenter.changeProtectionState(false);
                    break;
                }
                default :
                {
                    break; // Is not supposed to happen.
                }
            }
        }

        private void onCertClick()
        {
            // On Android 11 (API 30, Build.VERSION_CODES.R) and later, the certificate file is
            // downloaded into the public Downloads directory. Older versions show the certificate
            // page instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                // suspend the app launch watchdog before downloading the certificate
                ((View_UI) activity).m_presenter.suspendAppLaunchWatchdog();

                String cert_url = activity.getResources().getString(R.string.guide_certificate_url);
                String cert_filename = activity.getResources().getString(R.string.certificate_filename);

                File cert_directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                // The last argument runs when the download completes and tells the user the file
                // name under Downloads.
                Utilities.downloadFile
                (
                    cert_url,
                    cert_directory,
                    cert_filename,
                    () -> Toast.makeText(activity, "Certificate downloaded: Downloads/" + cert_filename, Toast.LENGTH_SHORT).show()
                );
            }
            else
            {
                // shows the certificate page
                ((View_UI) activity).showCertificatePage();
            }
        }

        private void launchWebsite() // shows the browser with Cabinet url
        {
            String website_url = activity.getResources().getString(R.string.cabinet_url);
            Utilities.launchUrlInMyBrowser(website_url, true);
        }

        private void launchSupportUrl() // shows the browser with Support page
        {
            String support_url = activity.getString(R.string.support_url);
            Utilities.launchUrlInMyBrowser(support_url, true);
        }

        private void setContentMenu(int menu_id, int language) // replaces current menu screen with a new one
        {
            ((View_UI) activity).showMenuPage(menu_id, language, false);
            // The new menu page is shown first, and then the fragment held by this listener is
            // told to configure its menu screen.
            menu_fragment.configureMenuScreen();
        }

        private void launchToSUrl() // shows the browser with Terms of Service url
        {
            String tos_url = activity.getString(R.string.terms_of_service_url);
            Utilities.launchUrlInMyBrowser(tos_url, true);
        }

        // ***** FIELDS *****
        final int position;
        final FragmentActivity activity;
        final MenuFragment menu_fragment;
    }

    // ***** FIELDS *****
    private final List<MenuItem> menu_items;
    private final FragmentActivity activity; // 'activity' must be an activity context.
    private final MenuFragment menu_fragment;
}

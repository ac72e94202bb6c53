/*
 * Builds one of three list menus (settings, language or protection) in a RecyclerView, chosen by
 * the "menu_id" argument. onViewCreated calls configureMenuScreen, which adds a row divider, reads
 * the arguments, sets the header and calls initializeMenu. initializeMenu sets the layout manager
 * and lets one initialize*Menu method set the title and refill menu_items, then hands the list and
 * this fragment to RVAdapter.
 */
package com.example.prototype.UI.Fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.prototype.R;
import com.example.prototype.UI.Misc.Menu.DividerItemDecorator;
import com.example.prototype.UI.Misc.Menu.MenuItem;
import com.example.prototype.UI.Misc.Menu.RVAdapter;
import com.example.prototype.UI.View_UI;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends Fragment
{
    /**
     * Filled from the fragment arguments in configureMenuScreen; the values correspond to the ID_*
     * and LANGUAGE_* constants below.
     */
    public int menu_id;
    public int language;
    public static final int ID_SETTINGS = 1;
    public static final int ID_LANGUAGE = 2;
    public static final int ID_PROTECTION = 3;
    public static final int ID_ABOUT = 4;
    public static final int LANGUAGE_ENGLISH = 1;
    public static final int LANGUAGE_CHINA = 2;
    public static final int LANGUAGE_FRENCH = 3;
    public static final int LANGUAGE_ARABIC = 4;

    /**
     * Replaced by a new list in whichever initialize*Menu method runs, then read once when
     * initializeMenu builds the adapter.
     */
    private List<MenuItem> menu_items;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        configureMenuScreen();
    }

    public void configureMenuScreen(){
        // The RecyclerView is looked up through the activity, not the fragment's view parameter.
        RecyclerView rv = getActivity().findViewById(R.id.rv);
        addDividerForSafeV2(rv);

        //Obtain from the fragment arguments
        menu_id = getArguments().getInt("menu_id");
        language = getArguments().getInt("language");

        ((View_UI)getActivity()).configureHeader(true, false);
        // The arguments must be read before this call. A missing "menu_id" reads as 0, which
        // matches no case and takes the default branch.
        initializeMenu(rv, menu_id, language);
    }

    /**
     * Adds a row divider drawn with R.drawable.divider.
     */
    private void addDividerForSafeV2(RecyclerView rv) {
        if("safedns_v2".equals("safedns_v2")){
            rv.addItemDecoration(new DividerItemDecorator(getActivity().getDrawable(R.drawable.divider)));
        }
    }

    public void initializeMenu(RecyclerView rv, int menu_id, int language){
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        rv.setHasFixedSize(true);
        rv.setLayoutManager(llm);

        // Chooses which list to build; the default branch leaves menu_items as it was.
        switch (menu_id){
            case ID_SETTINGS:{
                initializeSettingsMenu(language);
                break;
            }
            case ID_LANGUAGE:{
                initializeLanguageMenu();
                break;
            }
            case ID_PROTECTION:{
                initializeProtectionMenu();
                break;
            }
            default:
                break;
        }
        // The adapter is created after the switch so it receives the list that was just built.
        RVAdapter adapter = new RVAdapter(menu_items, getActivity(), this); //create and set the adapter
        rv.setAdapter(adapter);
    }

    /**
     * Sets the settings title and builds eight entries in display order; the first two entries
     * share the same icon.
     */
    public void initializeSettingsMenu(int language){
        TextView title = getActivity().findViewById(R.id.menu_title);
        title.setText(getString(R.string.menu_settings_item));

        menu_items = new ArrayList<>();
        menu_items.add(new MenuItem(MenuItem.Id.PROTECTION_SETTINGS, R.drawable.protection_settings, getString(R.string.menu_protection_item), getString(R.string.menu_protection_description)));
        menu_items.add(new MenuItem(MenuItem.Id.APPS_PROTECTION, R.drawable.protection_settings, getString(R.string.menu_apps_protection_item), getString(R.string.menu_apps_protection_description)));
        menu_items.add(new MenuItem(MenuItem.Id.CABINET, R.drawable.cabinet, getString(R.string.menu_cabinet_item), getString(R.string.menu_cabinet_description)));
        menu_items.add(new MenuItem(MenuItem.Id.LOGOUT, R.drawable.logout, getString(R.string.menu_logout_item), getString(R.string.menu_logout_description)));
        menu_items.add(new MenuItem(MenuItem.Id.SUPPORT, R.drawable.support, getString(R.string.menu_support_item), getString(R.string.menu_support_description)));
        menu_items.add(new MenuItem(MenuItem.Id.ABOUT, R.drawable.about, getString(R.string.menu_about_item), getString(R.string.menu_about_description)));
        menu_items.add(new MenuItem(MenuItem.Id.TERMS_OF_SERVICE, R.drawable.terms_of_use, getString(R.string.menu_terms_of_service_item), getString(R.string.menu_terms_of_service_description)));
        menu_items.add(new MenuItem(MenuItem.Id.PRIVACY_POLICY, R.drawable.privacy_policy, getString(R.string.menu_privacy_policy_item), getString(R.string.menu_privacy_policy_description)));
    }

    /**
     * The four language entries appear in the same order as the LANGUAGE_* constants, English
     * through Arabic.
     */
    public void initializeLanguageMenu(){
        TextView title = getActivity().findViewById(R.id.menu_title);
        title.setText(getString(R.string.menu_language_item));

        menu_items = new ArrayList<>();
        menu_items.add(new MenuItem(MenuItem.Id.ENGLISH, R.drawable.language_gb, getString(R.string.menu_language_english), getString(R.string.menu_language_english_description)));
        menu_items.add(new MenuItem(MenuItem.Id.CHINA, R.drawable.language_cn, getString(R.string.menu_language_china), getString(R.string.menu_language_china_description)));
        menu_items.add(new MenuItem(MenuItem.Id.FRENCH, R.drawable.language_fr, getString(R.string.menu_language_french), getString(R.string.menu_language_french_description)));
        menu_items.add(new MenuItem(MenuItem.Id.ARABIC, R.drawable.language_sa, getString(R.string.menu_language_arabic), getString(R.string.menu_language_arabic_description)));
    }

    public void initializeProtectionMenu(){
        TextView title = getActivity().findViewById(R.id.menu_title);
        title.setText(getString(R.string.menu_protection_item));

        menu_items = new ArrayList<>();
        // The certificate entry keeps the id CERTIFICATE on every Android version. Only its title
        // and description change: below API 30 (R) they come from the certificate strings, and
        // from 30 on from the download strings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
            menu_items.add(new MenuItem(MenuItem.Id.CERTIFICATE, R.drawable.install_certificate, getString(R.string.menu_certificate_item), getString(R.string.menu_certificate_description)));
        }else{
            menu_items.add(new MenuItem(MenuItem.Id.CERTIFICATE, R.drawable.install_certificate, getString(R.string.menu_cert_download_item), getString(R.string.menu_cert_download_description)));
        }
        menu_items.add(new MenuItem(MenuItem.Id.UNINSTALL, R.drawable.uninstall, getString(R.string.menu_uninstall_item), getString(R.string.menu_uninstall_description)));
        menu_items.add(new MenuItem(MenuItem.Id.CHECK_FOR_UPDATES, R.drawable.check_for_updates, getString(R.string.menu_check_for_updates_item), getString(R.string.menu_check_for_updates_description)));
    }
}

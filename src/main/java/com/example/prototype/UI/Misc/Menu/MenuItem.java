package com.example.prototype.UI.Misc.Menu;

/**
 * Immutable data for one menu card: which action it triggers, its image resource, and its texts.
 */
public class MenuItem
{
    // ***** CONSTRUCTOR *****
    public MenuItem(Id id, int image_id, String label, String description)
    {
        this.item_id = id;
        this.image_id = image_id;
        this.label = label;
        this.description = description;
    }

    // ***** SUB-CLASSES *****
    public enum Id // here we define ids for all menu items for all menu screens
    {
        LANGUAGE, PROTECTION_SETTINGS, CABINET, APPS_PROTECTION, LOGOUT, SUPPORT, ABOUT, TERMS_OF_SERVICE, PRIVACY_POLICY, ENGLISH, CHINA, FRENCH, ARABIC, CERTIFICATE, UNINSTALL, CHECK_FOR_UPDATES, RESTART_VPN
    }

    // ***** FIELDS *****
    final Id item_id;
    final int image_id;
    final String label;
    final String description;
}

/*
 * Declares the interfaces that split the UI into view, presenter and model. The presenter receives
 * user actions from the view and calls ModelInside to act on the Cabinet's state and core service.
 * Model_UI implements both model interfaces and reports back through Presenter methods such as
 * setProtectionState, onJsonRPCResponseReceived and onAuthResponseCasePasswordRequest.
 * ModelOutside exposes only the protection refresh.
 */
package com.example.prototype.UI;

import android.content.Intent;

import com.example.prototype.ProtectionStatus;
import com.example.prototype.Service.AppListWatchdog.AppInfo;
import com.example.prototype.Service.AppsProtectionOptions.AppsProtectionOptions;
import com.example.prototype.Service.JsonRPC.Cabinet;
import com.example.prototype.Service.State.State;
import com.example.prototype.UI.Fragments.GuideFragment;
import com.example.prototype.UI.Fragments.PasswordRequestFragment;
import com.example.prototype.UI.Fragments.PinFragment;

import java.util.Map;

public interface Contract_UI {
    /**
     * Model_UI holds one of these and calls setProtectionState, onJsonRPCResponseReceived and
     * onAuthResponseCasePasswordRequest on it, sometimes from a background thread.
     */
    interface Presenter {
        /**
         * The Cabinet is the same type Model_UI is built on. The reason id is handed over here,
         * and getBlockReason exposes it.
         */
        void init(View view, Cabinet cabinet, PasswordRequestFragment.BlockReasonId reason_id);
        View getView();
        void onServiceInitStart();
        void onRegistrationClicked(String username, String email, String password, String password_repeat);
        void onSignInClicked(String username, String email, String password);
        void onVpnRequestResult(int result_code);
        void onGuidePageVpnOkButtonClicked();
        void checkAppVersionRelevance();
        void onInitStateCompleted();
        void onJsonRPCResponseReceived();
        void onRegisterResponseReceived(boolean result, String error_message);
        void onNecessaryUpdateTariff(int tariff_id);
        boolean getProtectState();
        void changeProtectionState(boolean state);
        void updateProtectionState();
        void configureAppLaunchWatchdog(boolean state);
        void suspendAppLaunchWatchdog();
        void logout();
        void onAppVersionRelevanceResponse(boolean is_relevant);
        void onInternetConnectionChanged(boolean has_connection);
        void onAuthResponseCaseSignIn(boolean is_authorized);
        State getState();
        void onAuthClicked(String password);
        void onAppConfigured();
        void checkPin(String pin);
        void onBackPressed(int active_page_id, int menu_page_id);

        void onPause();

        /**
         * Model_UI.testPassword calls this from its own worker thread when offline, right after
         * onJsonRPCResponseReceived, passing the result of a local password comparison.
         */
        void onAuthResponseCasePasswordRequest(boolean is_authorized);

        void setAppsProtectionOptions(AppsProtectionOptions apo);
        AppsProtectionOptions getAppsProtectionOptions();
        void savePin(String pin);

        void hideLoadingDialog();
        void setAuthorized(boolean has_authorized);

        void updateProfiles();

        Map<Integer, String> getProfiles();

        int getActiveProfile() ;
        /**
         * Model_UI.updateProtectionState supplies both values straight from State.
         */
        void setProtectionState(boolean protect_state, ProtectionStatus protection_status);

        PasswordRequestFragment.BlockReasonId getBlockReason();

        int getPinAttempts();

        void selectProfile(int value);

        Map<String, AppInfo> getAppsInfo();
    }

    /**
     * Page navigation, dialogs and messages that the presenter drives.
     */
    interface View {
        void showGuidePage(GuideFragment.TypeId type_id);

        void showLoadingDialog(int reason_id);
        void onBackPressedActivity();


        void onProfilesUpdated(int active_profile, Map<Integer, String> profiles);

        void showAppUpdatePage();

        int getActivePageState();
        void configureHeader(boolean menu_style, boolean first_page_in_menu);

        void finishActivity();

        void showHomePage();

        void showNoInternetConnectionMessage();

        void safeV2_backDelegate();

        void showSignInPage();

        void showLongTextPage();

        void showDocumentsPage();

        void showAboutPage();

        void showCertificatePage();

        void showChangeTariffPage(int alert_id);

        void showAdPage();

        void showSafe2CertGuidePage();

        void showRegistrationPage();

        void configureMenuScreen();

        void showRegistrationErrorMessage(int resource_id);

        void showRegistrationErrorMessage(String error_message);

        void showAuthorizationErrorMessage(boolean is_visible);

        void hideLoadingDialog();

        void startForResultActivity(Intent intent, int request_code);

        void setProtectionState(boolean protect_state, ProtectionStatus protection_status);

        void showPasswordRequestPage(PasswordRequestFragment.BlockReasonId reason_id);

        void showPinPage(PinFragment.Usecase usecase);

        void showMenuPage(int menu_id, int language, boolean create_page);

        AppsProtectionOptions getAppsProtectionOptions();

        void showAppsProtectionPage();
    }

    /**
     * Model_UI implements these operations over a Cabinet: state reads and writes, core service
     * control and network requests.
     */
    interface ModelInside {

        void changeProtectionState(boolean state);
        /**
         * In Model_UI, the flag is stored as the protect state, then true calls onStartVPNService
         * and false calls startVpnService.
         */
        void startVpn(boolean is_valid_vpn);

        void updateProtectionState();

        State getState();

        void checkAppVersionRelevance();

        /**
         * The login is stored only as the cabinet name. The request itself uses the email and
         * password.
         */
        void tryAuth(String login, String email, String password);

        void tryRegister(String login, String email, String password);

        void setAppsProtectionOptions(AppsProtectionOptions apo);
        AppsProtectionOptions getAppsProtectionOptions();
        void changeAppConfiguredStatus(boolean isConfigured);

        void selectProfile(int value);

        void checkTariffRelevance();

        void updateProfiles();

        Map<Integer, String> getProfiles();

        int getActiveProfile();

        void setAuthorized(boolean has_authorized);

        /**
         * Returns nothing. The outcome arrives asynchronously through the presenter callbacks.
         */
        void testPassword(String password);

        void savePin(String pin);
        void setStartOption(int option);
        void configureAppLaunchWatchdog(boolean state);
        void suspendAppLaunchWatchdog();
        void startAppLaunchWatchdog();


        /**
         * Model_UI answers this through State.checkPin.
         */
        boolean isPinCorrect(String pin);


        boolean getProtectState();

        /**
         * This check is synchronous and local: an exact comparison with the stored password, with
         * no network call.
         */
        boolean checkPassword(String password);

        boolean getAuthorized();


        int getStartOption();

        Map<String, AppInfo> getAppsInfo();
    }
    interface ModelOutside {
        /**
         * Pushes the current protect state and status from State to the presenter.
         */
        void updateProtectionState();
    }
}

/*
 * Hosts every screen of the app as fragments swapped into one content container, and carries out
 * the presenter's calls to show pages, report errors and update protection state. Each show method
 * first picks one of two activity layouts, then calls showPage, which builds or reuses the
 * fragment for a page id and records that id in m_active_page_state. Later calls use the recorded
 * id to decide which fragment type m_active_fragment can be cast to. The activity binds the core
 * service on creation and unbinds it on destroy, and it passes the back key and VPN permission
 * results on to the presenter.
 */
package com.example.prototype.UI;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.example.prototype.ProtectionStatus;
import com.example.prototype.R;
import com.example.prototype.SafeV2_CertGuideFragment;
import com.example.prototype.SafeV2_SlideShowFragment;
import com.example.prototype.Service.AppsProtectionOptions.AppsProtectionOptions;
import com.example.prototype.Service.Core.CoreService;
import com.example.prototype.Service.Core.CoreServiceConnection;
import com.example.prototype.UI.Fragments.AboutFragment;
import com.example.prototype.UI.Fragments.AdFragment;
import com.example.prototype.UI.Fragments.AppUpdateFragment;
import com.example.prototype.UI.Fragments.AppsProtectionFragment;
import com.example.prototype.UI.Fragments.ChangeTariffFragment;
import com.example.prototype.UI.Fragments.DocumentsFragment;
import com.example.prototype.UI.Fragments.GuideFragment;
import com.example.prototype.UI.Fragments.HomeFragment;
import com.example.prototype.UI.Fragments.LongTextFragment;
import com.example.prototype.UI.Fragments.MenuFragment;
import com.example.prototype.UI.Fragments.PasswordRequestFragment;
import com.example.prototype.UI.Fragments.PinFragment;
import com.example.prototype.UI.Fragments.RegistrationFragment;
import com.example.prototype.UI.Fragments.SignInFragment;
import com.example.prototype.UI.Misc.HeaderConfigurator;
import com.example.prototype.UI.Misc.LoadingDialog;
import com.example.prototype.UI.Safe_v2.SafeV2_HomeFragment;

import java.util.Map;

/**
 * Activity side of the UI contract: the presenter drives navigation through the show methods, and
 * this class keeps the state of the page currently on screen.
 */
public class View_UI extends FragmentActivity implements Contract_UI.View
{
    /**
     * Request codes for startForResultActivity; onActivityResult here forwards only
     * REQUEST_START_VPN.
     */
    public static final int REQUEST_START_VPN = 1;
    public static final int REQUEST_DEVICE_ADMIN = 2;
    public static final int REQUEST_ACCESSIBILITY_SERVICE = 3;

    /**
     * Logical layout ids, turned into layout resources by getNativeLayoutId.
     */
    public static final int MAIN_LAYOUT_1_ID = 1;
    public static final int MAIN_LAYOUT_2_ID = 2;
    /**
     * Page ids stored in m_active_page_state; the field starts at 0, which matches no page, so the
     * first showPage call always builds a fragment.
     */
    public static final int DOCUMENTS_PAGE = 1;
    public static final int SIGN_IN_PAGE = 2;
    public static final int REGISTRATION_PAGE = 3;
    public static final int GUIDE_PAGE = 4;
    public static final int CERTIFICATE_PAGE = 5;
    public static final int AD_PAGE = 6;
    public static final int HOME_PAGE = 7;
    public static final int MENU_PAGE = 8;
    public static final int ABOUT_PAGE = 9;
    public static final int PASSWORD_REQUEST_PAGE = 10;
    public static final int CHANGE_TARIFF_PAGE = 11;
    public static final int APP_UPDATE_PAGE = 12;
    public static final int APPS_PROTECTION_PAGE = 13;
    public static final int PIN_PAGE = 14;
    public static final int LONG_TEXT_PAGE = 15;
    public static final int SAFE2_CERT_GUIDE_PAGE = 16;

    /**
     * Id of the page last committed by showPage; every cast of m_active_fragment is guarded by a
     * check of this value.
     */
    public int m_active_page_state;
    /**
     * Reason passed to the last password request page shown.
     */
    public PasswordRequestFragment.BlockReasonId m_block_reason_id;
    public Contract_UI.Presenter m_presenter;
    /**
     * Last protection status received, kept so that newly built home and password pages start from
     * it.
     */
    public ProtectionStatus m_protection_status = ProtectionStatus.LOADING;

    private static final String LOG_TAG = "View_UI";
    /**
     * Last active flag received from setProtectionState, passed to new home and password pages.
     */
    private boolean m_protection_state = true;
    /**
     * Fragment currently placed in R.id.page_content, reused when a page is shown with create_page
     * false.
     */
    private Fragment m_active_fragment;
    private ServiceConnection connection;
    private HeaderConfigurator m_header_configurator;
    /**
     * Starts at 0 although onCreate inflates activity_main, so the first request for
     * MAIN_LAYOUT_1_ID inflates it again and reruns initViews.
     */
    private int m_current_active_main_layout_id;
    private LinearLayout root_layout;
    private LoadingDialog m_loading_dialog;

    /**
     * The presenter is created before binding because the service connection takes it, and the
     * header configurator before initViews because initViews calls initHeader on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        m_presenter = new Presenter_UI();
        bindCoreService();
        m_header_configurator = new HeaderConfigurator();
        initViews();
        m_loading_dialog = new LoadingDialog(this);
    }

    @Override
    protected void onPause() {
        // The presenter is told first, while the activity is still fully in the resumed state.
        m_presenter.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Releases the binding made in bindCoreService using the same connection object.
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are ignored here; the presenter gets only the raw result code of the
        // VPN request.
        if (requestCode == REQUEST_START_VPN)
            m_presenter.onVpnRequestResult(resultCode);
    }

    // Меняет текущий лавйаут, только если он не устанавливался
    public void changeMainLayoutIfNeed(int layout_id) {
        // The id is stored before switching, so an unknown id is recorded even though the layout
        // stays as it was, and a repeat call with that id does nothing.
        if (layout_id != m_current_active_main_layout_id) {
            m_current_active_main_layout_id = layout_id;
            switchMainLayout(layout_id);
        }
    }
    /**
     * An unknown id is only logged, so the current layout stays in place.
     */
    private void switchMainLayout(int layout_id) {
        try {
            trySwitchMainLayout(layout_id);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "View_UI.switchMainLayout: unknown id = " + layout_id);
        }
    }
    /**
     * setContentView replaces the whole view tree, so the header and root_layout references have
     * to be fetched again from the new views.
     */
    private void trySwitchMainLayout(int layout_id) {
        int native_layout_id = getNativeLayoutId(layout_id);
        setContentView(native_layout_id);
        initViews();
    }
    /**
     * Maps MAIN_LAYOUT_1_ID to activity_main and MAIN_LAYOUT_2_ID to activity_main_2, and throws
     * for any other id.
     */
    private int getNativeLayoutId(int layout_id) {
        int native_layout_id;
        switch (layout_id) {
            case MAIN_LAYOUT_1_ID:
                native_layout_id = R.layout.activity_main;
                break;
            case MAIN_LAYOUT_2_ID:
                native_layout_id = R.layout.activity_main_2;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return native_layout_id;
    }

    @Override
    public void onBackPressed()
    {
        // The menu id is read only on the menu page, where m_active_fragment is a MenuFragment; on
        // other pages the presenter gets 0.
        int menu_id = 0;
        if (m_active_page_state == View_UI.MENU_PAGE)
            menu_id = ((MenuFragment) m_active_fragment).menu_id;
        m_presenter.onBackPressed(m_active_page_state, menu_id);
    }

    @Override
    public void showAdPage()
    {
        // Slide show or ad fragment is chosen in initActivePage; not added to the back stack.
        changeMainLayoutIfNeed(MAIN_LAYOUT_1_ID);
        showPage(AD_PAGE, false, null, true);
    }

    @Override
    public void showDocumentsPage()
    {
        // The two literals compared are equal, so this always selects the second layout.
        if ("safedns_v2".equals("safedns_v2"))
            changeMainLayoutIfNeed(MAIN_LAYOUT_2_ID);
        else
            changeMainLayoutIfNeed(MAIN_LAYOUT_1_ID);
        showPage(DOCUMENTS_PAGE, false, null, true);
    }

    @Override
    public void showSignInPage()
    {
        changeMainLayoutIfNeed(MAIN_LAYOUT_1_ID);
        showPage(SIGN_IN_PAGE, false, null, true);
    }

    @Override
    public void showRegistrationPage()
    {
        if ("safedns_v2".equals("safedns_v2"))
            changeMainLayoutIfNeed(MAIN_LAYOUT_2_ID);
        else
            changeMainLayoutIfNeed(MAIN_LAYOUT_1_ID);
        // Unlike the documents page, registration is pushed onto the back stack, so a back-stack
        // pop returns to the previous fragment.
        showPage(REGISTRATION_PAGE, true, null, true);
    }

    @Override
    public void showGuidePage(GuideFragment.TypeId start_with)
    {
        if ("safedns_v2".equals("safedns_v2"))
            changeMainLayoutIfNeed(MAIN_LAYOUT_2_ID);
        else
            changeMainLayoutIfNeed(MAIN_LAYOUT_1_ID);
        // The starting guide section travels in the fragment arguments under "start_with", merged
        // in by putDataToActivePage.
        Bundle bundle = new Bundle();
        bundle.putSerializable("start_with", start_with);
        showPage(GUIDE_PAGE, false, bundle, true);
    }

    @Override
    public void showSafe2CertGuidePage()
    {
        changeMainLayoutIfNeed(MAIN_LAYOUT_1_ID);

        // The title is set after showPage, which has already reinflated any layout, so it lands on
        // the current header.
        showPage(SAFE2_CERT_GUIDE_PAGE, false, null, true);
        m_header_configurator.setMenuTitleText(getString(R.string.menu_certificate_item));
    }

    @Override
    public void showCertificatePage()
    {
        changeMainLayoutIfNeed(MAIN_LAYOUT_1_ID);

        // Added to the back stack; if this page is already showing, showPage does nothing and the
        // title and option below are applied to the existing fragment.
        showPage(CERTIFICATE_PAGE, true, null, true);

        configureHeader(true, false);
        m_header_configurator.setMenuTitleText(getString(R.string.menu_certificate_item));

        // initActivePage builds a SafeV2_CertGuideFragment for this page under the same
        // always-true condition, so the cast matches the fragment created there.
        if ("safedns_v2".equals("safedns_v2"))
            ((SafeV2_CertGuideFragment) m_active_fragment).setOption(GuideFragment.TypeId.CERTIFICATE);
        else
            ((GuideFragment) m_active_fragment).setOption(GuideFragment.TypeId.CERTIFICATE);
    }

    @Override
    public void showHomePage()
    {
        // Profiles are refreshed on each entry to home except when it follows the ad page.
        if (m_active_page_state != AD_PAGE)
            m_presenter.updateProfiles();

        changeMainLayoutIfNeed(MAIN_LAYOUT_1_ID);

        // The status is passed as its ordinal, so the receiving fragment must rebuild it from
        // ProtectionStatus values in the same order.
        initDefaultProtectionStatusIfNeed();
        Bundle data = new Bundle();
        data.putBoolean("protection_state", m_protection_state);
        data.putInt("protection_status", m_protection_status.ordinal());
        showPage(HOME_PAGE, false, data, true);
    }

    @Override
    public void showAboutPage()
    {
        changeMainLayoutIfNeed(MAIN_LAYOUT_1_ID);

        showPage(ABOUT_PAGE, true, null, true);
        m_header_configurator.setMenuTitleText(getString(R.string.menu_about_item));
    }

    @Override
    public void showMenuPage(int menu_id, int language, boolean create_page)
    {
        changeMainLayoutIfNeed(MAIN_LAYOUT_1_ID);

        Bundle bundle = new Bundle();
        bundle.putInt("menu_id", menu_id);
        bundle.putInt("language", language);
        // With create_page false, showPage runs even when the menu is already open and merges the
        // new values into the existing MenuFragment arguments; e.g. menu_id 3 and language 1
        // overwrite the old keys before the same fragment is replaced into the container.
        showPage(MENU_PAGE,false, bundle, create_page);
        m_header_configurator.configureHeader(true, false);
    }

    @Override
    public void showPasswordRequestPage(PasswordRequestFragment.BlockReasonId password_block_reason_id)
    {
        changeMainLayoutIfNeed(MAIN_LAYOUT_1_ID);

        // Stored before the page is built so the reason stays available after the fragment is
        // replaced.
        m_block_reason_id = password_block_reason_id;
        initDefaultProtectionStatusIfNeed();
        Bundle data = new Bundle();
        data.putInt("block_reason_id", password_block_reason_id.ordinal());
        data.putBoolean("protection_state", m_protection_state);
        data.putInt("protection_status", m_protection_status.ordinal());
        // Block reason, active flag and status all go in as primitives, the two enums as ordinals.
        showPage(PASSWORD_REQUEST_PAGE, false, data, true);
    }

    private void initDefaultProtectionStatusIfNeed()
    {
        // Falls back to LOADING so the ordinal() calls by both callers never see null.
        if (m_protection_status == null)
            m_protection_status = ProtectionStatus.LOADING;
    }

    @Override
    public void showChangeTariffPage(int status_id)
    {
        // Tariff and update pages use the second layout, which drops the header state set by the
        // first.
        changeMainLayoutIfNeed(MAIN_LAYOUT_2_ID);
        Bundle bundle = new Bundle();
        bundle.putInt("tariff_error_status", status_id);
        showPage(CHANGE_TARIFF_PAGE, false, bundle, true);
    }

    @Override
    public void showAppUpdatePage()
    {
        changeMainLayoutIfNeed(MAIN_LAYOUT_2_ID);

        showPage(APP_UPDATE_PAGE, false, null, true);
    }

    @Override
    public void showAppsProtectionPage()
    {
        changeMainLayoutIfNeed(MAIN_LAYOUT_1_ID);

        // showPage skips the open page (an app list change redraws it), so its view is built
        // again, which loads the list anew.
        if (m_active_page_state == APPS_PROTECTION_PAGE && !isDestroyed()) {
            // Detach and attach are committed now, one after the other, so the view is rebuilt
            // before showPage runs; the destroyed check keeps these commits off a finished
            // activity.
            getSupportFragmentManager().beginTransaction().detach(m_active_fragment).commitNowAllowingStateLoss();
            getSupportFragmentManager().beginTransaction().attach(m_active_fragment).commitNowAllowingStateLoss();
        }
        showPage(APPS_PROTECTION_PAGE, true, null, true);
        m_header_configurator.setMenuTitleText(getString(R.string.menu_apps_protection_item));
    }

    @Override
    public void showPinPage(PinFragment.Usecase usecase)
    {
        changeMainLayoutIfNeed(MAIN_LAYOUT_1_ID);

        Bundle bundle = new Bundle();
        bundle.putSerializable("usecase", usecase);
        // The usecase enum reaches PinFragment as a serializable argument.
        showPage(PIN_PAGE, false, bundle, true);
        // The PIN page uses the header without menu style.
        configureHeader(false, false);
    }

    @Override
    public void showLongTextPage()
    {
        changeMainLayoutIfNeed(MAIN_LAYOUT_1_ID);

        showPage(LONG_TEXT_PAGE, false, null, true);
        configureHeader(true, false);
        m_header_configurator.setMenuTitleText(getString(R.string.menu_privacy_policy_item));
    }

    /**
     * Runs when the page id changes or when reuse is asked for; e.g. HOME_PAGE shown twice with
     * create_page true builds only once, while MENU_PAGE with create_page false always recommits.
     */
    private void showPage(int state_id, boolean add_to_back_stack, Bundle args, boolean create_page)
    {
        // After destruction no fragment transaction is started and the recorded page stays
        // unchanged.
        if (isDestroyed())
            return;
        if (m_active_page_state != state_id || !create_page)
        {
            initActivePage(state_id, args, create_page);
            FragmentManager fragment_manager = getSupportFragmentManager();
            FragmentTransaction fragment_transaction = fragment_manager.beginTransaction();
            // replace removes whatever fragment sits in R.id.page_content, so only one page
            // fragment is live at a time.
            fragment_transaction.replace(R.id.page_content, m_active_fragment);
            if (add_to_back_stack)
                fragment_transaction.addToBackStack(null);
            // Allowing state loss lets the commit go through after onSaveInstanceState; the
            // transaction itself runs later on the main thread.
            fragment_transaction.commitAllowingStateLoss();

            // Recorded right after scheduling the commit, so checks made before the transaction
            // runs already see the new page id.
            m_active_page_state = state_id;
        }
    }

    /**
     * With create_page false, or an id matching no case, m_active_fragment stays the previous
     * fragment and only receives the new arguments.
     */
    private void initActivePage(int state_id, Bundle args, boolean create_page) {
        if (create_page) {
            switch (state_id) {
                case DOCUMENTS_PAGE:
                    // The usecase is set as the fresh argument Bundle here; any arguments from the
                    // caller are merged into it afterwards.
                    if ("safedns_v2".equals("safedns_v2")) {
                        m_active_fragment = new SafeV2_SlideShowFragment();
                        Bundle b = new Bundle();
                        b.putInt("usecase", SafeV2_SlideShowFragment.DOCS_USECASE);
                        m_active_fragment.setArguments(b);
                    }
                    else
                        m_active_fragment = new DocumentsFragment();
                    break;
                case SIGN_IN_PAGE:
                    m_active_fragment = new SignInFragment();
                    break;
                case REGISTRATION_PAGE:
                    m_active_fragment = new RegistrationFragment();
                    break;
                case GUIDE_PAGE:
                    m_active_fragment = new GuideFragment();
                    break;
                case CERTIFICATE_PAGE:
                    if ("safedns_v2".equals("safedns_v2"))
                        m_active_fragment = new SafeV2_CertGuideFragment();
                    else
                        m_active_fragment = new GuideFragment();
                    break;
                case AD_PAGE:
                    if ("safedns_v2".equals("safedns_v2")) {
                        m_active_fragment = new SafeV2_SlideShowFragment();
                        Bundle b = new Bundle();
                        b.putInt("usecase", SafeV2_SlideShowFragment.AD_USECASE);
                        m_active_fragment.setArguments(b);
                    }
                    else {
                        m_active_fragment = new AdFragment();
                    }
                    break;
                case HOME_PAGE:
                    if ("safedns_v2".equals("safedns_v2"))
                        m_active_fragment = new SafeV2_HomeFragment();
                    else
                        m_active_fragment = new HomeFragment();
                    break;
                case MENU_PAGE:
                    m_active_fragment = new MenuFragment();
                    break;
                case ABOUT_PAGE:
                    m_active_fragment = new AboutFragment();
                    break;
                case PASSWORD_REQUEST_PAGE:
                    m_active_fragment = new PasswordRequestFragment();
                    // The password request page alone gets direct references to this activity and
                    // the presenter before it is shown.
                    PasswordRequestFragment fragment = (PasswordRequestFragment) m_active_fragment;
                    fragment.init(this, m_presenter);
                    break;
                case CHANGE_TARIFF_PAGE:
                    m_active_fragment = new ChangeTariffFragment();
                    break;
                case APP_UPDATE_PAGE:
                    m_active_fragment = new AppUpdateFragment();
                    break;
                case APPS_PROTECTION_PAGE:
                    m_active_fragment = new AppsProtectionFragment();
                    break;
                case PIN_PAGE:
                    m_active_fragment = new PinFragment();
                    break;
                case LONG_TEXT_PAGE:
                    m_active_fragment = new LongTextFragment();
                    break;
                case SAFE2_CERT_GUIDE_PAGE:
                    m_active_fragment = new SafeV2_CertGuideFragment();
                    break;
            }
        }
        putDataToActivePage(args);
    }

    /**
     * A null bundle leaves arguments untouched; otherwise keys are added to the existing Bundle,
     * replacing values with the same key.
     */
    private void putDataToActivePage(Bundle bundle) {
        if (bundle == null)
            return;
        if (m_active_fragment.getArguments() == null) {
            m_active_fragment.setArguments(bundle);
        } else {
            m_active_fragment.getArguments().putAll(bundle);
        }
    }

    @Override // Для этого метода специально НЕТ возможности отобразить кастомное сообщение
    public void showNoInternetConnectionMessage()
    {
        // The work is posted to the UI thread, or run at once if already on it, because it touches
        // fragment views.
        runOnUiThread( () -> { decideHowToShowNoInternetConnectionMessage(); });
    }

    private void decideHowToShowNoInternetConnectionMessage() {
        // Only the sign-in and registration pages show this message; on any other page the call
        // has no effect.
        int active_page = m_active_page_state;
        if (active_page == SIGN_IN_PAGE) {
            SignInFragment sign_in_fragment = (SignInFragment) m_active_fragment;
            String error_message = getString(R.string.sign_in_error_message_no_internet_connection);
            sign_in_fragment.setErrorMessage(error_message);
        } else if (active_page == REGISTRATION_PAGE) {
            RegistrationFragment registration_fragment = (RegistrationFragment) m_active_fragment;
            String error_message = getString(R.string.registration_error_message_no_internet_connection);
            registration_fragment.showErrorMessage(error_message);
        }
    }

    @Override // Для этого метода специально НЕТ возможности отобразить кастомное сообщение
    public void showAuthorizationErrorMessage(boolean is_visible)
    {
        // Each page shows its own incorrect-credential indicator; other pages ignore the call.
        int active_page = m_active_page_state;
        if (active_page == SIGN_IN_PAGE) {
            SignInFragment sign_in_fragment = (SignInFragment) m_active_fragment;
            sign_in_fragment.setIncorrectLoginPassword(is_visible);
        } else if (active_page == PASSWORD_REQUEST_PAGE) {
            PasswordRequestFragment password_request_fragment = (PasswordRequestFragment) m_active_fragment;
            password_request_fragment.setIncorrectPassword(is_visible);
        }
        else if (active_page == PIN_PAGE) {
            PinFragment pin_fragment = (PinFragment) m_active_fragment;
            pin_fragment.setIncorrectPin(is_visible);
        }
    }

    @Override
    public void showRegistrationErrorMessage(int message_id)
    {
        // Resolves the string resource and reuses the text overload.
        showRegistrationErrorMessage(getString(message_id));
    }

    @Override
    public void showRegistrationErrorMessage(String message)
    {
        // Dropped unless the registration page is showing.
        int active_page = m_active_page_state;
        if (active_page == REGISTRATION_PAGE) {
            RegistrationFragment registration_fragment = (RegistrationFragment) m_active_fragment;
            registration_fragment.showErrorMessage(message);
        }
    }

    @Override
    public void configureHeader(boolean menu_style, boolean first_page_in_menu)
    {
        m_header_configurator.configureHeader(menu_style, first_page_in_menu);
    }

    private void initViews()
    {
        // Called from onCreate and after each layout switch, so the header always points at the
        // views now inflated.
        m_header_configurator.initHeader(this);
        initRootView();
    }

    private void initRootView()
    {
        // Must be refreshed after setContentView, since configureBackground paints this view.
        root_layout = findViewById(R.id.root_layout);
    }

    @Override
    public void setProtectionState(boolean active, ProtectionStatus protection_status)
    {
        // The cache is updated even when no page displays the state, so a home or password page
        // built later starts from the latest values.
        runOnUiThread(() -> {
            if (m_active_page_state == HOME_PAGE) {
                if ("safedns_v2".equals("safedns_v2"))
                    ((SafeV2_HomeFragment) m_active_fragment).setProtectionState(active, protection_status);
                else
                    ((HomeFragment) m_active_fragment).setProtectionState(active, protection_status);
            }
            if (m_active_page_state == PASSWORD_REQUEST_PAGE) {
                PasswordRequestFragment fragment = (PasswordRequestFragment) m_active_fragment;
                fragment.updateProtectionStatus(active, protection_status);
            }
            m_protection_state = active;
            m_protection_status = protection_status;
        });
    }

    @Override
    public void configureMenuScreen()
    {
        // Has an effect only while the menu is the active page.
        if (m_active_page_state == MENU_PAGE) {
            ((MenuFragment) m_active_fragment).configureMenuScreen();
        }
    }

    /**
     * Relies on root_layout, which is set once initViews has run in onCreate.
     */
    public void configureBackground(boolean background_ok) {
        int background_id;
        if (background_ok)
            background_id = R.drawable.background_ok;
        else
            background_id = R.drawable.background_warning;

        root_layout.setBackgroundResource(background_id);
    }

    /**
     * Flags of 0 omit BIND_AUTO_CREATE, so the connection is made only while the service is
     * running through other means.
     */
    private void bindCoreService() {
        Intent core_service = new Intent(this, CoreService.class);
        connection = new CoreServiceConnection(this, this, m_presenter);
        bindService(core_service, connection, 0);
    }

    @Override
    public int getActivePageState()
    {
        // The presenter uses this id to decide what the back key and other events do.
        return m_active_page_state;
    }

    @Override
    public void finishActivity()
    {
        finish();
    }

    @Override
    public void onBackPressedActivity()
    {
        // Calls the framework back handling directly, bypassing the override above that hands the
        // key to the presenter.
        super.onBackPressed();
    }

    @Override
    public void startForResultActivity(Intent intent, int request_code)
    {
        // Results for these requests come back through onActivityResult.
        startActivityForResult(intent, request_code);
    }

    @Override
    public void showLoadingDialog(int reason_id)
    {
        // The reason id is passed through to the dialog unchanged.
        m_loading_dialog.show(reason_id);
    }

    @Override
    public void hideLoadingDialog()
    {
        m_loading_dialog.hide();
    }

    @Override
    public AppsProtectionOptions getAppsProtectionOptions()
    {
        // Null on any page other than apps protection, so callers must handle a missing value.
        AppsProtectionOptions result = null;
        if (m_active_page_state == APPS_PROTECTION_PAGE) {
            result = ((AppsProtectionFragment) m_active_fragment).getAppsProtectionOptions();
        }
        return result;
    }

    @Override
    public void onProfilesUpdated(int activeProfile, Map<Integer, String> profiles) {
        if (m_active_page_state == HOME_PAGE) {
            // Of the two literal comparisons, only this first one holds, so profile data reaches
            // SafeV2_HomeFragment and not HomeFragment.
            if ("safedns_v2".equals("safedns_v2"))
                ((SafeV2_HomeFragment) m_active_fragment).setProfilesData(activeProfile, profiles);
            if ("safedns_v2".equals("skydns"))
                ((HomeFragment) m_active_fragment).setProfilesData(activeProfile, profiles);
        }
    }

    @Override
    public void safeV2_backDelegate() {
        // Back navigation inside the slide show is delegated only when that fragment is active;
        // otherwise nothing happens.
        if (m_active_fragment instanceof SafeV2_SlideShowFragment)
            ((SafeV2_SlideShowFragment)m_active_fragment).moveBack();
    }
}

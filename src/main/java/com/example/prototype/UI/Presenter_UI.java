/*
 * Drives the app's screen flow. init creates the model and picks the first page, either from the
 * stored start option or from the authorization, tariff and version state. After that, view events
 * become model calls and model callbacks become page changes. m_view and m_model are shared by
 * every method and are set only in init, so init must run first; updateProtectionState and onPause
 * return early when the model is null, and onBackPressed returns early when the view is null.
 * Locking goes through showBlockPage, and m_block_reason_id decides what a successful password
 * unlocks. Several paths cast the view to View_UI to reach activity methods.
 */
package com.example.prototype.UI;

import android.app.Activity;

import com.example.prototype.ProtectionAccessibilityService;
import com.example.prototype.ProtectionStatus;
import com.example.prototype.R;
import com.example.prototype.Service.AppListWatchdog.AppInfo;
import com.example.prototype.Service.AppsProtectionOptions.AppsProtectionOptions;
import com.example.prototype.Service.Core.CoreService;
import com.example.prototype.Service.JsonRPC.Cabinet;
import com.example.prototype.Service.State.State;
import com.example.prototype.Service.Utils.Synchronizer;
import com.example.prototype.UI.Fragments.GuideFragment;
import com.example.prototype.UI.Fragments.MenuFragment;
import com.example.prototype.UI.Fragments.PasswordRequestFragment;
import com.example.prototype.UI.Fragments.PinFragment;
import com.example.prototype.UI.Misc.LoadingDialog;
import com.example.prototype.Utilities;

import java.util.Map;

public class Presenter_UI implements Contract_UI.Presenter
{
	private Contract_UI.ModelInside m_model;

	public Contract_UI.View m_view;
	/**
	 * This reason is passed to the password request page and is read after a successful password.
	 * It stays UNLOCK_SELF_SETTINGS unless init takes the caller's reason on the authorized path,
	 * and after an UNLOCK_SYSTEM_SETTINGS unlock it falls back to that default.
	 */
	private PasswordRequestFragment.BlockReasonId m_block_reason_id = PasswordRequestFragment.BlockReasonId.UNLOCK_SELF_SETTINGS;
	/**
	 * The callback reads the active profile and the profile map from the model and hands both to
	 * the view together. Because it uses m_model and m_view, it relies on init having run;
	 * updateProfiles calls prepare on it before asking the model for fresh profiles.
	 */
	public final Synchronizer profilesSync = new Synchronizer(false, 2, () -> {
		int activeProfile = getActiveProfile();
		Map<Integer, String> profiles = getProfiles();
		m_view.onProfilesUpdated(activeProfile, profiles);
	});

	/**
	 * Start options are checked in a fixed order, and each handled option is reset before its page
	 * is shown, so a later start does not repeat it. The raw values 1 and 2 are passed unchanged
	 * as the tariff page event. With no option set, an unauthorized user gets the documents page.
	 */
	@Override
	public void init(Contract_UI.View view, Cabinet cabinet, PasswordRequestFragment.BlockReasonId block_reason_id)
	{
		m_model = new Model_UI(this, cabinet);
		m_view = view;

		// a handled start option is reset to 0 (no option)
		if (m_model.getStartOption() == CoreService.START_OPTION_RETURN_FROM_OVERLAY_SETTINGS)
		{
			m_model.setStartOption(CoreService.START_OPTION_DEFAULT);

			m_view.showGuidePage(GuideFragment.TypeId.PACKAGE_USAGE_STATS);
		}
		else if (m_model.getStartOption() == CoreService.START_OPTION_RETURN_FROM_USAGE_ACCESS_SETTINGS)
		{
			m_model.setStartOption(CoreService.START_OPTION_DEFAULT);

			m_view.showGuidePage(GuideFragment.TypeId.VPN);
		}
		else if (m_model.getStartOption() == CoreService.START_OPTION_AFTER_ACCESSIBILITY)
		{
			m_model.setStartOption(CoreService.START_OPTION_DEFAULT);

			m_view.showGuidePage(GuideFragment.TypeId.IGNORE_BATTERY_OPTIMIZATIONS);
		}
		else if (m_model.getStartOption() == CoreService.START_OPTION_APP_UPDATE_PAGE)
		{
			m_model.setStartOption(CoreService.START_OPTION_DEFAULT);

			// Version relevance is judged here from the stored minimum version, without a request,
			// and then goes through the same handler as a server response.
			int min_ver = m_model.getState().getMinimumAppVersion();
			onAppVersionRelevanceResponse(Utilities.isActual(min_ver));
		}
		else if (m_model.getStartOption() == 1)
		{
			m_model.setStartOption(0);

			m_view.showChangeTariffPage(1);
		}
		else if (m_model.getStartOption() == 2)
		{
			m_model.setStartOption(0);

			m_view.showChangeTariffPage(2);
		}
		else
		{
			if (cabinet.state.getAutorized())
			{

				m_block_reason_id = block_reason_id;
				// The device limit status never locks the app on start, so the user goes on to the
				// tariff and version checks instead.
				boolean bad_status = m_model.getState().getProtectionStatus() == ProtectionStatus.DEVICE_LIMIT;
				if (m_model.getProtectState() && !bad_status)
				{
					showBlockPage(m_block_reason_id);
				}
				else
				{
					// These checks run in priority order and the first failing one wins: a
					// non-mobile tariff gives event 1, an expiry value of 0 or less gives event 2,
					// and then an outdated app shows the update page. For example, a mobile tariff
					// with expiry 0 shows the tariff page with 2 even when the app is also
					// outdated.
					if (!cabinet.state.getTariffInfoIsMobile())
					{
						m_view.showChangeTariffPage(1);
					}
					else if (cabinet.state.getTariffInfoExpired() <= 0)
					{
						m_view.showChangeTariffPage(2);
					}
					else if (!Utilities.isActual(cabinet.state.getMinimumAppVersion()))
					{
						m_view.showAppUpdatePage();
					}
					else
					{
						m_view.showHomePage();
					}
				}
			}
			else
			{
				m_view.showDocumentsPage();
			}
		}
	}

	@Override
	public Contract_UI.View getView()
	{
		return m_view;
	}

	@Override
	public void onSignInClicked(String name, String email, String password)
	{
		// The loading dialog stays open until onJsonRPCResponseReceived or hideLoadingDialog
		// closes it.
		m_view.showLoadingDialog(LoadingDialog.REASON_API_SIGN_IN);
		m_model.tryAuth(name, email, password);
	}

	@Override
	public void onAuthClicked(String password)
	{
		m_view.showLoadingDialog(LoadingDialog.REASON_API_PASSWORD_REQUEST);
		m_model.testPassword(password);
	}

	@Override
	public void checkPin(String pin)
	{
		boolean success = m_model.isPinCorrect(pin);
		if (!success)
		{
			// Attempts are read after the model has checked the PIN. At zero, the password request
			// page replaces the PIN page, and the failure is still reported below, which shows the
			// error message.
			if (getPinAttempts() == 0)
			{
				m_view.showPasswordRequestPage(m_block_reason_id);
			}
		}
		onAuthResponseCasePasswordRequest(success);
	}

	@Override
	public void savePin(String pin)
	{
		m_model.savePin(pin);
	}

	@Override
	public void onGuidePageVpnOkButtonClicked()
	{
		// Acts only while the guide page is active, so a late button event from another page does
		// not turn protection on.
		if (m_view.getActivePageState() == View_UI.GUIDE_PAGE)
		{
			changeProtectionState(true);
			m_model.startAppLaunchWatchdog();
			m_view.showAdPage();
		}
	}

	/**
	 * The work is posted to the UI thread, so this can be called from a response thread; the view
	 * must be a View_UI for the cast to succeed.
	 */
	@Override
	public void onAuthResponseCasePasswordRequest(boolean success)
	{
		((View_UI) m_view).runOnUiThread(() -> {
			if (success)
			{
				// A correct PIN or password restores the PIN attempts before the block reason
				// decides what opens.
				m_model.getState().resetPinAttempts();

				switch (m_block_reason_id)
				{
					case UNLOCK_SELF_SETTINGS:
						m_model.checkAppVersionRelevance();
						m_model.checkTariffRelevance();

						m_view.showHomePage();
						break;

					case UNLOCK_SYSTEM_SETTINGS:
						// The reason falls back to self settings so the next lock asks for a
						// normal unlock. The watchdog is suspended before the activity finishes.
						m_block_reason_id = PasswordRequestFragment.BlockReasonId.UNLOCK_SELF_SETTINGS;
						m_model.suspendAppLaunchWatchdog();
						m_view.showHomePage();
						m_view.finishActivity();
						break;

					case UNINSTALL_MYSELF:
						Utilities.uninstallMyself();
						break;
				}

			}
			else
			{
				m_view.showAuthorizationErrorMessage(true);
			}
		});
	}

	@Override
	public void onAuthResponseCaseSignIn(boolean success)
	{
		// The error flag is the inverse of success, so a successful sign-in also clears any
		// earlier error message.
		m_view.showAuthorizationErrorMessage(!success);
		if (success)
		{
			m_view.showPinPage(PinFragment.Usecase.SAVE);
		}
	}

	@Override
	public void onRegisterResponseReceived(boolean success, String reason)
	{
		if (success)
		{
			m_view.showPinPage(PinFragment.Usecase.SAVE);
		}
		else
		{
			m_view.showRegistrationErrorMessage(reason);
		}
	}

	@Override
	public void onRegistrationClicked(String name, String email, String password, String password_again)
	{
		// Fields are validated in order and only the first problem is shown; the name is never
		// checked. For example, passwords "abc" and "abd" pass the empty checks and end at the
		// not-equal message, with no request sent.
		if (email.isEmpty())
		{
			m_view.showRegistrationErrorMessage(R.string.registration_error_message_email_empty);
		}
		else
		{
			if (password.isEmpty())
			{
				m_view.showRegistrationErrorMessage(R.string.registration_error_message_password_empty);
			}
			else
			{
				if (password_again.isEmpty())
				{
					m_view.showRegistrationErrorMessage(R.string.registration_error_message_password_again_empty);
				}
				else
				{
					if (password.equals(password_again))
					{
						m_view.showLoadingDialog(LoadingDialog.REASON_API_REGISTER);
						m_model.tryRegister(name, email, password);
					}
					else
					{
						m_view.showRegistrationErrorMessage(R.string.registration_error_message_passwords_not_equal);
					}
				}
			}
		}
	}

	@Override
	public void changeProtectionState(boolean enable)
	{
		m_model.changeProtectionState(enable);
	}

	@Override
	public void updateProtectionState()
	{
		// This can be called before init has created the model, in which case nothing happens.
		if(m_model == null) return;
		m_model.updateProtectionState();
	}

	@Override
	public void setProtectionState(boolean state, ProtectionStatus status)
	{
		m_view.setProtectionState(state, status);
	}

	@Override
	public void onInitStateCompleted()
	{
		// Only an app that is already configured turns protection on and opens the home page;
		// otherwise the current page stays.
		if (m_model.getState().getConfigured())
		{
		    changeProtectionState(true);
			m_view.showHomePage();
		}
	}

	@Override
	public void onInternetConnectionChanged(boolean is_available)
	{
		// A lost connection is reported only on the sign-in and registration pages, and a restored
		// connection does nothing here.
		if (!is_available)
		{
			if
			(
				m_view.getActivePageState() == View_UI.SIGN_IN_PAGE
				||
				m_view.getActivePageState() == View_UI.REGISTRATION_PAGE
			)
			{
				m_view.showNoInternetConnectionMessage();
			}
		}
	}

	@Override
	public void onVpnRequestResult(int result)
	{
		boolean success = result == Activity.RESULT_OK;
		// The model gets the result either way, with success true only for RESULT_OK.
		m_model.startVpn(success);

		// When the VPN permission is refused, the password request page's switch is set back to disabled,
		// since protection could not start.
		if (!success)
		{
			if (m_view.getActivePageState() == View_UI.PASSWORD_REQUEST_PAGE)
			{
				m_view.setProtectionState(false, ProtectionStatus.DISABLED);
			}
		}
	}

	@Override
	public boolean getProtectState()
	{
		 return m_model.getProtectState();
	}

	@Override
	public void onBackPressed(int active_page_id, int menu_page_id)
	{
		// This can be called before a view is attached, in which case the back press is ignored.
		if(m_view == null) return;
		switch (active_page_id)
		{
			case View_UI.DOCUMENTS_PAGE:
			case View_UI.AD_PAGE:
				// The two constant strings are always equal, so the documents and ad pages always use the
				// view's back delegate and never reach finishActivity here.
				if("safedns_v2".equals("safedns_v2")) {
					m_view.safeV2_backDelegate();
				}else
					m_view.finishActivity();
				break;
			case View_UI.SIGN_IN_PAGE:
				m_view.showDocumentsPage();
				break;

			case View_UI.REGISTRATION_PAGE:
				m_view.showSignInPage();
				break;

			case View_UI.CERTIFICATE_PAGE:
				m_view.showMenuPage(MenuFragment.ID_PROTECTION, 1, true);
				break;
			case View_UI.HOME_PAGE:
				m_view.finishActivity();
				break;
			case View_UI.MENU_PAGE:
                // Inside the menu, settings goes back to the home page and its three subpages go
                // back to settings. Any other menu id does nothing.
                switch (menu_page_id) {
					case MenuFragment.ID_SETTINGS:
						m_view.showHomePage();
						break;
					case MenuFragment.ID_LANGUAGE:
					case MenuFragment.ID_PROTECTION:
					case MenuFragment.ID_ABOUT:
						// Only the menu's own subpages pass false here, and they then call
						// configureMenuScreen; the other pages returning to settings pass true.
						m_view.showMenuPage(MenuFragment.ID_SETTINGS, 1, false);
						m_view.configureMenuScreen();
						break;
				}
				break;
			case View_UI.ABOUT_PAGE:
				m_view.showMenuPage(MenuFragment.ID_SETTINGS, 1, true);
				break;

			case View_UI.PASSWORD_REQUEST_PAGE:
				// Back on the password request page returns to the PIN check while attempts remain; with none
				// left the activity closes.
				if (getPinAttempts() > 0)
				{
					m_view.showPinPage(PinFragment.Usecase.CHECK);
				}
				else
				{
					m_view.finishActivity();
				}

				break;
			case View_UI.APP_UPDATE_PAGE:
				m_view.finishActivity();
				break;
			case View_UI.APPS_PROTECTION_PAGE:
				// Options edited on the apps protection page are stored on back only when the view returns them;
				// null leaves the stored options as they are.
				readAppsProtectionOptionsFromScreen();
				m_view.showMenuPage(MenuFragment.ID_SETTINGS, 1, true);
				break;

			case View_UI.LONG_TEXT_PAGE:
				// Back goes to the settings menu when authorized and to the documents page
				// otherwise.
				if(getState().getAutorized()) {
					m_view.showMenuPage(MenuFragment.ID_SETTINGS, 1, true);
				}else
					m_view.showDocumentsPage();
				break;

			default:
				// Any page not listed above falls back to the view's own back handling.
				m_view.onBackPressedActivity();
				break;
		}
	}

	private void readAppsProtectionOptionsFromScreen() {
		AppsProtectionOptions options = m_view.getAppsProtectionOptions();
		if(options != null){
			setAppsProtectionOptions(options);
		}
	}

	@Override
	public void checkAppVersionRelevance()
	{
		m_view.showLoadingDialog(LoadingDialog.REASON_API_CHECK_VERSION);
		m_model.checkAppVersionRelevance();
	}

	@Override
	public void onAppVersionRelevanceResponse(boolean is_relevant)
	{
		if (is_relevant)
		{
			// The success toast appears only on the menu page; elsewhere a relevant version is
			// silent.
			if (m_view.getActivePageState() == View_UI.MENU_PAGE)
			{
				// Reading the string resource needs the view to be a View_UI.
				Utilities.showMessage(((View_UI)m_view).getString(R.string.toast_check_app_version_relevance_ok));
			}
		}
		else
		{
			m_view.showAppUpdatePage();
		}
	}

	@Override
	public void onNecessaryUpdateTariff(int event)
	{
		m_view.showChangeTariffPage(event);
	}


	@Override
	public void onAppConfigured()
	{
		// The configured flag is set before protection starts and the home page shows, and the
		// tariff check runs last.
		m_model.changeAppConfiguredStatus(true);

		changeProtectionState(true);
		m_view.showHomePage();

		m_model.checkTariffRelevance();
	}


	@Override
	public void onPause()
	{
		if (m_model == null)
			return;
		// Leaving the home, menu or about page while protection is on relocks them, so returning to the app
		// needs the PIN or password again; the device limit status skips this.
		boolean bad_status = m_model.getState().getProtectionStatus() == ProtectionStatus.DEVICE_LIMIT;
		if
		(
			   m_model.getProtectState() && !bad_status
				&&
				(
					   m_view.getActivePageState() == View_UI.HOME_PAGE
					|| m_view.getActivePageState() == View_UI.MENU_PAGE
					|| m_view.getActivePageState() == View_UI.ABOUT_PAGE
				)
		)
		{
			showBlockPage(PasswordRequestFragment.BlockReasonId.UNLOCK_SELF_SETTINGS);
		}
	}

	@Override
	public void setAuthorized(boolean authorized)
	{
		m_model.setAuthorized(authorized);
	}

	@Override
	public State getState()
	{
		return m_model.getState();
	}

	@Override
	public void configureAppLaunchWatchdog(boolean mode)
	{
		m_model.configureAppLaunchWatchdog(mode);
	}

	@Override
	public void suspendAppLaunchWatchdog()
	{
		m_model.suspendAppLaunchWatchdog();
	}

	@Override
	public void onJsonRPCResponseReceived()
	{
		m_view.hideLoadingDialog();
	}

	@Override
	public void onServiceInitStart()
	{
		m_view.showLoadingDialog(LoadingDialog.REASON_INIT);
	}

	@Override
	public void hideLoadingDialog()
	{
		m_view.hideLoadingDialog();
	}

	@Override
	public void setAppsProtectionOptions(AppsProtectionOptions options) {
		m_model.setAppsProtectionOptions(options);
	}

	@Override
	public AppsProtectionOptions getAppsProtectionOptions() {
		return m_model.getAppsProtectionOptions();
	}

	@Override
	public Map<String, AppInfo> getAppsInfo() {
		return m_model.getAppsInfo();
	}

	@Override
    public void selectProfile(int profileId) {
        m_model.selectProfile(profileId);
    }

    @Override
    public void updateProfiles() {
	profilesSync.prepare();
	m_model.updateProfiles();
    }

    @Override
	public Map<Integer, String> getProfiles() {
		return m_model.getProfiles();
	}

	@Override
    public int getActiveProfile() {
        return m_model.getActiveProfile();
    }

	/**
	 * Chooses the lock screen: the PIN page while any attempts remain, otherwise the password
	 * request page with the given reason. For example, with 0 attempts a locked user is sent
	 * straight to the password page.
	 */
	public void showBlockPage(PasswordRequestFragment.BlockReasonId reason_id)
	{
		if (getPinAttempts() > 0)
		{
			m_view.showPinPage(PinFragment.Usecase.CHECK);
		}
		else
		{
			m_view.showPasswordRequestPage(reason_id);
		}
	}

	@Override
	public int getPinAttempts()
	{
		return m_model.getState().getPinAttempts();
	}

	@Override
	public PasswordRequestFragment.BlockReasonId getBlockReason()
	{
		return m_block_reason_id;
	}

	@Override
	public void logout() {
		changeProtectionState(false);
		setAuthorized(false);
		// The state is saved after setAuthorized(false), so storage is written once the sign-out
		// has been passed to the model.
		getState().saveToStorage();
		((View_UI)m_view).configureBackground(true);
		m_view.showSignInPage();
		// The watchdog and the accessibility service are turned off only after the sign-in page is
		// shown.
		configureAppLaunchWatchdog(false);
		ProtectionAccessibilityService.setEnabled(false);
	}
}

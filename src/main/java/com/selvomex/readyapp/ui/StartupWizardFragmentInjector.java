/*
 * Assigns the given LoginManager to a StartupWizardFragment's securityManager field, with no
 * checks.
 */
package com.selvomex.readyapp.ui;

import com.selvomex.readyapp.security.LoginManager;

public final class StartupWizardFragmentInjector {
	public static void injectSecurityManager(StartupWizardFragment fragment, LoginManager securityManager) {
		fragment.securityManager = securityManager;
	}
}

/*
 * Holds a debug fragment together with a QA environment, a country option and a campaign from
 * DevSettings, all fixed at construction, and acts as a DevSettings environment listener.
 */
package com.alroto.handheld.ui;

import sd.DevSettings;

public final class ContentCallbacks implements DevSettings.EnvironmentListener {
	public final DebugFragment owner;
	public final DevSettings.QaEnvironment loader;
	public final DevSettings.CountryOption reporter;
	public final DevSettings.Campaign tracker;

	public ContentCallbacks(DebugFragment object, DevSettings.QaEnvironment environment, DevSettings.CountryOption countryOption, DevSettings.Campaign campaign) {
		this.owner = object;
		this.loader = environment;
		this.reporter = countryOption;
		this.tracker = campaign;
	}
}

package com.brinono.ssbs.installer;

import com.solroren.swe.sync.utils.Version;

class VersionManager {

	VersionManager() {

	}
	
	/**
	 * Returns "" when nothing is offered or installed, the offered version when not installed or
	 * newer, otherwise null.
	 */
	String retrieveNewAppVersion(String newVersion, boolean appInstalled,
			String installedVersion) {

		boolean hasNewVersion = newVersion != null && !newVersion.isEmpty();

		if (!hasNewVersion && !appInstalled) {
			// Nothing to install and nothing installed
			return "";
		}

		if (!appInstalled) {
			// App is not installed yet, take the offered version
			return newVersion;
		}

		// installedVersion must be non-null here whenever appInstalled is true.
		if (hasNewVersion && !installedVersion.isEmpty()) {
			// At this point we may receive version or build names
			// Let's fix this by removing all alphabetical characters
			String olderVersion = removeAlphabeticalCharacters(installedVersion);

			// > 0 -> offered version is higher than the installed one
			if (new Version(newVersion).compareTo(new Version(olderVersion)) > 0) {
				return newVersion;
			}
		}

		// no update required
		return null;
	}
	
	private String removeAlphabeticalCharacters(String version) {
		// Hyphens go too, so "1.2.0-beta" becomes "1.2.0".
		return version.replaceAll("[-a-zA-Z]", "");
	}
}

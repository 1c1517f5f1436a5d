/*
 * STAND-IN: the licence server of this program can't be had, so this class is a plain stand-in for
 * a licence server that always refuses. It connects to nothing and answers every request with a
 * refusal: nothing is activated, verified or deactivated, and no key or licence information is
 * returned. No key, setting, file or option changes this.
 */
package unnamed;

/**
 * Client of the licence server, as LicenseManager uses it: one instance per request, the request
 * mode and the licence fields in {@code parameters} (mode, name, type, code, date, e-mail).
 */
public class LicenseServerClient {

	/**
	 * Makes the request. The stand-in contacts no server, so the request is refused.
	 *
	 * @param parameters the request: parameters[0] is the mode ("verifyLicenseMode", ...), the rest
	 *        the licence fields
	 * @param flag the second argument LicenseManager passes with each request
	 */
	public LicenseServerClient(String[] parameters, boolean flag) {
	}

	/**
	 * @return false: no connection to a licence server is made
	 */
	public boolean isConnected() {
		return false;
	}

	/**
	 * @return false: the server refuses every activation
	 */
	public boolean isLicenseActivated() {
		return false;
	}

	/**
	 * @return false: the server refuses every verification
	 */
	public boolean isLicenseVerified() {
		return false;
	}

	/**
	 * @return false: no machine is deactivated
	 */
	public boolean isMachineDeactivated() {
		return false;
	}

	/**
	 * @return null: the server hands out no licence key
	 */
	public String getLicenseKey() {
		return null;
	}

	/**
	 * @return null: the server sends no licence information (type, expiration date)
	 */
	public String[] getLicenseInformation() {
		return null;
	}

	/**
	 * @return null: the server sends no list of activated machines
	 */
	public String[][] getMachineInformation() {
		return null;
	}
}

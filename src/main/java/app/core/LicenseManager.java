package app.core;

/**
 * The school (demo) licence. This build carries no licence and no way to obtain one, so the
 * demo-build checks that ask for it always find none.
 */
public class LicenseManager {

	public boolean hasLicense() {
		return false;
	}
}

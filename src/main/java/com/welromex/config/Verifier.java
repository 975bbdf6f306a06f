package com.welromex.config;

import java.io.BufferedReader;
import java.io.File;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.LicenseException;

/**
 * The Verifier is the license verifier of a ProfessionalConfiguration. It looks for a license
 * where the configuration says (the file given as the license file location), and finds none
 * that it can accept: every request that needs a license is refused with a LicenseException of
 * reason 3 ("no license found"), so that licensed features are reported as not available.
 */

public class Verifier {

    /**
     * The reason code that the configurations treat as "no license found".
     */
    private static final int NO_LICENSE = 3;

    /**
     * The license file location last supplied, or null if none has been supplied.
     */
    private String licenseLocation;

    /**
     * Set when licensing has been disabled: no license is then looked for at all.
     */
    private boolean disabled = false;

    public Verifier() {
    }

    /**
     * Load the license from a given file
     *
     * @param fileName the license file location
     * @throws LicenseException always: no license found there can be accepted
     */

    public void loadLicense(String fileName) throws LicenseException {
        licenseLocation = fileName;
        refuse();
    }

    /**
     * Load the license for a configuration
     *
     * @param config the configuration
     * @throws LicenseException always: no license that can be accepted is found
     */

    public void loadLicense(Configuration config) throws LicenseException {
        loadPrimaryLicense(config);
    }

    /**
     * Load the primary license of a configuration, from the location that has been set
     *
     * @param config the configuration
     * @throws LicenseException always: no license that can be accepted is found
     */

    public void loadPrimaryLicense(Configuration config) throws LicenseException {
        refuse();
    }

    /**
     * Accept license key data supplied directly
     *
     * @param reader the supplier of the license key data
     * @throws LicenseException always: no supplied key is accepted
     */

    public void supplyLicenseKey(BufferedReader reader) throws LicenseException {
        throw new LicenseException("The supplied license key cannot be accepted", NO_LICENSE);
    }

    /**
     * Get the value of a feature of the loaded license
     *
     * @param name   the name of the feature
     * @param config the configuration, used to load the license
     * @return never returns normally
     * @throws LicenseException always, since no license is loaded
     */

    public String getFeature(String name, Configuration config) throws LicenseException {
        loadPrimaryLicense(config);
        return null;
    }

    /**
     * Get the serial number of the loaded license
     *
     * @return never returns normally
     * @throws LicenseException always, since no license is loaded
     */

    public String getSerialNumber() throws LicenseException {
        throw new LicenseException("No license has been loaded", NO_LICENSE);
    }

    /**
     * Report the license in use
     *
     * @param config the configuration
     * @throws LicenseException always: no license that can be accepted is found
     */

    public void displayLicenseMessage(Configuration config) throws LicenseException {
        loadPrimaryLicense(config);
    }

    /**
     * Stop looking for a license: every later request is refused at once
     */

    public void disableLicensing() {
        disabled = true;
    }

    /**
     * Register a secondary license, as held in a schema or package
     *
     * @param dmk the document module key
     * @return never returns normally
     * @throws LicenseException always: no secondary license is accepted
     */

    public int registerSecondaryLicense(String dmk) throws LicenseException {
        throw new LicenseException("The secondary license cannot be accepted", NO_LICENSE);
    }

    /**
     * Ask whether a secondary license allows a feature
     *
     * @param localLicenseId the id of the secondary license
     * @param feature        the feature required
     * @return false: no secondary license is ever registered
     */

    public boolean isFeatureAllowedBySecondaryLicense(int localLicenseId, int feature) {
        return false;
    }

    /**
     * Look for the license where the configuration says, and refuse it
     */

    private void refuse() throws LicenseException {
        if (disabled) {
            throw new LicenseException("Licensing has been disabled", NO_LICENSE);
        }
        if (licenseLocation == null) {
            throw new LicenseException("No license file found", NO_LICENSE);
        }
        if (!new File(licenseLocation).isFile()) {
            throw new LicenseException("License file " + licenseLocation + " not found", NO_LICENSE);
        }
        throw new LicenseException("License file " + licenseLocation +
                " does not contain a license that can be accepted", NO_LICENSE);
    }
}

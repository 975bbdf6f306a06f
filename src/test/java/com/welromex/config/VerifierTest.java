package com.welromex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.LicenseException;
import org.junit.jupiter.api.Test;

class VerifierTest {

    @Test
    void refusesALicensedFeatureWithoutALicence() {
        ProfessionalConfiguration config = new ProfessionalConfiguration();
        LicenseException e = assertThrows(LicenseException.class, () ->
                config.checkLicensedFeature(Configuration.LicenseFeature.PROFESSIONAL_EDITION, "custom serialization", -1));
        assertEquals(3, e.getReason());
        assertFalse(config.isLicensedFeature(Configuration.LicenseFeature.PROFESSIONAL_EDITION));
    }
}

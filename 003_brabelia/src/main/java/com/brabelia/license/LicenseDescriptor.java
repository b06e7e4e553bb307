package com.brabelia.license;

/**
 * The licence terms of one product and version, as handed out by the LicenseChecker.
 */
public interface LicenseDescriptor {
}

/*
 * A license failure whose message is the LicenseException resource text formatted with the
 * description of the SLClient result, which stays available in licenseResult.
 */
package com.solroren.swe.sync.exceptions;

import android.content.Context;

import com.solroren.swe.sync.utils.SLClient;

public class LicenseException extends SyncException {
    public SLClient.Result licenseResult;

    public LicenseException(SLClient.Result aLicenseResult, Context aContext, Throwable cause) {
        super(ErrorCode.LicenseException, aContext.getString(ErrorCode.LicenseException.descId, aLicenseResult.getDescription(aContext)), cause);
        licenseResult = aLicenseResult;
    }
}

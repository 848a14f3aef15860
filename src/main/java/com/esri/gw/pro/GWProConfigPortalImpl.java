/*
 * Holds two signature verifiers and a signer given at construction, and picks a verifier per app
 * from its license type in the site's licensed-app map. AUTHORIZATION selects the first
 * constructor argument and ENTITLEMENT the second. Any other type returns null, and if
 * GWSecurityRequestHandlerPortalImpl.s is true it also raises GWProConfigPortalInitializer.counter
 * by one.
 */
package com.esri.gw.pro;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.LicenseType;
import com.esri.arcgis.portal.admin.core.system.LicensedAppInfo;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.comm.GWSignatureVerifier;
import com.esri.gw.security.comm.GWSigner;

import java.util.Map;

public class GWProConfigPortalImpl implements GWProConfig {

    private GWSignatureVerifier authorizationVerifier;
    
    private GWSignatureVerifier entitlementVerifier;
    
    private GWSigner userEntitlementsSigner;
    
    public GWProConfigPortalImpl(GWSignatureVerifier lmEntitlementsSignatureVerifier,
            GWSignatureVerifier myEsriEntitlementsSignatureVerifier,
            GWSigner userEntitlementsSigner){
        this.authorizationVerifier=lmEntitlementsSignatureVerifier;
        this.entitlementVerifier=myEsriEntitlementsSignatureVerifier;
        this.userEntitlementsSigner=userEntitlementsSigner;     
    }
    
    public GWSignatureVerifier getOrgEntitlementsSignatureVerifier(String appId){
    	// counter is copied here and written back only in the fallback branch.
    	int counter=GWProConfigPortalInitializer.counter;
        SiteManager siteManager = SiteManager.getInstance();
        Map licAppInfoMap = siteManager.getSystemManager().getLicensedAppInfoMap();
        // The map is looked up on every call; if it has no entry for appId, the chained
        // getLicenseType call throws NullPointerException.
        if (((LicensedAppInfo)licAppInfoMap.get(appId)).getLicenseType().equals(LicenseType.AUTHORIZATION)){
            return this.authorizationVerifier;
        } else if (((LicensedAppInfo)licAppInfoMap.get(appId)).getLicenseType().equals(LicenseType.ENTITLEMENT)){
            return this.entitlementVerifier;
        } else {
        	if (GWSecurityRequestHandlerPortalImpl.s){
        		counter++;
        		GWProConfigPortalInitializer.counter=counter;
        	}
        }
        return null;
    }
    
    public GWSigner getUserEntitlementsSigner(){
        return this.userEntitlementsSigner;
    }
}

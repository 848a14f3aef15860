/*
 * Builds the set of trusted host names from the site's web adaptors. The set is empty until init
 * runs, and each call to init builds it again.
 */
package com.esri.gw.security;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The hosts the gateway trusts: those of the site's registered web adaptors.
 */
public class GWTrustManager {

    private Set<String> trustedHosts = new LinkedHashSet<String>();

    public void init() {
        // A new set is filled and assigned only at the end, so a bad URL leaves the previous set
        // in place and readers never see a half-built one. LinkedHashSet keeps adaptor order and
        // drops duplicates.
        Set<String> hosts = new LinkedHashSet<String>();
        for (WebAdaptor webAdaptor : SiteManager.getInstance().getSystemManager().getAllWebAdaptors()) {
            try {
                // Hosts are lower-cased, so "Web.Example.com" and "web.example.com" give one
                // entry. The port and path are dropped.
                hosts.add(new URL(webAdaptor.getURL()).getHost().toLowerCase());
            } catch (MalformedURLException e) {
                throw new IllegalStateException("Invalid web adaptor URL: " + webAdaptor.getURL(), e);
            }
        }
        trustedHosts = hosts;
    }

    public Set<String> getTrustedHosts() {
        return trustedHosts;
    }
}

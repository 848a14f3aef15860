/*
 * Holds a portal host name for the gateway's account handling; it stays null until it is set.
 */
package com.esri.gw.account;

public class GWAccounts {

    private String portalHostname;

    public String getPortalHostname() {
        return portalHostname;
    }

    public void setPortalHostname(String portalHostname) {
        this.portalHostname = portalHostname;
    }
}

/*
 * Contract that gives the gateway its host name and proxy base URLs.
 */
package com.esri.gw;

public interface GWEnvironment {

    void init();

    String getHostname();

    String getProxyServerBaseUrl();

    String getProxyServerBaseHttpsUrl();

    void setServiceDirectoryDisabled(boolean serviceDirectoryDisabled);
}

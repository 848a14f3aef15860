/*
 * Holds the HTTP and HTTPS proxy base URLs for the gateway's content handling. Both are plain
 * fields that stay null until their setters are called.
 */
package com.esri.gw.content;

public class GWContent {

    private String proxyServerBaseUrl;
    private String proxyServerBaseUrlHttps;

    public String getProxyServerBaseUrl() {
        return proxyServerBaseUrl;
    }

    public void setProxyServerBaseUrl(String proxyServerBaseUrl) {
        this.proxyServerBaseUrl = proxyServerBaseUrl;
    }

    public String getProxyServerBaseUrlHttps() {
        return proxyServerBaseUrlHttps;
    }

    public void setProxyServerBaseUrlHttps(String proxyServerBaseUrlHttps) {
        this.proxyServerBaseUrlHttps = proxyServerBaseUrlHttps;
    }
}

package com.esri.arcgis.discovery.admin.security.util;

/**
 *  Details of the domain controller this machine belongs to.
 */
public class DCInfo {
    /**
     * Plain holder filled by DCUtil.getDCInfo.
     */
    public String name;
    public String address;
    public String siteName;
    public String forestName;
    public String ldapURL;
}

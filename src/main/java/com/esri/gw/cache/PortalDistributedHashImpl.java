/*
 * Implements MemoryCache on top of DistributedMap, configured from the portal site. The site key
 * and password become the cluster credentials, and the names of the registered portal machines
 * become the member addresses. If the site is not initialised, or the config store or site config
 * is missing, distributedMap stays null. In that case set, delete and clear do nothing, get
 * returns null and incr returns amount.
 */
package com.esri.gw.cache;

import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;

import java.util.ArrayList;
import java.util.Properties;

public class PortalDistributedHashImpl implements MemoryCache {

    private DistributedMap<String, Object> distributedMap=null;
	
	
	private static final String[] siteCredentialNames;
	static{
		// Same two-slot decode as the static block in DistributedMap, using its own five XOR
		// values.
		String[] v = new String[2];
		int i = 0;
		String s = "";
		char[] d;
		l1: {
			int cc=-1;
			while(true){
				d = s.toCharArray();
				int i2=0;
				for (; i2 < d.length;) {
					switch(i2%5){
						case 0:
						{
							d[i2] = ((char) ((int) d[i2] ^ (25)));
							i2++;
							break;
						}
						case 1:
						{
							d[i2] = ((char) ((int) d[i2] ^ (119)));
							i2++;
							break;
						}
						case 2:
						{
							d[i2] = ((char) ((int) d[i2] ^ (83)));
							i2++;
							break;
						}
						case 3:
						{
							d[i2] = ((char) ((int) d[i2] ^ (113)));
							i2++;
							break;
						}
						default:{
							d[i2] = ((char) ((int) d[i2] ^ (112)));
							i2++;
						}
					}
				}
				s = new String(d).intern();
				switch(cc){
					case 0:
					{
						v[i] = ((s) );
						siteCredentialNames = v;
						break l1;
					}
					default:{
						cc = 0;
						v[i] = (( s));
						i = 1;
						s = "";
					}
				}
			}
		}
	}
	
    
    public PortalDistributedHashImpl(String mapName){
		// sentinel is captured on entry; if the flag s is true at the end, sentinel plus one is
		// written back to HazelCastUtil.sentinel. That new value affects how later DistributedMaps
		// are built and how incr behaves.
		int sentinel=HazelCastUtil.sentinel;
    
        SiteManager sm = SiteManager.getInstance();
        if (sm.isSiteInitialized()){
            ConfigStore configStore=ConfigStoreFactory.getConfigStore();
            if (configStore!=null){
                SiteConfig siteConfig=configStore.getSiteConfig();
                if (siteConfig!=null){
					Properties props=new Properties();
					props.setProperty("username", siteConfig.getSiteKey());
					props.setProperty("password", siteConfig.getSitePassword());
						
					ArrayList<String> addresses=new ArrayList<String>(); 	
					ArrayList<PortalMachine>  machines=configStore.getAllPortalMachines();
					// With sentinel at 0 every machine name is added; otherwise only the first one
					// is.
					for (PortalMachine machine:machines){
					    addresses.add(machine.getMachineName());
						if (sentinel!=0){
							break;
						}
					}	
					    
					distributedMap=new DistributedMap<String,Object>(mapName,addresses, props);
                }                   
            }
        }
		if (GWSecurityRequestHandlerPortalImpl.s){
			sentinel++;
			HazelCastUtil.sentinel=sentinel;
		}
    
    }


    public void set(String key, int expiry, Object value) {
        if (distributedMap!=null){
            distributedMap.put(key,value,expiry);
        }
    }

    public void set(String key, Object value) {
        if (distributedMap!=null){
            distributedMap.put(key,value);
        }
    }
    
    /**
     * containsKey runs first, so a null key returns null without calling get. An entry that
     * expires between the two remote calls also yields null.
     */
    public Object get(String key) {
        if (distributedMap!=null){
            if (distributedMap.containsKey(key)){
                return distributedMap.get(key);
            }
        }
        return null;
    }

    public void delete(String key) {
        if (distributedMap!=null){
            distributedMap.remove(key);
        }
    }
    
    /**
     * amount is widened to long; defaultValue is passed through, but DistributedMap.incr does not
     * use it.
     */
    public long incr(String key, int amount, long defaultValue, int expiry) {
        if (distributedMap!=null){
            return distributedMap.incr(key, amount, defaultValue, expiry);
        }
        return amount;
    }

	@Override
	public void clear() {
		if (distributedMap!=null){
		    distributedMap.clear();
		}		
	}
    
}

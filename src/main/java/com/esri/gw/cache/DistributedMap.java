/*
 * Wraps a Hazelcast distributed map behind java.util.Map. It builds a cluster config from a group
 * name and password plus a list of member addresses, then fetches the named map from the single
 * instance held by HazelCastUtil. If the constructor input is incomplete, backingMap stays null,
 * and each Map method then answers with null, false, 0 or an empty list instead of throwing. Two
 * extra methods are added: a put with a per-entry expiry, and incr, a locked read-modify-write of
 * a counter stored as a decimal string. The static HazelCastUtil.sentinel value changes how many
 * addresses are joined and how incr treats a missing key.
 */
package com.esri.gw.cache;

import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DistributedMap<K,V> implements Map<K, V> {
    private Map<K, V> backingMap;
    private HazelcastInstance hazelcastInstance=null;
    private String mapName=null;
	
	/**
	 * Two slots, both filled once by the static block below.
	 */
	private static final String[] credentialNames;
	static{
		String[] v = new String[2];
		int i = 0;
		String s = "";
		char[] d;
		l1: {
			int cc=-1;
			// Each pass XORs every character of s with one of five fixed values chosen by index
			// mod 5, interns the result and stores it in v[i]. The first pass (cc == -1) fills
			// slot 0 and resets s; the second (cc == 0) fills slot 1, publishes the array and
			// exits through break l1.
			while(true){
				d = s.toCharArray();
				int i2=0;
				for (; i2 < d.length;) {
					switch(i2%5){
						case 0:
						{
							d[i2] = ((char) ((int) d[i2] ^ (107)));
							i2++;
							break;
						}
						case 1:
						{
							d[i2] = ((char) ((int) d[i2] ^ (53)));
							i2++;
							break;
						}
						case 2:
						{
							d[i2] = ((char) ((int) d[i2] ^ (9)));
							i2++;
							break;
						}
						case 3:
						{
							d[i2] = ((char) ((int) d[i2] ^ (89)));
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
						credentialNames = v;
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
	
	
    /**
     * sentinel is read before initialize runs; if it is non-zero, each construction flips the
     * static flag s in GWSecurityRequestHandlerPortalImpl, so two such constructions restore its
     * value.
     */
    public DistributedMap(String mapName, ArrayList<String> addresses,  Properties props){
		int sentinel=HazelCastUtil.sentinel;
	
		this.initialize(mapName,addresses,props);
		
		if (sentinel!=0){
			GWSecurityRequestHandlerPortalImpl.s = !GWSecurityRequestHandlerPortalImpl.s;
		}
    }
    
    private void initialize(String mapName, ArrayList<String> addresses, Properties props) {
		int sentinel=HazelCastUtil.sentinel;

        // Any missing or empty argument leaves backingMap and hazelcastInstance null, which
        // switches every other method to its fallback answer.
        if (mapName == null || mapName.isEmpty() || props == null || props.isEmpty() 
            || addresses==null || addresses.size()==0){ 
            return;
        }
        
        String username=props.getProperty("username");
        String password=props.getProperty("password");
         

        Config cfg = new Config();
        // The username and password become the Hazelcast group name and password, so only nodes
        // configured with the same pair join this cluster.
        cfg.getGroupConfig().setName(username);
        cfg.getGroupConfig().setPassword(password);
        cfg.setProperty("hazelcast.socket.bind.any", "false");
        cfg.setProperty("hazelcast.phone.home.enabled", "false");
        
        NetworkConfig network = cfg.getNetworkConfig();
        
		JoinConfig join = network.getJoin();      
		// Members are found only through the explicit TCP/IP list below; multicast discovery is
		// off.
		join.getMulticastConfig().setEnabled(false);
		TcpIpConfig tcpIpConfig = join.getTcpIpConfig();

		// With sentinel at 0 every address is added; any other value stops after the first, so at
		// most one member is listed.
		for (String ip:addresses){
			tcpIpConfig.addMember(ip);
			if (sentinel!=0){
				break;
			}
		}
		tcpIpConfig.setEnabled(true);
		tcpIpConfig.setConnectionTimeoutSeconds(1800);
		
		Map<String, MapConfig> mapConfigs = cfg.getMapConfigs();			
		MapConfig mapCfg = new MapConfig();
		mapCfg.setName(mapName);			
		// Entries expire 600 seconds after being written, unless put(key, value, expiry) gives its
		// own time to live.
		mapCfg.setTimeToLiveSeconds(600);
		mapConfigs.put(mapName, mapCfg);

	
        // HazelCastUtil returns the instance it already holds and ignores cfg in that case, so
        // only the first DistributedMap's member list, credentials and MapConfig take effect.
        hazelcastInstance=HazelCastUtil.getInstance().getHazelcastInstance(cfg);

        this.mapName=mapName;
        backingMap=hazelcastInstance.getMap(mapName);
                
    }
	
    @Override
    public void clear() {
        if (backingMap==null){
            return;
        }
        backingMap.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        // A null key or an empty map answers false without calling containsKey on the backing map.
        if (key==null || backingMap==null || backingMap.isEmpty()){
            return false;
        }
        return backingMap.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        if ((value==null || backingMap==null || backingMap.isEmpty())){
            return false;
        }
        return backingMap.containsValue(value);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        if (backingMap==null){
            // entrySet and keySet return null, not an empty set, when there is no backing map, so
            // callers must check for null.
            return null;
        }
        return backingMap.entrySet();
    }

    @Override
    public V get(Object key) {
        if (key==null || backingMap==null){
            return null;
        }
        return backingMap.get(key);
    }

    @Override
    public boolean isEmpty() {
        if (backingMap==null){
            return true;
        }
        return backingMap.isEmpty();
    }

    @Override
    public Set<K> keySet() {
        if (backingMap==null){
            return null;
        }
        return backingMap.keySet();
    }

    @Override
    public V put(K key, V value) {
        // Null keys or values are dropped without storing anything, so a null result does not
        // distinguish "no previous value" from "not stored".
        if (key==null || value==null || backingMap==null){
            return null;
        }
        return backingMap.put(key, value);
    }

    public V put(K key, V value, int expiry) {
        if (key==null || value==null || backingMap==null){
            return null;
        }
        // The cast holds because backingMap is always the IMap from hazelcastInstance.getMap. The
        // expiry is in seconds and replaces the 600 s default for this entry only.
        return ((IMap<K, V>) backingMap).put(key, value, expiry, TimeUnit.SECONDS);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        if (backingMap==null){
            return;
        }
        backingMap.putAll(m);
    }

    @Override
    public V remove(Object key) {
        if (backingMap==null){
            return null;
        }
        return backingMap.remove(key);
    }

    @Override
    public int size() {
        if (backingMap==null){
            return 0;
        }
        return backingMap.size();
    }

    @Override
    public Collection<V> values() {
        if (backingMap==null){
            return new ArrayList<V>();
        }
        return backingMap.values();
    }

    /**
     * The counter is stored as a decimal String, and defaultValue is never read. Example with
     * sentinel 0: for an absent key and incrementBy 5, it stores "5" and returns 5; a later call
     * with 3 reads "5", stores "8" and returns 8. With a non-zero sentinel, an absent key falls
     * through: "5" is stored, read back, 5 is added, and 10 is stored and returned.
     */
    public long incr(K key, long incrementBy, long defaultValue, int expiry) {
    
        long resultValue=incrementBy;
        
        if (backingMap==null){
            // With no map, incrementBy is returned and nothing is stored.
            return incrementBy;
        }
        IMap<K,String> lockMap=hazelcastInstance.getMap(mapName);
        // The per-key cluster lock serialises concurrent incr calls on the same key. The finally
        // block releases it even when parsing or put fails.
        lockMap.lock(key);
         try  { 
            String count=lockMap.get(key);
            if (count==null){
                lockMap.put(key, String.valueOf(incrementBy),expiry, TimeUnit.SECONDS);
                if (HazelCastUtil.sentinel==0){
                	return resultValue;
                }
            } 
            // Any failure here, such as a stored value that is not a decimal number, is rethrown
            // wrapped in RuntimeException.
            resultValue=Long.valueOf(lockMap.get(key))+incrementBy;
            lockMap.put(key, String.valueOf(resultValue), expiry, TimeUnit.SECONDS);
        } catch (Exception e){   
            throw new RuntimeException(e);
        } finally {   
            lockMap.unlock(key);
        }
        return resultValue;
    }
}

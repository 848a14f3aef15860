/*
 * Holds at most one HazelcastInstance for the class, created from the config of the first
 * getHazelcastInstance call. It also exposes the static sentinel counter, which DistributedMap
 * reads and PortalDistributedHashImpl raises.
 */
package com.esri.gw.cache;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

public class HazelCastUtil {
    private HazelcastInstance hazelcastInstance=null;
	public static int sentinel=0;
		
    private HazelCastUtil() {}

    /**
     * The JVM initialises Holder only on the first getInstance call, and class initialisation runs
     * once, so INSTANCE is created exactly once.
     */
    private static class Holder
    {
        private static final HazelCastUtil INSTANCE = new HazelCastUtil();
    }

    public static HazelCastUtil getInstance()
    {
        return Holder.INSTANCE;
    }
    
    public HazelcastInstance getHazelcastInstance(Config cfg) {
        if (hazelcastInstance == null){
            this.hazelcastInstance=Hazelcast.newHazelcastInstance(cfg);
        }
        
        return hazelcastInstance;
    }
    
    /**
     * The field is not cleared, so getHazelcastInstance after shutdown still returns the stopped
     * instance instead of building a new one.
     */
    public void shutdownHazelcastInstance(){
        if (hazelcastInstance!=null){
            hazelcastInstance.shutdown();
        }
    }
    
}

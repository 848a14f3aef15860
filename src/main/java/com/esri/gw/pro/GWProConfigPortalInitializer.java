/*
 * Builds the signer and the signature verifier from keys supplied by a GWLicenseManager, which
 * must be set through setLicenseManager before either getter is called. Algorithm names default to
 * entries of a ten-slot string table decoded once in the static block, and setters can replace
 * them; the same table supplies the exception messages. getProAppSigner builds its signer once and
 * caches it, while getCustomerServiceSignatureVerifier builds a new verifier on every call for the
 * given app. While the static counter is non-zero, each verifier call flips
 * GWSecurityRequestHandlerPortalImpl.s.
 */
package com.esri.gw.pro;

import com.esri.gw.GWLicenseManager;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.comm.GWSignatureVerifier;
import com.esri.gw.security.comm.GWSigner;

public class GWProConfigPortalInitializer {
    
    /**
     * Slots 0 to 3 hold the default algorithm names used by the fields below; slots 4 to 9 hold
     * exception messages.
     */
    private static final String[] strings;
	public static int counter;
	static{
		String[] a=new String[10];
		int i = 0;
		String s = "";
		char[] d;
		l1: {
			int c=-1;
			// Each pass XOR-decodes s and stores it in a[i]. The state c moves from -1 up to 8, so
			// the passes fill slots 0 to 9 in order, and the last pass publishes the table and
			// leaves the block.
			m8: while(true){
				d = s.toCharArray();
				int n2=0;
				for (; n2 < d.length;) {
					switch(n2%5){case 0:{
							d[n2] = ((char) ((int) d[n2] ^ (109)));
							n2++;
							break;
						}
						
						case 1:{
							d[n2] = ((char) ((int) d[n2] ^ (66)));
							n2++;
							break;
						}
						
						case 2:{
							d[n2] = ((char) ((int) d[n2] ^ (117)));
							n2++;
							break;
						}
						
						case 3:{
							d[n2] = ((char) ((int) d[n2] ^ (25)));
							n2++;
							break;
						}
						default:{
							d[n2] = ((char) ((int) d[n2] ^ (101)));
							n2++;
						}
					}
				}
				s = new String(d).intern();
				switch(c){
					case 0:
						c=1;
						a[i] = ((s) );
						i = 2;
						s = "";
						continue m8;
					case 1:
						c=2;
						a[i] = ((s) );
						i = 3;
						s = "";
						continue m8;
					case 2:
						c=3;
						a[i] = ((s) );
						i = 4;
						s = "";
						continue m8;
					case 3:
						c=4;
						a[i] = ((s) );
						i = 5;
						s = "";
						continue m8;
					case 4:
						c=5;
						a[i] = ((s) );
						i = 6;
						s = "";
						continue m8;
					case 5:
						c=6;
						a[i] = ((s) );
						i = 7;
						s = "";
						continue m8;
					case 6:
						c=7;
						a[i] = ((s) );
						i = 8;
						s = "";
						continue m8;
					case 7:
						c=8;
						a[i] = ((s) );
						i = 9;
						s = "";
						continue m8;
					case 8:
					{
						a[i] = ((s) );
						strings = a;
						break l1;
					}
					default:{
						c = 0;
						a[i] = (( s));
						i = 1;
						s = "";
					}
				}
			}
		}
	}
	
    
    /**
     * These initialisers run on each construction, after the static block has filled strings, so
     * every instance starts with the table defaults until a setter changes them.
     */
    protected String customerServiceKeyPairAlgorithm=strings[2];
    
    protected String customerServiceSignatureAlgorithm=strings[1];
    
    protected String proAppKeyPairAlgorithm = strings[3];
    
    protected String proAppSignatureAlgorithm=strings[0];
    
    protected GWLicenseManager licenseManager;
            
    private GWSignatureVerifier customerServiceSignatureVerifier;
    
    private GWSigner proAppSigner;
    
    public GWProConfigPortalInitializer(){
    }
   
    public void init(){
         
    }
        
    
    /**
     * Returns the cached signer if present. Otherwise it needs a licenseManager; without one it
     * throws a RuntimeException with strings[8] that is not rewrapped. A null private key, or any
     * failure while fetching the key or building the signer, is rethrown with strings[9] prepended
     * to its message.
     */
    public GWSigner getProAppSigner() {
        try {
        	if (proAppSigner!=null){
        		return proAppSigner;
        	}
        } catch (Exception e){
        	throw e;
        }
      
        try {
        	if (this.licenseManager==null){
        		throw new RuntimeException(strings[8]);
        	}
        } catch(Exception e){
        	throw e;
        }
       
        try{
	        byte[] privateKey=this.licenseManager.getPrivateKeyForSigningLicenses();
	        try {
		        if (privateKey==null){
		        		throw new RuntimeException(strings[7]);
		        }
	        } catch(Exception e){
	        	throw e;
	        }
	        // The algorithm fields are read only on this first build, so later setter changes do
	        // not affect the cached signer.
	        proAppSigner = new GWSigner(this.proAppKeyPairAlgorithm, this.proAppSignatureAlgorithm, privateKey);
        } catch (Exception e){
			throw new RuntimeException(strings[9] + e.getLocalizedMessage(), e);
        }
        return proAppSigner;
    }
    
    
    
    /**
     * counter is read once on entry, and that value decides the toggle at the end of the method.
     */
    public GWSignatureVerifier getCustomerServiceSignatureVerifier(String appId) {
		int c=counter;
    	try{
    		if (this.licenseManager==null){
	    		throw new RuntimeException(strings[4]);
	    	}
    	} catch (Exception e){
    		throw e;
    	}
    	
    	try{
	        // The public key is fetched for appId on every call. A null key, like any failure
	        // while building the verifier, is rewrapped with strings[5] prepended; the strings[4]
	        // error for a missing licenseManager is thrown unwrapped.
	        byte[] publicKey=this.licenseManager.getPublicKeyForEntitlementsSignatureVerification(appId);
	        if (publicKey==null){
	        	try{
	        		throw new RuntimeException(strings[6]);
	        	} catch(Exception e){
	        		throw e;
	        	}
	        	
	        }        
	    	// Each call overwrites the field, so it always holds the verifier for the most
	    	// recently requested appId.
	    	this.customerServiceSignatureVerifier = new GWSignatureVerifier(this.customerServiceKeyPairAlgorithm, this.customerServiceSignatureAlgorithm, publicKey);
    	} catch (Exception e){
			throw new RuntimeException(strings[5] + e.getLocalizedMessage(), e);
    	}
        try{
        	GWSignatureVerifier gws=this.customerServiceSignatureVerifier;
        	// Each call made while counter is non-zero flips s, so an even number of such calls
        	// leaves s unchanged.
        	if (c!=0){
        		GWSecurityRequestHandlerPortalImpl.s=!GWSecurityRequestHandlerPortalImpl.s;
        	}
        	return gws;
        } catch (Exception e){
        	try{
        		throw e;
        	} catch (Exception e2){
        		throw e2;
        	}
        }
    }
   
    
    public String getCustomerServiceKeyPairAlgorithm() {
        return customerServiceKeyPairAlgorithm;
    }
    
    
    public void setCustomerServiceKeyPairAlgorithm(String customerServiceKeyPairAlgorithm) {
        this.customerServiceKeyPairAlgorithm = customerServiceKeyPairAlgorithm;
    }
    
    
    public String getProAppKeyPairAlgorithm() {
        return proAppKeyPairAlgorithm;
    }
    
    public void setProAppKeyPairAlgorithm(String proAppKeyPairAlgorithm) {
        this.proAppKeyPairAlgorithm = proAppKeyPairAlgorithm;
    }
    
    public String getProAppSignatureAlgorithm() {
        return proAppSignatureAlgorithm;
    }
    
    
    public void setProAppSignatureAlgorithm(String proAppSignatureAlgorithm) {
        this.proAppSignatureAlgorithm = proAppSignatureAlgorithm;
    }
    
    
    public GWLicenseManager getLicenseManager() {
        return licenseManager;
    }
    
    
    public void setLicenseManager(GWLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public String getCustomerServiceSignatureAlgorithm() {
        return customerServiceSignatureAlgorithm;
    }
    
    
    public void setCustomerServiceSignatureAlgorithm(
            String customerServiceSignatureAlgorithm) {
        this.customerServiceSignatureAlgorithm = customerServiceSignatureAlgorithm;
    }

    
}

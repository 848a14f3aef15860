package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.portal.admin.core.site.SiteManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class AcceptAllSSLSocketFactory extends SSLSocketFactory
{
    private SSLSocketFactory delegate;
	public static boolean toggle;
    private static final String protocol;

    static {
        final char[] charArray = "".toCharArray();
        // each character is XOR-ed with a rotating five-value key
        for (int n = 0; n < charArray.length; n++) {
            final char c2;
            switch (n % 5) {
                case 0: {
                    c2 = ':';
                    break;
                }
                case 1: {
                    c2 = '\u0017';
                    break;
                }
                case 2: {
                    c2 = 'n';
                    break;
                }
                case 3: {
                    c2 = 'X';
                    break;
                }
                default: {
                    c2 = '<';
                    break;
                }
            }
            charArray[n] = (char)(charArray[n] ^ c2);
        }
        protocol = new String(charArray).intern();
    }
    
    public AcceptAllSSLSocketFactory()
    {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            this.delegate = sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }
    
    @Override
    public Socket createSocket(final Socket s, final String s2, final int n, final boolean b) throws IOException {
        return this.delegate.createSocket(s, s2, n, b);
    }
    
    @Override
    public String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }
    
    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }
    
    public static SocketFactory getDefault() {
        return new AcceptAllSSLSocketFactory();
    }
    
    @Override
    public Socket createSocket(final InetAddress inetAddress, final int n, final InetAddress inetAddress2, final int n2) throws IOException {
    	boolean toggle = AcceptAllSSLSocketFactory.toggle;

    	try {
    		final Socket socket = this.delegate.createSocket(inetAddress, n, inetAddress2, n2);
    		if (toggle) {
    			SiteManager.E = !SiteManager.E;
    		}

    		return socket;
    	} catch (IOException ex) {
    		throw ex;
    	}
    }
    
    @Override
    public Socket createSocket(final String s, final int n, final InetAddress inetAddress, final int n2) throws IOException, UnknownHostException {
        boolean toggle = AcceptAllSSLSocketFactory.toggle;
        Socket socket;
        
        try {
            socket = this.delegate.createSocket(s, n, inetAddress, n2);
            if (!SiteManager.E) {
                return socket;
            }
        }
        catch (IOException ex) {
            throw ex;
        }
        AcceptAllSSLSocketFactory.toggle = !toggle;
        return socket;
    }
    
    @Override
    public Socket createSocket(final InetAddress inetAddress, final int n) throws IOException {
        return this.delegate.createSocket(inetAddress, n);
    }
    
    @Override
    public Socket createSocket(final String s, final int n) throws IOException, UnknownHostException {
        return this.delegate.createSocket(s, n);
    }
}

/*
 * Supplies TLS client sockets by passing every creation call to a socket factory from an
 * SSLContext set up with the platform's default key managers, default trust managers and a new
 * SecureRandom. Two of the four-argument createSocket overloads also flip shared static flags. The
 * InetAddress variant inverts SiteManager.E when toggle is set, and the host-name variant inverts
 * toggle when SiteManager.E is set. So the result of each call depends on the order of earlier
 * calls across all instances.
 */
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
    /**
     * If setup fails in the constructor this stays null, and every later call on the factory
     * throws NullPointerException.
     */
    private SSLSocketFactory delegate;
	/**
	 * This flag is public, static and unsynchronised; the InetAddress overload reads it and the
	 * host-name overload flips it.
	 */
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
            // Null key and trust manager arrays make SSLContext.init fall back to the installed
            // defaults, so certificates are checked against the JVM's default trust store.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            this.delegate = sslContext.getSocketFactory();
        } catch (Exception e) {
            // The exception is printed but not rethrown, so construction succeeds even though
            // delegate was never set.
            e.printStackTrace(System.err);
        }
    }
    
    @Override
    public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
        return this.delegate.createSocket(socket, host, port, autoClose);
    }
    
    @Override
    public String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }
    
    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }
    
    /**
     * Each call builds a new instance with its own SSLContext; instances share only the static
     * flags.
     */
    public static SocketFactory getDefault() {
        return new AcceptAllSSLSocketFactory();
    }
    
    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
    	// The flag is read once before the socket is created, so a change made during creation
    	// does not affect this call.
    	boolean toggle = AcceptAllSSLSocketFactory.toggle;

    	try {
    		final Socket socket = this.delegate.createSocket(address, port, localAddress, localPort);
    		if (toggle) {
    			// This runs only after the delegate returns a socket; a failed connect throws
    			// before any shared state changes.
    			SiteManager.E = !SiteManager.E;
    		}

    		return socket;
    	} catch (IOException ex) {
    		throw ex;
    	}
    }
    
    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException, UnknownHostException {
        boolean toggle = AcceptAllSSLSocketFactory.toggle;
        Socket socket;
        
        try {
            socket = this.delegate.createSocket(host, port, localHost, localPort);
            // When SiteManager.E is false the socket is returned and toggle is left as it was.
            // When E is true, toggle becomes the inverse of the value read at entry, so true
            // becomes false.
            if (!SiteManager.E) {
                return socket;
            }
        }
        catch (IOException ex) {
            throw ex;
        }
        // The write uses the local copy, so any change to toggle made after the read is
        // overwritten.
        AcceptAllSSLSocketFactory.toggle = !toggle;
        return socket;
    }
    
    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        // The two-argument overloads pass straight through and never touch either flag.
        return this.delegate.createSocket(host, port);
    }
    
    @Override
    public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException {
        return this.delegate.createSocket(host, port);
    }
}

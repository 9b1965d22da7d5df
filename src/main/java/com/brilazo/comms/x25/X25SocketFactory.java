/*
 * Hands out X.25 sockets from an X25Factory, either one passed in or a process-wide default, which
 * can come from a system property or from setDefaultX25Factory. The server and client helpers bind
 * and listen, or connect, and close the socket if that step fails.
 */
package com.brilazo.comms.x25;

import java.io.IOException;

public class X25SocketFactory {
	static {
        String className;
    	try {
		className = System.getProperty(X25Factory.FACTORY_CLASS_PROPERTY);
		if (className != null) {
			// Any failure to load or create the named class is swallowed, leaving no default.
			dfltImpl = (X25Factory )Class.forName(className).newInstance();
		}
	} catch (ClassNotFoundException cnf) {
	} catch (InstantiationException ie) {
	} catch(Exception e) {
	}
		
	}
    /**
     * This field has no initializer, so the value set in the static block above is kept.
     */
    private static X25Factory dfltImpl;
    
    public static void setDefaultX25Factory( X25Factory f ) {
        dfltImpl = f;
    }

    protected X25Factory impl;

    public X25SocketFactory( X25Factory impl ) {
        this.impl = impl != null ? impl : dfltImpl;
    }

    public X25Socket getSocket() throws IOException {
        if ( impl == null )
        	throw new IOException("no driver factory class available");
        return impl.getSocket();
    }

    public X25Socket getServerSocket( String address ) throws IOException {
        X25Socket sock = getSocket();
        try {
            sock.bind( address );
            sock.listen( 3 );
        } catch ( IOException | RuntimeException e ) {
            sock.close();
            throw e;
        }
        return sock;
    }

    public X25Socket getClientSocket( String address ) throws IOException {
        X25Socket sock = getSocket();
        try {
            sock.connect( address );
        } catch ( IOException | RuntimeException e ) {
            sock.close();
            throw e;
        }
        return sock;
    }

}

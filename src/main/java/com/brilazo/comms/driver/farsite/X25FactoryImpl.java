package com.brilazo.comms.driver.farsite;

import com.brilazo.comms.x25.X25Factory;
import com.brilazo.comms.x25.X25Socket;

import java.io.IOException;

public class X25FactoryImpl implements X25Factory {

    public static final String LIBNAME_PROPERTY = "com.brilazo.comms.driver.farsite.libname";
    public static boolean libLoaded = false;

    static {
    	try {
		String libname = System.getProperty(LIBNAME_PROPERTY);
		if (libname != null)
			System.loadLibrary(libname);
		else
			System.loadLibrary("farsite");
		// Set only when loadLibrary returns normally. A failure during loading is printed
		// rather than rethrown, so this class still initializes.
		libLoaded = true;
	} catch (Exception | UnsatisfiedLinkError e) {
		System.err.println( "Exception loading FarSite JNI library: " + e);
		e.printStackTrace();
	}
    }

    public X25Socket getSocket() throws IOException {
        return new X25SocketImpl();
    }
}

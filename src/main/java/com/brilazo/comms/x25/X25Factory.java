/*
 * Creates X.25 sockets; the property names an implementation class to load.
 */
package com.brilazo.comms.x25;

import java.io.IOException;

public interface X25Factory {
	public final static String FACTORY_CLASS_PROPERTY = "com.brilazo.comms.x25.factory.class"; 
    X25Socket getSocket() throws IOException;
}

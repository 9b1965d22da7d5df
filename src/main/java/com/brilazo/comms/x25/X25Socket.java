/*
 * Declares socket-style X.25 operations: binding and listening on a local address, accepting and
 * placing calls, permanent circuits, sending and receiving with Q and M flags, and access to call
 * user data, clear codes, facilities and adapter assignment. The two constants are the limits
 * X25SocketImpl enforces on address and call user data length.
 */
package com.brilazo.comms.x25;

import java.io.IOException;

public interface X25Socket {

    /**
     * Maximum length of X.25 addresses.
     */
    public static final int X25_NUA_ADDRLEN = 16;
    /**
     * Maximum length of X.25 Call User Data.
     */
    public static final int X25_CUD_LENGTH = 128;

    X25Socket accept() throws IOException;

    void bind(String localNUA ) throws IOException;

    void close() throws IOException;

    void connect(String remoteNUA) throws IOException;
    /**
     * X25SocketImpl passes the call type unchanged to its native connect.
     */
    void connect(String remoteNUA, int x25_call_type) throws IOException;

    void connectPVC(String lcn)throws IOException;

    boolean isBound();

    boolean isConnected();

    boolean isClosed();
    
    void listen(int backlog) throws IOException;

    int recv(X25Message msg) throws IOException;

    int send(X25Message msg) throws IOException;

    void shutdown() throws IOException;

    String getLocalAddress();

    String getRemoteAddress();

    void setLocalNUA(String localNUA) throws IOException;

    byte[] getCallUserData() throws IOException;

    void setCallUserData(byte[] cud) throws IOException;

    byte[] getClearUserData() throws IOException;

    void setClearUserData(byte[] cud) throws IOException;

    byte[] getClearCodes() throws IOException;

    void setClearCodes(byte[] code) throws IOException;

    String getPhysicalAssignment() throws IOException;

    /**
     * X25SocketImpl expects the "adapter:line" form.
     */
    void setPhysicalAssignment(String assignTo) throws IOException;

    byte[] getRawFacilities() throws IOException;

    void setRawFacilities(byte[] facilities) throws IOException;
    
    int getReceiveBufferSize() throws IOException;
    
    void setReceiveBufferSize(int size) throws IOException;
}

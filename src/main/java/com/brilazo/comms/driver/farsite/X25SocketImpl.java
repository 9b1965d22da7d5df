/*
 * Wraps a native X.25 socket behind the X25Socket interface, checking state and argument sizes in
 * Java before each native call. A socket moves from initial to bound, listening or connected, and
 * then closed, and setState is the only code that changes the state field. State-changing calls
 * synchronize on the instance, while recv and send use their own locks, so one thread can read
 * while another writes. Each payload passed to or from the native layer carries one extra leading
 * byte that holds the Q and M flags.
 */
package com.brilazo.comms.driver.farsite;

import com.brilazo.comms.x25.X25Message;
import com.brilazo.comms.x25.X25Socket;

import java.io.IOException;
import java.net.SocketException;
import java.util.StringTokenizer;

public class X25SocketImpl implements X25Socket {
	
	/**
	 * System property whose value "true", in any letter case, turns on printing of state
	 * transitions to standard output.
	 */
	public static final String FARSITE_DIAG_PROPERTY = "com.brilazo.comms.driver.farsite.diag";

	// socket descriptor
	private int sd = -1;

	// various states the X25 Socket can be in
	private static final int STATE_INITIAL = 0;
	private static final int STATE_BOUND = 1;
	private static final int STATE_LISTEN = 2;
	private static final int STATE_CONNECTED = 3;
	private static final int STATE_CLOSED = 4;
	/**
	 * Only setState writes this field; shutdown reads it before closing so it knows which native
	 * calls to make.
	 */
	private int state = STATE_INITIAL;

	// flag values for message headers (Q and M bits)
	private static final byte HDR_QBIT = 0x01;
	/**
	 * Bit values in the leading header byte; with both flags set the byte is 0x03.
	 */
	private static final byte HDR_MBIT = 0x02;

	// FarSite limitations on message lengths
	private static final int MAX_BUF_LEN = 32767;
	/**
	 * Upper bounds checked in setReceiveBufferSize and setRawFacilities before a value reaches the
	 * native layer.
	 */
	private static final int MAX_FACILITY_LEN = 200;

	// locks controlling stream operations
	private Object rdLock = new Object();
	/**
	 * Separate monitors let recv and send run at the same time on one socket, and neither holds
	 * the instance monitor used by the state-changing methods.
	 */
	private Object wrLock = new Object();

	// flag to say if the PVC has a physical assignment
	private boolean assigned = false;
	
	// current receive buffer length
	private int rcvBufSize = 0;

	// enable diagnostics
	private static boolean diag = false;
	static {
		String val = System.getProperty(FARSITE_DIAG_PROPERTY);
		if (val != null)
		    diag = val.compareToIgnoreCase("true") == 0;
		// Runs the native one-time setup when the class is first initialized, after the diag flag
		// has been read.
		initImpl();
	}

	protected X25SocketImpl() throws IOException {
		fskCreate();
	}

	/**
	 * Used by accept for a descriptor that is already connected, so the socket starts connected
	 * and caches its receive size for the check in recv.
	 */
	private X25SocketImpl(int sd) throws IOException {
		if (sd == -1)
			throw new IllegalArgumentException("invalid socket descriptor");
		this.sd = sd;
		setState(STATE_CONNECTED);
		rcvBufSize = getReceiveBufferSize();
	}

	public synchronized X25Socket accept() throws IOException {
		if (state != STATE_LISTEN)
			throw new SocketException("can't accept, socket not listening");
		// The descriptor from the native accept is wrapped in a new connected socket, and this
		// socket stays in the listen state.
		int fd = fskAccept();
		return new X25SocketImpl(fd);
	}

	/**
	 * No state check here; only the NUA's null and length checks run before the native bind.
	 */
	public synchronized void bind(String nua) throws IOException {
		validateNUA(nua);
		fskBind(nua);
		setState(STATE_BOUND);
	}

	public void close() throws IOException {
		shutdown();
	}

	public synchronized void connect(String nua) throws IOException {
		connect(nua, 0);
	}

	/**
	 * The option goes unchanged to the native connect, and connect(nua) passes 0; the receive size
	 * is cached afterwards because recv rejects buffers smaller than it.
	 */
	public synchronized void connect(String nua, int option) throws IOException {
		if (state != STATE_INITIAL && state != STATE_BOUND)
			throw new SocketException("can't connect, wrong socket state");
		validateNUA(nua);
		fskConnect(nua, option);
		setState(STATE_CONNECTED);
		rcvBufSize = getReceiveBufferSize();		
	}

	/**
	 * A permanent circuit needs an adapter set first through setPhysicalAssignment; the LCN string
	 * then goes to the same native connect used for calls, with option 0.
	 */
	public synchronized void connectPVC(String lcn) throws IOException {
		if (state != STATE_INITIAL)
			throw new SocketException("can't connect PVC, wrong socket state");
		if (!assigned)
			throw new SocketException(
					"PVC must have physical assignment set");
		validateLCN(lcn);
		fskConnect(lcn, 0);
		setState(STATE_CONNECTED);
	}

	public boolean isBound() {
		return state == STATE_BOUND;
	}

	public boolean isConnected() {
		return state == STATE_CONNECTED;
	};

	public boolean isClosed() {
		return state == STATE_CLOSED;
	};

	public synchronized void listen(int backlog) throws IOException {
		if (state != STATE_BOUND)
			throw new SocketException("can't listen, socket not bound");
		fskListen(backlog);
		setState(STATE_LISTEN);
	}

	public int recv(X25Message msg) throws IOException {
		if (state != STATE_CONNECTED)
			throw new SocketException("can't recv, socket not connected");
		int ret = -1;
		int len = msg.getLen();
		// With rcvBufSize 128, a message of length 100 is refused, as is any message of length
		// zero or less.
		if (len <= 0 || len < rcvBufSize)
			throw new IllegalArgumentException(
					"receiving buffer too small.");
		byte[] mesgBuf = null;
		synchronized (rdLock) {
			// size of buffer needs to be one more to accomodate header
			mesgBuf = new byte[len+1]; 
			// The native receive puts the flags in byte 0 and the data after it, so a message of
			// length 128 needs a 129-byte buffer.
			ret = fskRecv(mesgBuf, len+1); // increase by one to account for header
			// If ret is 11, 10 data bytes are copied into the message array, the flags are decoded
			// from byte 0 and the length becomes 10, while the returned value still counts the
			// header byte; a result of zero or less is stored as the length unchanged.
			if (ret > 0) {
				// header adjustment
				System.arraycopy(mesgBuf, 1, msg.getMsg(), 0, ret-1);
				msg.setQbit((mesgBuf[0] & HDR_QBIT) != 0);
				msg.setMbit((mesgBuf[0] & HDR_MBIT) != 0);
				msg.setLen(ret-1);
			} else
				msg.setLen(ret);
		}
		return ret;
	}

	public int send(X25Message msg) throws IOException {
		if (state != STATE_CONNECTED)
			throw new SocketException("can't send, socket not connected");
		int ret = -1;
		synchronized (wrLock) {
			// A 10-byte message with Q set and M clear becomes an 11-byte buffer starting with
			// 0x01.
			byte[] tmpBuf = new byte[msg.getLen()+1]; // account for header
			System.arraycopy(msg.getMsg(), 0, tmpBuf, 1, msg.getLen());
			tmpBuf[0] = msg.getQbit() ? HDR_QBIT : 0;
			tmpBuf[0] |= msg.getMbit() ? HDR_MBIT : 0;
			// The count returned is what the native send reports for the whole buffer, header
			// included.
			ret = fskSend(tmpBuf, tmpBuf.length);
		}
		return ret;
	}

	/**
	 * The state is set to closed before any native call, so the socket reads as closed even if the
	 * native shutdown or close throws. A listening or connected socket gets shutdown and then
	 * close, a bound or initial one only close, and an already closed socket makes no native call.
	 */
	public void shutdown() throws IOException {
		int oldState = state;
		setState(STATE_CLOSED);
		switch (oldState) {
		case STATE_LISTEN:
			fskShutdown();
			fskClose();
			break;
		case STATE_CONNECTED:
			fskShutdown();
			fskClose();
			break;
		case STATE_BOUND:
		case STATE_INITIAL:
			fskClose();
			break;
		}
	}

	/**
	 * Returns null when no address applies: before bind or connect, or after close.
	 */
	public String getLocalAddress() {
		switch (state) {
		case STATE_BOUND:
		case STATE_LISTEN:
		case STATE_CONNECTED:
			return fskGetAddr(true);
		}
		return null;
	}

	public String getRemoteAddress() {
		switch (state) {
		case STATE_CONNECTED:
			return fskGetAddr(false);
		}
		return null;
	}

	public void setLocalNUA(String nua) throws IOException {
		fskSetLocalNUA(nua);
	}

	/**
	 * The boolean given to fskGetCUD and fskSetCUD selects clear user data when true and call user
	 * data when false.
	 */
	public byte[] getCallUserData() throws IOException {
		return fskGetCUD(false);
	}

	/**
	 * Call user data is limited to X25_CUD_LENGTH, 128 bytes, from the X25Socket interface.
	 */
	public void setCallUserData(byte[] cud) throws IOException {
		validateCUD(cud);
		fskSetCUD(cud, false);
	}

	public byte[] getClearUserData() throws IOException {
		return fskGetCUD(true);
	}

	public void setClearUserData(byte[] cud) throws IOException {
		validateCUD(cud);
		fskSetCUD(cud, true);
	}

	public byte[] getClearCodes() throws IOException {
		return fskGetClearCodes();
	}

	public void setClearCodes(byte[] code) throws IOException {
		if (code == null)
			throw new IllegalArgumentException("supplied diags are null");
		// Clear codes must be exactly two bytes.
		if (code.length != 2)
			throw new IllegalArgumentException("Diags exceed maximum length");
		fskSetClearCodes(code);
	}

	public String getPhysicalAssignment() throws IOException {
		if (state == STATE_CLOSED)
			throw new SocketException("can't get adapter, socket closed");
		int[] adapter = fskGetAdapter();
		// Formats the two native values as "adapter:line", for example "0:1".
		return adapter[0] + ":" + adapter[1];
	}

	/**
	 * Accepts "adapter:line" such as "0:1"; tokens after the second are ignored, and a non-numeric
	 * part raises IllegalArgumentException. The assigned flag that connectPVC needs is set before
	 * the native call.
	 */
	public void setPhysicalAssignment(String AssignStr) throws IOException {
		int adapter[] = new int[2];
		StringTokenizer theParser = new StringTokenizer(AssignStr, ":");
		if (theParser == null || theParser.countTokens() < 2)
			throw new IllegalArgumentException("bad assignment string");
		try {
			adapter[0] = Integer.parseInt(theParser.nextToken());
			adapter[1] = Integer.parseInt(theParser.nextToken());
		} catch (NumberFormatException bad) {
			throw new IllegalArgumentException("bad adapter or line number");
		}
		assigned = true;
		fskSetAdapter(adapter);
	}

	public byte[] getRawFacilities() throws IOException {
		return fskGetRawFacilities();
	}

	public void setRawFacilities(byte[] facs) throws IOException {
		if (facs == null)
			throw new IllegalArgumentException("supplied facilities are null");
		if (facs.length > MAX_FACILITY_LEN)
			throw new IllegalArgumentException("Facilities exceed maximum length");
		fskSetRawFacilities(facs);
	}
	
	public int getReceiveBufferSize() throws IOException {
		// Asks the native layer each time, and rcvBufSize only caches the value.
		return fskGetRcvBuf();
	}
	
	public void setReceiveBufferSize(int size) throws IOException {
            // Accepts 1 to 32767, and the cache is updated only after the native call returns
            // normally.
            if (size <= 0 || size > MAX_BUF_LEN)
                throw new IllegalArgumentException("invalid buffer size");
            fskSetRcvBuf(size);
            rcvBufSize = size;
	}

	/*** private methods ***********************************/
	
	private void setState(int newState) {
		// With diag on, each transition prints the object and the old and new numbers, e.g.
		// "previous state=0, new state=1" after a bind.
		if (diag)
			System.out.println("X25 socket: " + toString()
					+ ", previous state=" + state + ", new state=" + newState);
		state = newState;
	}

	private void validateNUA(String nua) throws IOException {
		if (nua == null)
			throw new IllegalArgumentException("supplied NUA is null");
		// X25_NUA_ADDRLEN, 16 characters, comes from the X25Socket interface.
		if (nua.length() > X25_NUA_ADDRLEN)
			throw new IllegalArgumentException("NUA exceeds maximum length");
	}

	/**
	 * Expects "+" followed by a decimal number from 0 to 4095 (0xfff): "+12" passes, while "+5000"
	 * and "12" fail.
	 */
	private void validateLCN(String lcn) throws IOException {
		if (lcn == null)
			throw new IllegalArgumentException("supplied LCN is null");
		if (!lcn.startsWith("+"))
			throw new IllegalArgumentException(
					"LCN specifier must start with '+'");
		int num = 0;
		try {
			num = Integer.parseInt(lcn.substring(1));
			if (num < 0 || num > 0xfff)
				throw new IllegalArgumentException("LCN not in valid range");
		} catch (NumberFormatException nf) {
			throw new IllegalArgumentException("LCN not a valid number");
		}
	}

	private void validateCUD(byte[] cud) throws IOException {
		if (cud == null)
			throw new IllegalArgumentException("supplied CUD is null");
		if (cud.length > X25_CUD_LENGTH)
			throw new IllegalArgumentException("CUD exceeds maximum length");
	}

	/**** native interfaces *********************************/
	private static native void initImpl();

	private native void fskCreate() throws IOException;

	private native void fskBind(String nua) throws IOException;

	private native void fskListen(int backlog) throws IOException;

	private native int fskAccept() throws IOException;

	private native void fskConnect(String nua, int option)
			throws IOException;

	private native void fskClose() throws IOException;

	private native void fskShutdown() throws IOException;

	private native int fskSend(byte[] buf, int len) throws IOException;

	/**
	 * recv treats a result above zero as header plus data.
	 */
	private native int fskRecv(byte[] buf, int len) throws IOException;

	private native byte[] fskGetCUD(boolean clear) throws IOException;

	private native void fskSetCUD(byte[] input, boolean clear)
			throws IOException;

	private native void fskSetLocalNUA(String nua) throws IOException;

	private native byte[] fskGetClearCodes() throws IOException;

	private native void fskSetClearCodes(byte[] code) throws IOException;

	private native byte[] fskGetRawFacilities() throws IOException;

	private native void fskSetRawFacilities(byte[] input) throws IOException;

	/**
	 * Passing true gives the local address and false the remote one.
	 */
	private native String fskGetAddr(boolean local) ;

	private native int[] fskGetAdapter();

	private native void fskSetAdapter(int[] adapter) ;
	
	private native int fskGetRcvBuf() throws IOException;
	
	private native void fskSetRcvBuf(int len) throws IOException;

}

package com.brilazo.comms.x25;

/** 
* Class representing an X.25 message together with the X.25 bit information
* that needs to be conveyed - in partucular the Q (qualifier) bit and the 
* M (more) bit. The Q-bit : "Qualifier" bit is used, for instance, to
* distinguish between data received by the subscriber equipment and PAD messages
* exchanged between the PAD and the subscriber crt.
* The M -bit : This is the "more" flag that is used to indicate that the
* current message is a partial message (packet), and is significant for only
* for DATA packets.
*/
public class X25Message {
    protected boolean qBit = false;
    protected boolean mBit = false;
    /**
     * Held by reference, not copied. recv writes into it and replaces len.
     */
    protected byte[] msg;
    protected int len;

    /**
     * Constructs a message
     *
     * @param msg the message
     */
    public X25Message( byte[] msg ){
        // The length defaults to the whole array.
        this(msg, msg.length, false, false);
    }

    /**
     * Constructs a message, specifying q and m bits.
     *
     * @param msg the message
     * @param qbit "true" if Qualifier bit is "set" 
     * @param mbit "true" if More bit is "set" 
     */
    public X25Message( byte[] msg, boolean qbit, boolean mbit ){
    	this(msg, msg.length, qbit, mbit);
     }
    
    /**
     * Constructs a message, specifying q and m bits.
     *
     * @param msg the message
     * @param len the length of the message
     * @param qbit "true" if Qualifier bit is "set" 
     * @param mbit "true" if More bit is "set" 
     */
    public X25Message( byte[] msg, int len, boolean qbit, boolean mbit ){
    	this.msg = msg;
        // len is not checked against msg.length. After recv it may be zero or negative when
        // nothing was read.
        this.len = len;
        this.qBit = qbit;
        this.mBit = mbit;
     }
    /**
     * gets the qbit information.
     *
     * @return qualifier bit
     */
    public boolean getQbit( ){
        return( qBit );
    }

    /** 
     * sets the qbit 
     *
     * @param qbit qualifier bit
     */
    public  void setQbit( boolean qbit ){
        qBit = qbit;
    }

    /** 
     * gets mbit
     */
    public boolean getMbit( ) 
    {
        return mBit;
    }

    /** 
     * sets mbit 
     */
    public  void setMbit( boolean mbit ) 
    {
    	mBit = mbit ;
    }

    /** 
     * gets the message as a byte array
     */
    public  byte[] getMsg( ){
        return( msg );
    }

    /** 
     * gets the meeage length (in bytes)
     */
    public int getLen( ){
        return( len );
    }
    
    /** 
     * sets the length 
     */
    public void setLen( int len ) {
        this.len = len;
    }

}

/*
 * Charset selectors for payload text, UTF8 or GBK, read by encoders and decoders.
 */
package com.owen.socket.mina2.codec;

public class BinaryFormat {

	public static final int UTF8	= 0;
	public static final int GBK		= 1;
	
}

/*
 * Payload type selectors for CodecFactory: NORMAL for strings, JSON for JSON objects.
 */
package com.owen.socket.mina2.codec;

public class DataFormat {
	
	public static final int TEXTLINE= 0;
	public static final int NORMAL	= 1;
	public static final int JSON	= 2;
	
}

/*
 * Handshake selectors: none, a Flash policy-file exchange, or a WebSocket upgrade followed by
 * WebSocket framing.
 */
package com.owen.socket.mina2.codec;

public class PolicyFormat {

	public static final int NONE			= 0;
	public static final int FLASH_SOCKET	= 1;
	public static final int WEB_SOCKET		= 2;
	
}

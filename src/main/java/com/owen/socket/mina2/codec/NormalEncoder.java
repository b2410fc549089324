/*
 * Converts a String message to UTF-8 or GBK bytes for BaseEncoder to frame.
 */
package com.owen.socket.mina2.codec;

public class NormalEncoder extends BaseEncoder {

	public NormalEncoder(int refBinaryFormat,int refPolicyFormat) {
		
		super(refBinaryFormat,refPolicyFormat);
		
	}

	@Override
	public byte[] encodeObject(Object message) throws Exception{
		
		// A message that is not a String fails here with ClassCastException.
		String msgString= (String)message;
		byte[] rtn = null;

		// Any other binaryFormat returns null.
		switch(binaryFormat) {
		case BinaryFormat.UTF8 :
			rtn = msgString.getBytes("UTF-8");
			break;
		case BinaryFormat.GBK:
			rtn = msgString.getBytes("GBK");
			break;
		}



		return rtn;
		
	}
	
}

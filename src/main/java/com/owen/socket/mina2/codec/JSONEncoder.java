/*
 * Serialises a JSONObject to text and returns its bytes in the configured charset for BaseEncoder
 * to frame.
 */
package com.owen.socket.mina2.codec;

import org.json.JSONObject;

public class JSONEncoder extends BaseEncoder {

	public JSONEncoder(int refBinaryFormat,int refPolicyFormat) {
		
		super(refBinaryFormat,refPolicyFormat);
		
	}

	@Override
	public byte[] encodeObject(Object message) throws Exception{
		
		// A message that is not a JSONObject throws ClassCastException out of this method.
		JSONObject msgObject= (JSONObject)message;
		String msgString = msgObject.toString();
		
		byte[] rtn = null;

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

/*
 * Parses each complete payload from BaseDecoder as a JSONObject, reading the bytes in the
 * configured charset.
 */
package com.owen.socket.mina2.codec;

import java.nio.charset.Charset;

import org.json.JSONObject;

public class JSONDecoder extends BaseDecoder {

	public JSONDecoder(int refBinaryFormat,int refPolicyFormat) {
		super(refBinaryFormat,refPolicyFormat);
		
	}
	
	

	@Override
	public Object decodeObject(byte[] refBytes) {


		JSONObject rtn = null;

		// Malformed JSON is printed and yields null, as does an unknown binaryFormat; the
		// length-prefixed path in BaseDecoder drops null.
		try {
			switch(binaryFormat) {
			case BinaryFormat.UTF8 :
				
				rtn = new JSONObject (new String(refBytes,Charset.forName("UTF-8")) );
				break;
			case BinaryFormat.GBK :
				rtn = new JSONObject (new String(refBytes,Charset.forName("GBK")) );
				break;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rtn;
	}
	

}

/*
 * Decodes each complete payload from BaseDecoder into a String using UTF-8 or GBK.
 */
package com.owen.socket.mina2.codec;

import java.nio.charset.Charset;

public class NormalDecoder extends BaseDecoder {

	public NormalDecoder(int refBinaryFormat,int refPolicyFormat) {
		super(refBinaryFormat,refPolicyFormat);
		
	}
	
	

	@Override
	public Object decodeObject(byte[] refBytes) {


		String rtn = null;

		try {
			// An unrecognised binaryFormat leaves the result null, which the length-prefixed path
			// drops.
			switch(binaryFormat) {
			case BinaryFormat.UTF8 :
				
				rtn = new String(refBytes,Charset.forName("UTF-8")) ;
				break;
			case BinaryFormat.GBK :
				rtn = new String(refBytes,Charset.forName("GBK")) ;
				break;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rtn;
	}
	

}

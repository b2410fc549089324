/*
 * Builds one encoder and one decoder for the chosen data format and hands the same pair to every
 * session. Because of that, per-session decoding state has to live in session attributes, not in
 * decoder fields.
 */
package com.owen.socket.mina2.codec;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class CodecFactory implements ProtocolCodecFactory {

	private ProtocolEncoder encoder;
	private ProtocolDecoder decoder;
	
	public CodecFactory(int refDataFormat,int refBinaryFormat,int refPolicyFormat) {
		
		// Only NORMAL and JSON are handled; any other value, TEXTLINE included, leaves both fields
		// null.
		switch(refDataFormat) {
		case DataFormat.NORMAL :
			
			encoder = new NormalEncoder(refBinaryFormat,refPolicyFormat);
			decoder = new NormalDecoder(refBinaryFormat,refPolicyFormat);
			
			break;
			
		case DataFormat.JSON :
			
			encoder = new JSONEncoder(refBinaryFormat,refPolicyFormat);
			decoder = new JSONDecoder(refBinaryFormat,refPolicyFormat);
			
			break;
		}
		
	}
	

	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return decoder;
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

}

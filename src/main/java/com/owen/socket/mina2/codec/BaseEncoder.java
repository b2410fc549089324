/*
 * Turns outgoing messages into byte buffers for MINA as the counterpart of BaseDecoder. While a
 * session carries PolicyFileContent, the message is taken as a ready-made reply string. A Flash
 * policy file is sent as UTF-8 with a trailing zero byte, and a WebSocket handshake as ISO-8859-1
 * bytes, after which the attribute is removed. Otherwise the subclass's encodeObject produces the
 * payload, framed with a 4-byte length or as an unmasked final text WebSocket frame, depending on
 * policyFormat.
 */
package com.owen.socket.mina2.codec;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public abstract class BaseEncoder implements ProtocolEncoder {

	/**
	 * Charset selector that subclasses read in encodeObject.
	 */
	protected int binaryFormat	= BinaryFormat.UTF8;
	/**
	 * CodecFactory passes the decoder the same value, so both sides agree on framing.
	 */
	protected int policyFormat	= PolicyFormat.NONE;
	
	
	public BaseEncoder(int refBinaryFormat,int refPolicyFormat) {
		
		binaryFormat	= refBinaryFormat;
		policyFormat	= refPolicyFormat;
	}
	
		
	
	
	/**
	 * Returns the payload bytes in the subclass's charset; the base class adds the framing.
	 */
	protected abstract byte[] encodeObject(Object message) throws Exception;
	
	
	
	@Override
	public void encode(IoSession refSession, Object refMessage, ProtocolEncoderOutput out) throws Exception {
		
		if(policyFormat !=PolicyFormat.NONE) {
			
			// Set by BaseDecoder.doPolicyCheck just before it writes its reply, so that reply
			// string arrives here as the message.
			if(refSession.containsAttribute("PolicyFileContent")) {
				
				
				switch(policyFormat) {
				case PolicyFormat.FLASH_SOCKET:
					
					// The message must be a String here; any other type fails the cast.
					String msgString= (String) refMessage;
					
					System.out.println("FLASH_SOCKET");
					
					
					byte[] outBytes = msgString.getBytes("UTF-8");
					IoBuffer outBuffer	= IoBuffer.allocate(outBytes.length+1);
					outBuffer.put(outBytes);
					// The policy reply ends with a zero byte, so 10 UTF-8 bytes become an 11-byte
					// buffer.
					outBuffer.put((byte)0);
					// flip sets the limit to the bytes written and the position to 0 so the output
					// reads from the start.
					outBuffer.flip();
					
					out.write(outBuffer);
					
					break;
					
					case PolicyFormat.WEB_SOCKET:
						
						String wsString= (String) refMessage;
						System.out.println(wsString);
						
						byte[] wsOutBytes;
						
						// Set by the decoder to FlashPlayer or WebSocket together with
						// PolicyFileContent.
						String wsPolicyType = (String) refSession.getAttribute("PolicyFileType");
						IoBuffer wsBuffer;
						
						if(wsPolicyType.equals("FlashPlayer")) {
							wsOutBytes = wsString.getBytes("UTF-8");
							wsBuffer	= IoBuffer.allocate(wsOutBytes.length+1);
							wsBuffer.put(wsOutBytes);
							wsBuffer.put((byte)0);
							
							System.out.println("flash policy");
						}else {								
							wsOutBytes = wsString.getBytes("iso-8859-1");
							wsBuffer	= IoBuffer.allocate(wsOutBytes.length);
							wsBuffer.put(wsOutBytes);
							// Removing the marker after the handshake sends later messages through
							// encodeObject and WebSocket framing.
							refSession.removeAttribute("PolicyFileContent");
							System.out.println("ws policy");
						}
						
						
						wsBuffer.flip();
						
						
						out.write(wsBuffer);
						
						break;
				}
				
			}else {
				
				byte[] outBytes = encodeObject(refMessage);
				IoBuffer outBuffer = null;
				
				switch(policyFormat) {
				case PolicyFormat.NONE:
				case PolicyFormat.FLASH_SOCKET:
					
					
					// A 4-byte big-endian length, then the payload, e.g. 5 payload bytes give a
					// 9-byte buffer starting 00 00 00 05, which BaseDecoder reads back with
					// getInt.
					outBuffer	= IoBuffer.allocate(outBytes.length + 4);
					outBuffer.putInt(outBytes.length);
					outBuffer.put(outBytes);
					outBuffer.flip();
					
					break;
					
				case PolicyFormat.WEB_SOCKET:
					
					// Starts small with auto-expand so any header and payload fit; shrink
					// afterwards trims the unused capacity.
					outBuffer	= IoBuffer.allocate(16);
					outBuffer.setAutoShrink(true);
					outBuffer.setAutoExpand(true);
					
					int byteHeadValue =0;		
					
					// 128 is the FIN bit and 1 the text opcode, giving 0x81.
					byteHeadValue+=128;
					byteHeadValue+=1;
					
					outBuffer.put((byte)byteHeadValue);
					
					int outBytesLength = outBytes.length;
					
					
					
					// Up to 125 fits the second byte; up to 65535 uses marker 126 plus two bytes,
					// e.g. 300 gives 7E 01 2C; longer uses 127 plus eight bytes. Server frames
					// carry no mask bit.
					if(outBytesLength<=125) {
						
						byteHeadValue=0;		
						byteHeadValue+=outBytes.length;						
						
						outBuffer.put((byte)byteHeadValue);
						
					}else if(outBytesLength <= 65535){
						
						byteHeadValue=0;		
						byteHeadValue+=126;						
						
						outBuffer.put((byte)byteHeadValue);
						outBuffer.put((byte) (outBytesLength >>> 8));
						outBuffer.put((byte) (outBytesLength ));
						
						
					}else if(outBytesLength > 65535) {
						
						byteHeadValue=0;		
						byteHeadValue+=127;
						
						outBuffer.put((byte)byteHeadValue);
						// The upper four length bytes stay zero because an int length fits in the
						// low four.
						outBuffer.put((byte) 0);
						outBuffer.put((byte) 0);
						outBuffer.put((byte) 0);
						outBuffer.put((byte) 0);
						outBuffer.put((byte) (outBytesLength >>> 24));
						outBuffer.put((byte) (outBytesLength >>> 16));
						outBuffer.put((byte) (outBytesLength >>> 8));
						outBuffer.put((byte) (outBytesLength ));
						
					}	
													
					outBuffer.put(outBytes);
					outBuffer.shrink();
					outBuffer.flip();
					
					break;
				}
				
				out.write(outBuffer);
				
			}
			
		}else {
			
			// Here policyFormat is NONE, so the payload gets the 4-byte length prefix.
			byte[] outBytes = encodeObject(refMessage);
			IoBuffer outBuffer = null;
			
			switch(policyFormat) {
			case PolicyFormat.NONE:
			case PolicyFormat.FLASH_SOCKET:
				
				
				outBuffer	= IoBuffer.allocate(outBytes.length + 4);
				outBuffer.putInt(outBytes.length);
				outBuffer.put(outBytes);
				outBuffer.flip();
				
				break;
				
			case PolicyFormat.WEB_SOCKET:
				
				outBuffer	= IoBuffer.allocate(16);
				outBuffer.setAutoShrink(true);
				outBuffer.setAutoExpand(true);
				
				int byteHeadValue =0;		
				
				byteHeadValue+=128;
				byteHeadValue+=1;
				
				outBuffer.put((byte)byteHeadValue);
				
				int outBytesLength = outBytes.length;
				
				
				
				if(outBytesLength<=125) {
					
					byteHeadValue=0;		
					byteHeadValue+=outBytes.length;						
					
					outBuffer.put((byte)byteHeadValue);
					
				}else if(outBytesLength <= 65535){
					
					byteHeadValue=0;		
					byteHeadValue+=126;						
					
					outBuffer.put((byte)byteHeadValue);
					outBuffer.put((byte) (outBytesLength >>> 8));
					outBuffer.put((byte) (outBytesLength ));
					
					
				}else if(outBytesLength > 65535) {
					
					byteHeadValue=0;		
					byteHeadValue+=127;
					
					outBuffer.put((byte)byteHeadValue);
					outBuffer.put((byte) 0);
					outBuffer.put((byte) 0);
					outBuffer.put((byte) 0);
					outBuffer.put((byte) 0);
					outBuffer.put((byte) (outBytesLength >>> 24));
					outBuffer.put((byte) (outBytesLength >>> 16));
					outBuffer.put((byte) (outBytesLength >>> 8));
					outBuffer.put((byte) (outBytesLength ));
					
				}	
												
				outBuffer.put(outBytes);
				outBuffer.shrink();
				outBuffer.flip();
				
				break;
			}
			
			out.write(outBuffer);
			
		}
		
		
	}



	/**
	 * The encoder keeps no per-session state, so there is nothing to release.
	 */
	@Override
	public void dispose(IoSession refSession) throws Exception {
	}

}

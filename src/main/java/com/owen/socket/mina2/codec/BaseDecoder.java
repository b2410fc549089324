/*
 * Turns bytes accumulated by MINA into messages, passing each complete payload to the subclass's
 * decodeObject and writing the result to the decoder output. When policyFormat is not NONE,
 * incoming data goes to doPolicyCheck until the session carries PolicyChecked. doPolicyCheck may
 * answer a Flash policy-file request or a WebSocket upgrade, and marks the session with attributes
 * that BaseEncoder reads. In WEB_SOCKET mode, masked client frames are parsed and unmasked, and
 * fragments are joined through a per-session attribute. Otherwise each frame is a 4-byte
 * big-endian length followed by the payload.
 */
package com.owen.socket.mina2.codec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.util.Base64;

public abstract class BaseDecoder extends CumulativeProtocolDecoder {

	/**
	 * Charset selector for subclasses, one of the BinaryFormat constants; the base decoder itself
	 * never branches on it.
	 */
	protected int binaryFormat = BinaryFormat.UTF8;
	/**
	 * Chooses the framing: WEB_SOCKET uses WebSocket frames and every other value uses the 4-byte
	 * length prefix; any value but NONE also turns on the policy check.
	 */
	protected int policyFormat = PolicyFormat.NONE;
	
	
	public BaseDecoder(int refBinaryFormat,int refPolicyFormat) {

		binaryFormat 	= refBinaryFormat;
		policyFormat 	= refPolicyFormat;
	}
	
	
	protected boolean isBuffered =false;
	protected byte[] frameDataBuffer;
	public static int count =0;
	
	
	/**
	 * Turns one complete, already unmasked payload into a message object; the length-prefixed path
	 * drops a null result.
	 */
	protected abstract Object decodeObject(byte[] refBytes);
	
	/**
	 * Returning true makes CumulativeProtocolDecoder call again while bytes remain; returning
	 * false waits for more data and keeps the unread bytes from the current position on.
	 */
	@Override protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		
		

		if(policyFormat!=PolicyFormat.NONE) {
			if(!session.containsAttribute("PolicyChecked") ) {
				// True means the bytes were consumed as a request and a reply was already written,
				// so nothing more is decoded from this buffer.
				if(doPolicyCheck(session, in, out)) {
					return false;
				}
			}
		}
		
		
		if(policyFormat==PolicyFormat.WEB_SOCKET) {
			// Two bytes are the least needed to read the FIN/opcode byte and the mask/length byte.
			if(in.remaining() >= 2 ) {
				//当前帧的起始位置，帧不完整时回到此处
				int wsFrameStart		= in.position();
				
				byte wsByte0 			= in.get();

				// The top bit of the first byte is the FIN flag marking the last fragment of a
				// message.
				int wsFinCode 			= (wsByte0 & 0xff) >>> 7;
				int wsOpCode 			= 1;

				boolean wsIsMsgData		= true;
				boolean wsIsNeedBuffer	= false;


				if(wsFinCode==1) {
					// With FIN set, subtracting 128 leaves the low seven bits, e.g. 0x81 (129)
					// gives opcode 1, text.
					wsOpCode =  (wsByte0 & 0xff) -128;	
				}else {
					wsIsNeedBuffer=true;
					System.out.println("Decoder : Need Buffer");
					// Without FIN the byte is used whole, so a first fragment 0x01 gives opcode 1
					// and a continuation 0x00 gives 0, and the payload is kept for joining.
					wsOpCode =  wsByte0 & 0xff;	
				}

				// Opcodes 0, 1 and 2 are continuation, text and binary data; 8, 9 and 10 are
				// close, ping and pong control frames; any other value closes the session.
				switch (wsOpCode) {
				case 0:
					System.out.println("Decoder : Frame Data");
				case 1:
				case 2:
					wsIsMsgData = true;
					break;
				case 8:
				case 9:
				case 10:
					wsIsMsgData = false;
					break;
				default:
					session.close(true);
					break;
				}


				if(wsIsMsgData) {
					
					if(in.hasRemaining()) {
						byte wsByte1 					= in.get();

						// Subtracting 128 strips the mask bit that client frames carry, e.g. 0x85
						// (133) gives a 5-byte payload; 126 and 127 mean an extended length
						// follows.
						int wsDataPreLength 			= (wsByte1 & 0xff) -128;
						int wsTrueLength 				= wsDataPreLength;
						byte[] wsMaskBytes 				= new byte[4];
						boolean wsIsDecodable 			=false;


						if(wsDataPreLength < 126) {

							// The extra 4 bytes are the masking key that precedes the payload.
							if (in.remaining() >=  wsDataPreLength + 4) {
								wsTrueLength 			= wsDataPreLength;
								wsIsDecodable 			= true;
							}


						}else if(wsDataPreLength==126) {

							// The 16-bit length is read only once more than 131 bytes remain (2
							// length bytes, 4 mask bytes and 125), since a length marked 126
							// implies at least that much.
							if (in.remaining() >  2 + 4 +125) {

								byte[] wsTrueLengthBytes= new byte[2];
								in.get(wsTrueLengthBytes);
								// Big-endian 16-bit length, e.g. bytes 0x01 0x2C give 1*256+44 =
								// 300.
								wsTrueLength 			=  (wsTrueLengthBytes[0] & 0xff)*256+ 
															(wsTrueLengthBytes[1] & 0xff);

								if (in.remaining() >=  wsTrueLength + 4) {
									wsIsDecodable 			= true;
								}

							}

						}else {

							// Likewise the 64-bit length is read only once more than 65547 bytes
							// (8+4+65535) remain.
							if (in.remaining() >  8 + 4 +65535) {

								byte[] wsTrueLengthBytes= new byte[8];
								in.get(wsTrueLengthBytes);
								// Only the low four of the eight length bytes are combined,
								// big-endian, into an int.
								wsTrueLength 			=  (wsTrueLengthBytes[4] & 0xff)*16777216+ 
															(wsTrueLengthBytes[5] & 0xff)*65536+
															(wsTrueLengthBytes[6] & 0xff)*256+
															(wsTrueLengthBytes[7] & 0xff);

								if (in.remaining() >= wsTrueLength + 4) {
									wsIsDecodable 			= true;
								}

							}

						}

						if(wsIsDecodable) {

							// The mask key comes first, then the payload; each payload byte is
							// XORed with key byte index modulo 4, e.g. payload byte 5 uses key
							// byte 1.
							in.get(wsMaskBytes);
							byte[] wsFinalData = new byte[wsTrueLength];
							in.get(wsFinalData);
							for(int wi=0;wi<wsTrueLength;wi++) {
								wsFinalData[wi]=(byte) (wsFinalData[wi] ^ wsMaskBytes[wi % 4]);
							}
							
							//分片数据保存在各自的会话中，解码器由所有会话共用
							if(session.containsAttribute("FrameDataBuffer")) {
								System.out.println("Decoder : Read Buffer");
								ByteArrayOutputStream wsBos = new ByteArrayOutputStream();
								// Earlier fragments are taken out of the session and placed ahead
								// of this payload; if this frame is not final, the joined bytes
								// are stored again below.
								wsBos.write((byte[]) session.removeAttribute("FrameDataBuffer"));
								wsBos.write(wsFinalData);
								wsBos.flush();
								wsFinalData  = wsBos.toByteArray();
							}
							
							
							if(wsIsNeedBuffer) {
								System.out.println("Decoder : Goto Buffer");
								
								// A non-final frame yields no message; its bytes wait in the
								// session for the next fragment.
								session.setAttribute("FrameDataBuffer", wsFinalData);
							}else {

								Object readObject = decodeObject(wsFinalData);
								out.write(readObject);
								
							}


							// A whole frame was consumed, so true lets the cumulative decoder try
							// the next frame in the buffer.
							return true;
						}
					}

					// Incomplete frame: rewind to the frame start so the header is read again once
					// more bytes arrive.
					in.position(wsFrameStart);
					return false;

				}else {
					System.out.println("WebSockert Process : 命令数据 "+wsOpCode);
					// Opcode 8 is a close request from the client.
					if(wsOpCode==8) {
						System.out.println("WebSockert Process : 客户端请求关闭连接");
						session.close(true);
					}
					//控制帧数据不超过125字节，整帧到达后跳过长度、掩码与数据
					int wsControlLength = (in.get(in.position()) & 0x7f) + 5;
					if(in.remaining() >= wsControlLength) {
						in.skip(wsControlLength);
						return true;
					}
				}

				in.position(wsFrameStart);
				return false;
			}


			// Fewer than two bytes: wait for more data.
			return false;
		}else if(in.prefixedDataAvailable(4)) {

			// prefixedDataAvailable(4) has confirmed that a 4-byte big-endian length and that many
			// payload bytes are present, e.g. 00 00 00 03 followed by three bytes.
			int readLength = in.getInt();
			byte[] readBytes = new byte[readLength];
			in.get(readBytes);

			Object readObject = decodeObject(readBytes);
			if(readObject != null) {
				out.write(readObject);
			}
			return true;
		}

		// The length-prefixed frame is not complete yet; the bytes stay buffered for the next
		// call.
		return false;
	}


	/**
	 * Returns true when it consumed the data and wrote a reply (policy file or handshake); returns
	 * false when the buffer was rewound for normal decoding.
	 */
	protected boolean doPolicyCheck(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {

		switch(policyFormat) {
		case PolicyFormat.FLASH_SOCKET:


			// Set before inspecting, so a Flash session is checked only on its first data,
			// whatever that data holds.
			session.setAttribute("PolicyChecked", true);



			byte[] asBytes 	= new byte[in.limit()];

			in.get(asBytes);
			// The buffered data is read as UTF-8 text to look for the policy request marker.
			String asRequest= new String(asBytes,Charset.forName("UTF-8"));

			if(asRequest.startsWith("<policy-file-request/>")) {

				// PolicyFileContent tells BaseEncoder to send the next outgoing message as a raw
				// reply instead of a framed one.
				session.setAttribute("PolicyFileContent", true);


				String asContent;
				asContent= "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
						+"<!DOCTYPE cross-domain-policy SYSTEM \"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">\n"
						+"<cross-domain-policy>\n"
						+"<site-control permitted-cross-domain-policies=\"all\"/>\n"
						+"<allow-access-from domain=\"*\" to-ports=\"*\" />\n" 
						+"</cross-domain-policy>";


				session.write(asContent);
				return true;

			}


			// Not a policy request: rewind so doDecode reads the same bytes as a normal frame.
			in.position(0);
			return false;


		case PolicyFormat.WEB_SOCKET:


			byte[] wsBytes 	= new byte[in.limit()];

			in.get(wsBytes);
			String wsRequest= new String(wsBytes,Charset.forName("UTF-8"));
			System.out.println(wsRequest);

			if(wsRequest.startsWith("<policy-file-request/>")) {

				// PolicyChecked stays unset on this path, so the session's next data goes through
				// the check again.
				session.setAttribute("PolicyFileContent", true);
				session.setAttribute("PolicyFileType","FlashPlayer");

				String wsContent;
				wsContent= "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
						+"<!DOCTYPE cross-domain-policy SYSTEM \"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">\n"
						+"<cross-domain-policy>\n"
						+"<site-control permitted-cross-domain-policies=\"all\"/>\n"
						+"<allow-access-from domain=\"*\" to-ports=\"*\" />\n" 
						+"</cross-domain-policy>";


				session.write(wsContent);
				return true;	

			}else { 


				// Any data that is not a policy request ends the check for this session, whether
				// or not it carries a key.
				session.setAttribute("PolicyChecked", true);

				String wsKey	= "";
				// MULTILINE lets ^ match at the start of each header line; CASE_INSENSITIVE
				// accepts any casing of the header name.
				Pattern wsPat 	= Pattern.compile("^(Sec-WebSocket-Key:).+",Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
				Matcher wsMat 	= wsPat.matcher(wsRequest);

				if(wsMat.find()) {


					wsKey	= wsMat.group();
					// The value after the first colon, trimmed of surrounding spaces.
					wsKey 	= wsKey.split(":")[1].trim();

					String wsServerId = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
					// Appending the WebSocket handshake GUID, hashing with SHA-1 and
					// Base64-encoding gives the Sec-WebSocket-Accept value the client checks.
					wsKey += wsServerId;


					try {

						MessageDigest curMD = MessageDigest.getInstance("SHA-1");
						// ISO-8859-1 gives one byte per char, so the string length equals the byte
						// count passed to update.
						curMD.update(wsKey.getBytes("iso-8859-1"),0,wsKey.length());
						byte[] curHash = curMD.digest();
						wsKey  = new String(Base64.encodeBase64(curHash));


					} catch (Exception e) {
						e.printStackTrace();
					}


					session.setAttribute("PolicyFileContent", true);
					// Tells BaseEncoder to write this reply as raw ISO-8859-1 bytes and then clear
					// PolicyFileContent.
					session.setAttribute("PolicyFileType","WebSocket");

					String wsContent;
					wsContent = 
							"HTTP/1.1 101 Web Socket Protocol Handshake\r\n"
									+"Upgrade: websocket\r\n"
									+"Connection: Upgrade\r\n"
									+"Sec-WebSocket-Accept: "+wsKey+"\r\n\r\n";


					session.write(wsContent);
					return true;	

				}else {

					// No key header: rewind and let doDecode parse the bytes as a WebSocket frame.
					in.position(0);

					System.out.println("通过 WebSocket 安全连接验证");
					return false;
				}



			}




		}

		// Any other policy value leaves the buffer untouched.
		return false;
	}

}

/*
 * Tests the acceptor by starting it on a fresh free port with an echo handler and talking to it
 * through raw JDK sockets or the JDK WebSocket client. The handler records every decoded message
 * in a shared queue. Each test compares what came back on the wire with what reached that queue.
 * Cases cover length-prefixed text in two charsets, frames split and joined across TCP writes,
 * JSON with a malformed message, line text, the Flash policy reply, a bind failure, WebSocket
 * framing, and heartbeats. tearDown disposes whatever container the test started.
 */
package com.owen.socket.mina2.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.owen.socket.mina2.codec.BinaryFormat;
import com.owen.socket.mina2.codec.DataFormat;
import com.owen.socket.mina2.codec.PolicyFormat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * 服务端各数据格式与策略的回显测试，客户端为JDK自带的Socket与WebSocket
 */
public class ExAcceptorContainerTest
{
	private static final Charset GBK = Charset.forName("GBK");

	/**
	 * 服务端业务处理收到的消息
	 */
	private final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

	/**
	 * Stays null when construction throws, as in busyPortFailsToStart, so tearDown then has
	 * nothing to dispose.
	 */
	private ExAcceptorContainer container = null;
	private int port = 0;

	@After
	public void tearDown()
	{
		if (container != null)
		{
			container.getAcceptor().dispose();
		}
	}

	/**
	 * Binds an ephemeral port, reads its number and closes the socket, so the number is free for
	 * the next bind; the connector test also uses it to get a port with no listener.
	 */
	static int freePort() throws IOException
	{
		try (ServerSocket probe = new ServerSocket(0))
		{
			return probe.getLocalPort();
		}
	}

	/**
	 * 以回显业务处理在空闲端口上启动服务
	 */
	private void start(final int refDataFormat, final int refBinaryFormat, final int refPolicyFormat,
			final int refAliveInterval, final CountDownLatch refIdle) throws IOException
	{
		ExAcceptorParams params = new ExAcceptorParams();
		port = freePort();
		params.setBindPort(port);
		params.setDataFormat(refDataFormat);
		params.setBinaryFormat(refBinaryFormat);
		params.setPolicyFormat(refPolicyFormat);
		params.setAliveInterval(refAliveInterval);
		// The idle latch is installed even when the interval is 0; it counts down only if the
		// heartbeat filter is active.
		params.setIdleHandler(session -> refIdle.countDown());
		params.setHandler(new IoHandlerAdapter()
		{
			@Override
			public void messageReceived(IoSession refSession, Object refMessage)
			{
				received.add(refMessage);
				refSession.write(refMessage);
			}
		});
		container = new ExAcceptorContainer(params);
	}

	private void start(final int refDataFormat, final int refBinaryFormat, final int refPolicyFormat) throws IOException
	{
		// An interval of 0 disables heartbeats, so the latch passed here is never used.
		start(refDataFormat, refBinaryFormat, refPolicyFormat, 0, new CountDownLatch(1));
	}

	private Socket connect() throws IOException
	{
		Socket socket = new Socket("127.0.0.1", port);
		// A 5-second read timeout makes a missing reply fail the test instead of hanging it.
		socket.setSoTimeout(5000);
		return socket;
	}

	private static byte[] prefixed(final String refText, final Charset refCharset)
	{
		byte[] bytes = refText.getBytes(refCharset);
		// Frames text as a 4-byte big-endian length followed by the encoded bytes; "first" in
		// UTF-8 is 5 bytes, giving a 9-byte frame starting 0,0,0,5.
		return ByteBuffer.allocate(4 + bytes.length).putInt(bytes.length).put(bytes).array();
	}

	private static String readPrefixed(final Socket refSocket, final Charset refCharset) throws IOException
	{
		DataInputStream in = new DataInputStream(refSocket.getInputStream());
		// readInt consumes the 4-byte prefix, and readFully then blocks until exactly that many
		// payload bytes arrive.
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new String(bytes, refCharset);
	}

	private static String echo(final Socket refSocket, final String refText, final Charset refCharset) throws IOException
	{
		refSocket.getOutputStream().write(prefixed(refText, refCharset));
		return readPrefixed(refSocket, refCharset);
	}

	@Test
	public void normalUtf8StringComesBack() throws Exception
	{
		start(DataFormat.NORMAL, BinaryFormat.UTF8, PolicyFormat.NONE);
		try (Socket socket = connect())
		{
			assertEquals("hello 你好", echo(socket, "hello 你好", StandardCharsets.UTF_8));
		}
		// The server's copy is checked after the socket closes; by then the echo has already
		// arrived, so the handler has run.
		assertEquals("hello 你好", received.poll());
	}

	@Test
	public void normalGbkStringComesBack() throws Exception
	{
		start(DataFormat.NORMAL, BinaryFormat.GBK, PolicyFormat.NONE);
		try (Socket socket = connect())
		{
			assertEquals("中文消息", echo(socket, "中文消息", GBK));
		}
		assertEquals("中文消息", received.poll());
	}

	@Test
	public void splitAndJoinedFramesAreEachDecoded() throws Exception
	{
		start(DataFormat.NORMAL, BinaryFormat.UTF8, PolicyFormat.NONE);
		try (Socket socket = connect())
		{
			byte[] first = prefixed("first", StandardCharsets.UTF_8);
			byte[] second = prefixed("second", StandardCharsets.UTF_8);
			// Disables Nagle so the two writes below go out as separate segments.
			socket.setTcpNoDelay(true);
			// Sends the 4-byte length plus only the "f" of "first", forcing the decoder to keep a
			// partial frame.
			socket.getOutputStream().write(first, 0, 6);
			// The pause lets the server read the partial frame alone before the rest arrives.
			Thread.sleep(200);
			ByteArrayOutputStream rest = new ByteArrayOutputStream();
			// The rest of "first" is 9 - 6 = 3 bytes; the 10-byte "second" frame is joined to it
			// in the same write, so one read holds the end of one frame and a whole second frame.
			rest.write(first, 6, first.length - 6);
			rest.write(second);
			socket.getOutputStream().write(rest.toByteArray());
			//业务线程池不保证回复顺序
			HashSet<String> replies = new HashSet<String>();
			replies.add(readPrefixed(socket, StandardCharsets.UTF_8));
			replies.add(readPrefixed(socket, StandardCharsets.UTF_8));
			assertEquals(new HashSet<String>(Arrays.asList("first", "second")), replies);
		}
	}

	@Test
	public void jsonObjectComesBackAndBadJsonIsDropped() throws Exception
	{
		start(DataFormat.JSON, BinaryFormat.UTF8, PolicyFormat.NONE);
		try (Socket socket = connect())
		{
			assertEquals(1, new JSONObject(echo(socket, "{\"a\":1}", StandardCharsets.UTF_8)).getInt("a"));
			// This malformed payload gets no reply; the next echo proves the connection stayed
			// open and the decoder moved past it.
			socket.getOutputStream().write(prefixed("not json", StandardCharsets.UTF_8));
			assertEquals(2, new JSONObject(echo(socket, "{\"b\":2}", StandardCharsets.UTF_8)).getInt("b"));
		}
		// Exactly two messages means the bad JSON never reached the handler.
		assertEquals(2, received.size());
		assertEquals(1, ((JSONObject) received.poll()).getInt("a"));
		assertEquals(2, ((JSONObject) received.poll()).getInt("b"));
	}

	@Test
	public void textLineComesBackAsLine() throws Exception
	{
		start(DataFormat.TEXTLINE, BinaryFormat.GBK, PolicyFormat.NONE);
		try (Socket socket = connect())
		{
			// The request ends in CRLF, and the test expects the reply to end in a bare LF with
			// the handler seeing the text without any delimiter.
			socket.getOutputStream().write("一行文字\r\n".getBytes(GBK));
			assertEquals("一行文字\n", new String(readUntil(socket.getInputStream(), '\n'), GBK));
		}
		assertEquals("一行文字", received.poll());
	}

	private static byte[] readUntil(final InputStream refIn, final int refLast) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int value;
		do
		{
			// Reads one byte at a time up to and including refLast; read returns 0 to 255, or -1
			// at end of stream, which fails the assertion.
			value = refIn.read();
			assertTrue("\u8fde\u63a5\u5df2\u5173\u95ed", value >= 0);
			bytes.write(value);
		}
		while (value != refLast);
		return bytes.toByteArray();
	}

	@Test
	public void flashPolicyRequestGetsPolicyAndDataStillFlows() throws Exception
	{
		start(DataFormat.NORMAL, BinaryFormat.UTF8, PolicyFormat.FLASH_SOCKET);
		try (Socket socket = connect())
		{
			// A Flash policy request is terminated by a NUL byte, and the policy reply is read up
			// to its own NUL terminator.
			socket.getOutputStream().write("<policy-file-request/>\0".getBytes(StandardCharsets.UTF_8));
			String policy = new String(readUntil(socket.getInputStream(), 0), StandardCharsets.UTF_8);
			assertTrue(policy, policy.contains("<allow-access-from domain=\"*\" to-ports=\"*\" />"));
			assertTrue(policy.endsWith("</cross-domain-policy>\0"));
		}
		// A second connection checks that normal length-prefixed data still works with the policy
		// mode on.
		try (Socket socket = connect())
		{
			assertEquals("after policy", echo(socket, "after policy", StandardCharsets.UTF_8));
		}
		// Only the echoed text reached the handler; the policy request did not.
		assertEquals(new ArrayList<Object>(Arrays.asList("after policy")), new ArrayList<Object>(received));
	}

	@Test(expected = RuntimeIoException.class)
	public void busyPortFailsToStart() throws Exception
	{
		// The open probe socket keeps the port taken, so binding there must throw
		// RuntimeIoException out of the constructor.
		try (ServerSocket busy = new ServerSocket(0))
		{
			ExAcceptorParams params = new ExAcceptorParams();
			params.setBindPort(busy.getLocalPort());
			params.setHandler(new IoHandlerAdapter());
			new ExAcceptorContainer(params);
		}
	}

	/**
	 * 以JDK自带的WebSocket连接服务，收到的文本消息放入队列
	 */
	private WebSocket webSocket(final BlockingQueue<String> refReplies) throws Exception
	{
		WebSocket.Listener listener = new WebSocket.Listener()
		{
			private StringBuilder text = new StringBuilder();

			@Override
			public CompletionStage<?> onText(WebSocket refSocket, CharSequence refData, boolean refLast)
			{
				// Fragments of one message are appended until refLast, then the whole text is
				// queued and the builder reset for the next message.
				text.append(refData);
				if (refLast)
				{
					refReplies.add(text.toString());
					text = new StringBuilder();
				}
				// Requests the next message; the JDK client delivers a further message only after
				// demand is signalled.
				refSocket.request(1);
				return null;
			}
		};
		return HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + port + "/"), listener).get(5, TimeUnit.SECONDS);
	}

	@Test
	public void webSocketHandshakeAndTextFramesComeBack() throws Exception
	{
		start(DataFormat.NORMAL, BinaryFormat.UTF8, PolicyFormat.WEB_SOCKET);
		BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
		WebSocket socket = webSocket(replies);
		// 180 characters are 540 UTF-8 bytes, above the 125-byte limit for a short frame, so this
		// message needs the 16-bit extended length field.
		String longText = "长文本".repeat(60);
		socket.sendText("hello", true).get(5, TimeUnit.SECONDS);
		assertEquals("hello", replies.poll(5, TimeUnit.SECONDS));
		socket.sendText(longText, true).get(5, TimeUnit.SECONDS);
		assertEquals(longText, replies.poll(5, TimeUnit.SECONDS));
		socket.abort();
		assertEquals(Arrays.asList("hello", longText), new ArrayList<Object>(received));
	}

	@Test
	public void webSocketFragmentsStayInTheirSessionAndPingIsSkipped() throws Exception
	{
		start(DataFormat.NORMAL, BinaryFormat.UTF8, PolicyFormat.WEB_SOCKET);
		BlockingQueue<String> firstReplies = new LinkedBlockingQueue<String>();
		BlockingQueue<String> secondReplies = new LinkedBlockingQueue<String>();
		WebSocket first = webSocket(firstReplies);
		WebSocket second = webSocket(secondReplies);
		// Sends a non-final fragment, so the first session has an unfinished message.
		first.sendText("ab", false).get(5, TimeUnit.SECONDS);
		Thread.sleep(200);
		// A ping and a complete message on the second session must not mix with the first
		// session's pending fragment; "xy" returning alone shows that they do not.
		second.sendPing(ByteBuffer.wrap(new byte[] {1})).get(5, TimeUnit.SECONDS);
		second.sendText("xy", true).get(5, TimeUnit.SECONDS);
		assertEquals("xy", secondReplies.poll(5, TimeUnit.SECONDS));
		first.sendText("cd", true).get(5, TimeUnit.SECONDS);
		// Completing the first session's message yields the joined "abcd" as one reply.
		assertEquals("abcd", firstReplies.poll(5, TimeUnit.SECONDS));
		first.abort();
		second.abort();
	}

	@Test
	public void webSocketFrameFollowedByPartOfNextIsDecodedOnce() throws Exception
	{
		start(DataFormat.NORMAL, BinaryFormat.UTF8, PolicyFormat.WEB_SOCKET);
		try (Socket socket = connect())
		{
			socket.setTcpNoDelay(true);
			// The key is the sample nonce from the WebSocket standard; only a well-formed upgrade
			// request matters here.
			socket.getOutputStream().write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			//读完握手应答，以空行结束
			while (readUntil(socket.getInputStream(), '\n').length > 2)
			{
			}
			//两个掩码为0的文本帧，第一次写入一整帧与下一帧的前3个字节
			byte[] frames = {(byte) 0x81, (byte) 0x83, 0, 0, 0, 0, 'o', 'n', 'e', (byte) 0x81, (byte) 0x83, 0, 0, 0, 0, 't', 'w', 'o'};
			// Each frame is 9 bytes: 0x81 is a final text frame, 0x83 is masked with length 3,
			// then four zero mask bytes and the payload, which a zero mask leaves unchanged.
			// Writing 12 bytes sends frame one plus the first 3 bytes of frame two.
			socket.getOutputStream().write(frames, 0, 12);
			Thread.sleep(200);
			socket.getOutputStream().write(frames, 12, 6);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			for (int i = 0; i < 2; i++)
			{
				// Each reply frame has a header byte and then one length byte, since short server
				// frames are unmasked; the payload is then skipped.
				in.readUnsignedByte();
				in.readFully(new byte[in.readUnsignedByte()]);
			}
			// Waiting a little longer lets any duplicate decode reach the handler before the exact
			// count is asserted.
			Thread.sleep(200);
		}
		assertEquals(2, received.size());
		assertEquals(new HashSet<Object>(Arrays.asList("one", "two")), new HashSet<Object>(received));
	}

	@Test
	public void heartbeatIsAnsweredAndIdleHandlerIsCalled() throws Exception
	{
		CountDownLatch idle = new CountDownLatch(1);
		start(DataFormat.NORMAL, BinaryFormat.UTF8, PolicyFormat.NONE, 1, idle);
		try (Socket socket = connect())
		{
			// With an interval of 1 the server answers the heartbeat request itself, and the later
			// assertion shows the request never reached the handler.
			assertEquals("alive|response", echo(socket, "alive|request", StandardCharsets.UTF_8));
			assertEquals("hello", echo(socket, "hello", StandardCharsets.UTF_8));
			// The idle handler fires once the connection has been quiet for about the interval.
			assertTrue(idle.await(5, TimeUnit.SECONDS));
		}
		assertEquals(Arrays.asList("hello"), new ArrayList<Object>(received));
	}
}

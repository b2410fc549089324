/*
 * Tests the connector against real acceptors started on free ports. Each side's handler records
 * decoded messages in its own queue, and the server side can echo them back. Every created server
 * and client is kept in a list so tearDown can dispose them all. The cases cover plain and JSON
 * exchanges, heartbeats answered or left unanswered, and a connect to a port with no listener.
 */
package com.owen.socket.mina2.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.owen.socket.mina2.codec.DataFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * 连接方与ExAcceptorContainer服务端的交互测试
 */
public class ExConnectorContainerTest
{
	private final List<ExAcceptorContainer> servers = new ArrayList<ExAcceptorContainer>();
	private final List<ExConnectorContainer> clients = new ArrayList<ExConnectorContainer>();

	/**
	 * 服务端与连接方业务处理收到的消息
	 */
	private final BlockingQueue<Object> serverReceived = new LinkedBlockingQueue<Object>();
	/**
	 * One queue is shared by all clients in a test, so a test must drain replies from one
	 * connection before checking the next.
	 */
	private final BlockingQueue<Object> clientReceived = new LinkedBlockingQueue<Object>();

	@After
	public void tearDown()
	{
		// Clients are disposed before servers, and both lists are disposed, including clients
		// whose connection failed.
		for (ExConnectorContainer client : clients)
		{
			client.getConnector().dispose();
		}
		for (ExAcceptorContainer server : servers)
		{
			server.getAcceptor().dispose();
		}
	}

	/**
	 * 记录收到的消息，需要时原样写回
	 */
	private static IoHandlerAdapter recorder(final BlockingQueue<Object> refQueue, final boolean refIsEcho)
	{
		return new IoHandlerAdapter()
		{
			@Override
			public void messageReceived(IoSession refSession, Object refMessage)
			{
				refQueue.add(refMessage);
				if (refIsEcho)
				{
					refSession.write(refMessage);
				}
			}
		};
	}

	private int startServer(final int refDataFormat, final int refAliveInterval, final boolean refIsEcho) throws IOException
	{
		ExAcceptorParams params = new ExAcceptorParams();
		int port = ExAcceptorContainerTest.freePort();
		params.setBindPort(port);
		params.setDataFormat(refDataFormat);
		params.setAliveInterval(refAliveInterval);
		params.setHandler(recorder(serverReceived, refIsEcho));
		servers.add(new ExAcceptorContainer(params));
		return port;
	}

	private static ExConnectorParams clientParams(final int refPort, final int refDataFormat)
	{
		ExConnectorParams params = new ExConnectorParams();
		params.setRemotePort(refPort);
		params.setDataFormat(refDataFormat);
		return params;
	}

	private IoSession connect(final ExConnectorParams refParams)
	{
		// Client handlers never echo, which would otherwise loop messages back and forth with
		// echoing servers.
		refParams.setHandler(recorder(clientReceived, false));
		ExConnectorContainer client = new ExConnectorContainer("127.0.0.1", refParams);
		clients.add(client);
		return client.getSession();
	}

	@Test
	public void clientExchangesNormalAndJsonMessages() throws Exception
	{
		IoSession normal = connect(clientParams(startServer(DataFormat.NORMAL, 0, true), DataFormat.NORMAL));
		normal.write("one");
		normal.write("二");
		//业务线程池不保证回复顺序
		HashSet<Object> replies = new HashSet<Object>();
		// Each poll waits up to 5 seconds; a missing reply yields null and fails the set
		// comparison.
		replies.add(clientReceived.poll(5, TimeUnit.SECONDS));
		replies.add(clientReceived.poll(5, TimeUnit.SECONDS));
		assertEquals(new HashSet<Object>(Arrays.asList("one", "二")), replies);

		// The JSON pair reuses clientReceived, which is already drained by the two polls above.
		IoSession json = connect(clientParams(startServer(DataFormat.JSON, 0, true), DataFormat.JSON));
		json.write(new JSONObject().put("key", "值"));
		assertEquals("值", ((JSONObject) clientReceived.poll(5, TimeUnit.SECONDS)).getString("key"));
	}

	@Test
	public void activeHeartbeatIsAnsweredByPassiveServerAndReachesNoHandler() throws Exception
	{
		ExConnectorParams params = clientParams(startServer(DataFormat.JSON, 1, true), DataFormat.JSON);
		params.setAliveInterval(1);
		params.setAliveTimeout(1);
		// A count of 2 requires the idle handler to run at least twice, which means at least two
		// heartbeat rounds within 6 seconds.
		CountDownLatch idle = new CountDownLatch(2);
		CountDownLatch timeout = new CountDownLatch(1);
		params.setIdleHandler(session -> idle.countDown());
		params.setTimeoutHandler(session -> timeout.countDown());
		IoSession session = connect(params);
		assertTrue(idle.await(6, TimeUnit.SECONDS));
		// With a 1-second timeout, no timeout within 1.5 seconds means every request was answered.
		assertFalse(timeout.await(1500, TimeUnit.MILLISECONDS));
		assertTrue(session.isConnected());
		//服务端只回复过心跳响应
		assertTrue(session.getReadBytes() > 0);
		assertTrue(serverReceived.isEmpty());
		assertTrue(clientReceived.isEmpty());
	}

	@Test
	public void timeoutHandlerIsCalledWhenRequestIsUnanswered() throws Exception
	{
		// The server has an interval of 0, so it has no heartbeat filter and does not echo; the
		// request reaches its handler as plain text and is never answered.
		ExConnectorParams params = clientParams(startServer(DataFormat.NORMAL, 0, false), DataFormat.NORMAL);
		params.setAliveInterval(1);
		params.setAliveTimeout(1);
		CountDownLatch timeout = new CountDownLatch(1);
		params.setTimeoutHandler(session -> timeout.countDown());
		connect(params);
		assertTrue(timeout.await(6, TimeUnit.SECONDS));
		// No wait is needed here, because the timeout can only fire after the request was sent and
		// received.
		assertEquals("alive|request", serverReceived.poll());
	}

	@Test
	public void failedConnectionLeavesNoSession() throws Exception
	{
		// Nothing listens on a fresh free port, so the connect fails and the session is null.
		assertNull(connect(clientParams(ExAcceptorContainerTest.freePort(), DataFormat.NORMAL)));
	}
}

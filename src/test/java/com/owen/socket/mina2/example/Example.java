/*
 * Runs either a heartbeat-enabled echo server or an interactive client, chosen by the first of
 * exactly four arguments. The server prints each decoded message and writes it back. The client
 * connects, sends each standard-input line, and uses a semaphore to wait briefly for the replies
 * before closing and exiting.
 */
package com.owen.socket.mina2.example;

import com.owen.socket.mina2.codec.DataFormat;
import com.owen.socket.mina2.nio.ExAcceptorContainer;
import com.owen.socket.mina2.nio.ExAcceptorParams;
import com.owen.socket.mina2.nio.ExConnectorContainer;
import com.owen.socket.mina2.nio.ExConnectorParams;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 示例：server PORT DATAFORMAT POLICYFORMAT 启动开启心跳的回显服务；<br>
 * client HOST PORT DATAFORMAT 开启心跳连接服务，逐行发送标准输入并打印回复，输入结束时关闭连接
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		if (args.length == 4 && args[0].equals("server"))
		{
			ExAcceptorParams params = new ExAcceptorParams();
			params.setBindPort(Integer.parseInt(args[1]));
			params.setDataFormat(Integer.parseInt(args[2]));
			params.setPolicyFormat(Integer.parseInt(args[3]));
			// Both modes use a heartbeat interval of 30.
			params.setAliveInterval(30);
			params.setHandler(new IoHandlerAdapter()
			{
				//打印收到的消息并原样写回
				@Override
				public void messageReceived(IoSession refSession, Object refMessage)
				{
					System.out.println(refMessage);
					// The decoded object is written back as is, so the acceptor's codec re-encodes
					// it in the same data format.
					refSession.write(refMessage);
				}
			});
			new ExAcceptorContainer(params);
		}
		else if (args.length == 4 && args[0].equals("client"))
		{
			// Starts with no permits; each reply adds one, so the count of replies can be compared
			// with the count of lines sent.
			final Semaphore replies = new Semaphore(0);
			ExConnectorParams params = new ExConnectorParams();
			// In client mode the arguments are host, port and data format at indexes 1, 2 and 3.
			params.setRemotePort(Integer.parseInt(args[2]));
			params.setDataFormat(Integer.parseInt(args[3]));
			params.setAliveInterval(30);
			params.setHandler(new IoHandlerAdapter()
			{
				//打印收到的回复
				@Override
				public void messageReceived(IoSession refSession, Object refMessage)
				{
					System.out.println(refMessage);
					replies.release();
				}
			});
			// Returns only after the connect attempt ends; null means no connection, and then only
			// the exit below runs.
			IoSession session = new ExConnectorContainer(args[1], params).getSession();
			if (session != null)
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
				int sent = 0;
				String line;
				while ((line = reader.readLine()) != null)
				{
					try
					{
						// In JSON mode each line must parse as a JSONObject; a line such as "abc"
						// throws JSONException and is skipped without counting in sent.
						session.write(params.getDataFormat() == DataFormat.JSON ? new JSONObject(line) : line);
						// Counts only lines that were actually written, so the wait below expects
						// exactly one reply per sent message.
						sent++;
					}
					catch (JSONException e)
					{
						System.out.println("not JSON, skipped: " + line);
					}
				}
				//等待回复后关闭连接
				replies.tryAcquire(sent, 5, TimeUnit.SECONDS);
				// Closes immediately and waits for the close to finish before exiting.
				session.closeNow().awaitUninterruptibly();
			}
			// Exits the JVM directly rather than disposing the connector, and does so whether or
			// not the connect succeeded.
			System.exit(0);
		}
		else
		{
			System.out.println("usage: server PORT DATAFORMAT POLICYFORMAT | client HOST PORT DATAFORMAT");
		}
	}
}

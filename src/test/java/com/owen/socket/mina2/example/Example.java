package com.owen.socket.mina2.example;

import com.owen.socket.mina2.nio.ExAcceptorContainer;
import com.owen.socket.mina2.nio.ExAcceptorParams;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

/**
 * 示例：server PORT DATAFORMAT POLICYFORMAT 启动开启心跳的回显服务
 */
public class Example
{
	public static void main(String[] args)
	{
		if (args.length == 4 && args[0].equals("server"))
		{
			ExAcceptorParams params = new ExAcceptorParams();
			params.setBindPort(Integer.parseInt(args[1]));
			params.setDataFormat(Integer.parseInt(args[2]));
			params.setPolicyFormat(Integer.parseInt(args[3]));
			params.setAliveInterval(30);
			params.setHandler(new IoHandlerAdapter()
			{
				//打印收到的消息并原样写回
				@Override
				public void messageReceived(IoSession refSession, Object refMessage)
				{
					System.out.println(refMessage);
					refSession.write(refMessage);
				}
			});
			new ExAcceptorContainer(params);
		}
		else
		{
			System.out.println("usage: server PORT DATAFORMAT POLICYFORMAT");
		}
	}
}

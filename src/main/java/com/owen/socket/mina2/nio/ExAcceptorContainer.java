/*
 * Builds and starts a MINA TCP server from an ExAcceptorParams, all inside the constructor.
 * Filters go into the chain in a fixed order: codec first, then the optional keep-alive filter,
 * then an executor so that business handling runs on a thread pool. The handler is set last and
 * the acceptor is bound at once. Construction therefore yields a listening acceptor, yields an
 * unbound one when no handler was given, or throws when binding fails. getAcceptor exposes the
 * acceptor for later use.
 */
package com.owen.socket.mina2.nio;

import com.owen.socket.mina2.codec.BinaryFormat;
import com.owen.socket.mina2.codec.CodecFactory;
import com.owen.socket.mina2.codec.DataFormat;
import com.owen.socket.mina2.keepalive.AliveFactory;
import com.owen.socket.mina2.keepalive.AliveFilter;
import com.owen.socket.mina2.keepalive.AliveTimeout;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.concurrent.Executors;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务端NioSocketAcceptor参数初始化与启动
 */
public class ExAcceptorContainer
{
	private static final Logger logger = LoggerFactory.getLogger(ExAcceptorContainer.class);
	
	/**
	 * Created with the instance, so each container owns exactly one acceptor.
	 */
	private NioSocketAcceptor acceptor = new NioSocketAcceptor();
	
	/**
	 * 获得服务对象
	 */
	public NioSocketAcceptor getAcceptor()
	{
		return acceptor;
	}
	
	public ExAcceptorContainer(final ExAcceptorParams refParams)
	{
		//获取过滤器链
		DefaultIoFilterChainBuilder chain = acceptor.getFilterChain();
		
		//定义过滤器，设置文本数据的转换方式
		ProtocolCodecFilter codecFilter = null;
		
		//采用系统默认数据交互协议
		if (refParams.getDataFormat() == DataFormat.TEXTLINE)
		{
			//如果使用系统默认协议，需要确定字符串的编码格式
			Charset cset = null;
			// Only the text-line format reads the binary format. Values other than UTF8 and GBK
			// leave cset null, and it is handed to the factory as is.
			switch (refParams.getBinaryFormat())
			{
			//UTF-8
			case BinaryFormat.UTF8:
				cset = Charset.forName("UTF-8");
				break;
				//GBK
			case BinaryFormat.GBK:
				cset = Charset.forName("GBK");
				break;
			default:
				break;
			}
			
			//设置系统默认的文本编码解码处理类，接收的数据以分隔符区分包尾部
			codecFilter = new ProtocolCodecFilter(new TextLineCodecFactory(cset));
		}
		//自定义编解码处理类
		else
		{
			// Every format other than TEXTLINE, including unknown ones, goes to the project's
			// CodecFactory together with the encoding and policy.
			codecFilter = new ProtocolCodecFilter(new CodecFactory(refParams.getDataFormat(), refParams.getBinaryFormat(),
					refParams.getPolicyFormat()));
		}
		
		// The codec is first in the chain, so the filters after it see decoded messages rather
		// than raw bytes.
		chain.addLast("codec", codecFilter);
		
		//设置是否启用心跳处理
		if (refParams.getAliveInterval() > 0)
		{
			// Uses the same data format as the codec, so heartbeat messages take the form the
			// codec deals in, such as JSON objects for the JSON format.
			AliveFactory aliveFactory = new AliveFactory(refParams.getDataFormat(), refParams.getPassiveMode());
			if (refParams.getPassiveMode())
			{
				logger.info("\u5fc3\u8df3\u5904\u7406\u6a21\u5f0f\u8bbe\u5b9a\u4e3a\uff1a\u88ab\u52a8\u6a21\u5f0f");
			}
			else
			{
				logger.info("\u5fc3\u8df3\u5904\u7406\u6a21\u5f0f\u8bbe\u5b9a\u4e3a\uff1a\u4e3b\u52a8\u6a21\u5f0f");
			}
			
			AliveFilter aliveFilter = new AliveFilter(aliveFactory);
			// The interval is in seconds and is at least 1 here, because 0 skips this whole block.
			aliveFilter.setRequestInterval(refParams.getAliveInterval());
			logger.info(new StringBuilder("\u5fc3\u8df3\u95f4\u9694\u65f6\u95f4\u8bbe\u5b9a\u4e3a\uff1a").append(refParams.getAliveInterval()).append(" \u79d2").toString());

			//设置自定义的心跳处理
			if (refParams.getIdleHandler() != null)
			{
				aliveFilter.setIdleHandler(refParams.getIdleHandler());
				logger.info("\u81ea\u5b9a\u4e49\u7684\u5fc3\u8df3\u7a7a\u95f2\u5904\u7406\u5df2\u6210\u529f\u914d\u7f6e");
			}
			
			//如果定义了心跳数据等待超时时间，进行赋值
			if (refParams.getAliveTimeout() > 0)
			{
				// A timeout of 0 skips this call and leaves the filter's own default timeout in
				// place.
				aliveFilter.setRequestTimeout(refParams.getAliveTimeout());
				logger.info(new StringBuilder("\u5fc3\u8df3\u8d85\u65f6\u65f6\u95f4\u8bbe\u5b9a\u4e3a\uff1a").append(refParams.getAliveTimeout()).append(" \u79d2").toString());
			}
			
			//如果定义了超时处理接口的实现，进行配置
			if (refParams.getTimeoutHandler() != null)
			{
				// Wrapped in AliveTimeout so that the project's handler receives the session on
				// each heartbeat timeout.
				aliveFilter.setRequestTimeoutHandler(new AliveTimeout(refParams.getTimeoutHandler()));
				logger.info("\u81ea\u5b9a\u4e49\u7684\u5fc3\u8df3\u8d85\u65f6\u5904\u7406\u5df2\u6210\u529f\u914d\u7f6e");
			}
			
			chain.addLast("keepalive", aliveFilter);
		}
		
		//设置业务线程池
		chain.addLast("executor",new ExecutorFilter(Executors.newCachedThreadPool()));
		
		// Without a handler nothing is bound, and the constructor returns normally with an idle
		// acceptor.
		if (refParams.getHandler() != null)
		{
			acceptor.setHandler(refParams.getHandler());
			logger.info("\u81ea\u5b9a\u4e49\u7684\u4e1a\u52a1\u5904\u7406\u5df2\u6210\u529f\u914d\u7f6e");
			// Set before bind, so every accepted session uses these sizes.
			acceptor.getSessionConfig().setReadBufferSize(refParams.getBufferSize());
			acceptor.getSessionConfig().setSendBufferSize(refParams.getBufferSize());
			logger.info(new StringBuilder("\u5df2\u6210\u529f\u8bbe\u7f6e\u8bfb\u5199\u7f13\u51b2\u533a\u5927\u5c0f\u4e3a\uff1a").append(refParams.getBufferSize()).append(" bytes").toString());
			try 
			{
				// Binds on all local addresses at the configured port.
				acceptor.bind(new InetSocketAddress(refParams.getBindPort()));
				logger.info(new StringBuilder("\u5df2\u6210\u529f\u8bbe\u7f6e\u7ed1\u5b9a\u7684\u7f51\u7edc\u7aef\u53e3\u4e3a\uff1a").append(refParams.getBindPort()).toString());
			} 
			catch (Exception e) 
			{
				// The failure is rethrown as an unchecked RuntimeIoException, so the constructor
				// aborts instead of returning a container without a bound port.
				e.printStackTrace();
				logger.warn(new StringBuilder("\u7ed1\u5b9a\u7f51\u7edc\u7aef\u53e3\u9519\u8bef\uff0c\u76ee\u6807\u7f51\u7edc\u7aef\u53e3\u4e3a\uff1a").append(refParams.getBindPort()).toString());
				//绑定失败时服务未启动，通知调用方
				throw new RuntimeIoException(e);
			}
		}
		else
		{
			logger.error("\u672a\u5b9a\u4e49\u4e1a\u52a1\u5904\u7406\u63a5\u53e3\u5b9e\u73b0\uff0c\u670d\u52a1\u65e0\u6cd5\u542f\u52a8");
		}
	}
}

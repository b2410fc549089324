/*
 * Extends MINA's keep-alive filter so that an optional idle handler runs on each idle event before
 * the inherited heartbeat logic. The handler is set after construction and read on every idle
 * call.
 */
package com.owen.socket.mina2.keepalive;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 心跳请求与响应过滤类，连接空闲时调用设置的空闲处理
 */
public class AliveFilter extends KeepAliveFilter
{
	private static final Logger logger = LoggerFactory.getLogger(AliveFilter.class);
	
	private IIdleHandler handler = null;
	
	public AliveFilter(KeepAliveMessageFactory refFactory)
	{
		super(refFactory);
	}
	
	/**
	 * 设置连接空闲处理实现类
	 */
	public void setIdleHandler(IIdleHandler refHandler)
	{
		// A null argument keeps any handler set earlier and only logs a warning.
		if (refHandler != null)
		{
			handler = refHandler;
		}
		else
		{
			logger.warn("\u65e0\u6548\u7684\u8fde\u63a5\u7a7a\u95f2\u5904\u7406\u7c7b\uff0c\u65e0\u6cd5\u8fdb\u884c\u6ce8\u518c");
		}
	}

	@Override
	public void sessionIdle(IoFilter.NextFilter nextFilter, IoSession session, IdleStatus status) throws Exception
	{
		// The handler runs first; if it throws, the exception propagates and the inherited
		// keep-alive step for this event is not reached.
		if (handler != null)
		{
			handler.onIdle(session);
		}
		
		// Always passed on, so heartbeat requests and timeout checks continue whether or not a
		// handler is set.
		super.sessionIdle(nextFilter, session, status);
	}
	
}

/*
 * Adapts MINA's keep-alive timeout callback to the project's ITimeoutHandler and forwards only the
 * session when a heartbeat response is overdue.
 */
package com.owen.socket.mina2.keepalive;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 心跳超时处理实现类 
 */
public class AliveTimeout implements KeepAliveRequestTimeoutHandler
{
	private static final Logger logger = LoggerFactory.getLogger(AliveTimeout.class);
	
	private ITimeoutHandler timeoutHandler = null;

	public AliveTimeout(ITimeoutHandler refHandler)
	{
		// A null handler is logged and left unset, after which timeouts do nothing here.
		if (refHandler != null)
		{
			timeoutHandler = refHandler;
		}
		else
		{
			logger.warn("\u65e0\u6548\u7684\u8d85\u65f6\u5904\u7406\u63a5\u53e3\u5b9e\u73b0");
		}
	}
	@Override
	public void keepAliveRequestTimedOut(KeepAliveFilter filter, IoSession session)
	{
		// The filter argument is not passed on; the handler sees only the session.
		if (timeoutHandler != null)
		{
			timeoutHandler.onTimeout(session);
		}

	}

}

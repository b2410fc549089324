/*
 * Callback for a session whose heartbeat response did not arrive in time.
 */
package com.owen.socket.mina2.keepalive;

import org.apache.mina.core.session.IoSession;

/**
 * 超时处理接口
 */
public interface ITimeoutHandler 
{
	public void onTimeout(IoSession session);
}

package com.owen.socket.mina2.keepalive;

import org.apache.mina.core.session.IoSession;

/**
 * 空闲状态处理接口定义
 */
public interface IIdleHandler 
{
	/**
	 * 会话空闲时由{@link AliveFilter}在心跳处理之前调用。<br>
	 * 该方法在过滤器链中同步执行，耗时的业务逻辑建议交由线程池或执行器处理。
	 */
	public void onIdle(IoSession session);
}

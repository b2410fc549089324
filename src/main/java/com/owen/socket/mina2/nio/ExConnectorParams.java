/*
 * Client-side counterpart of ExAcceptorParams, holding the remote port, handler, buffer size,
 * heartbeat and codec settings for a connector. Setters follow the same rules: out-of-range
 * numbers are logged and ignored, and null handlers are skipped. Unlike the server settings, it
 * defaults to active heartbeats because isPassiveMode starts false, and it has no policy setting.
 */
package com.owen.socket.mina2.nio;

import com.owen.socket.mina2.codec.BinaryFormat;
import com.owen.socket.mina2.codec.DataFormat;
import com.owen.socket.mina2.keepalive.IIdleHandler;
import com.owen.socket.mina2.keepalive.ITimeoutHandler;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 当作为连接方时NioSocketConnector所需参数定义
 */
public class ExConnectorParams {
	/**
	 * 日志配置
	 */
	private static final Logger logger = LoggerFactory.getLogger(ExConnectorParams.class);

	/**
	 * 远端端口
	 */
	private int remotePort = 1688;

	public void setRemotePort(int refPort) {
		// Same ranges as the server's bind port: above 1023 is stored silently, 2 to 1023 with a
		// warning, and 1 or less is refused. For example, 443 is stored, while -1 keeps 1688.
		if (refPort > 1023) {
			// 可以正常绑定的端口号值
			remotePort = refPort;
		} else if (refPort > 1) {
			remotePort = refPort;
			logger.warn(new StringBuilder("\u6307\u5b9a\u7684\u7aef\u53e3\u53f7 ").append(refPort).append(" \u5728\u5e38\u89c1\u670d\u52a1\u4fdd\u7559\u7aef\u53e3\u53f7\u8303\u56f4\u5185\uff0c\u6709\u53ef\u80fd\u65e0\u6cd5\u542f\u52a8\u670d\u52a1").toString());
		} else {
			logger.warn(
					new StringBuilder("\u7aef\u53e3\u53f7 ").append(refPort).append(" \u4e0d\u5408\u6cd5\uff0c\u65e0\u6cd5\u8fdb\u884c\u8bbe\u7f6e\uff0c\u5c06\u4f7f\u7528\u9ed8\u8ba4\u6216\u524d\u6b21\u6b63\u786e\u8bbe\u7f6e\u7684\u7aef\u53e3\u53f7 ").append(remotePort).toString());
		}
	}

	public int getRemotePort() {
		return remotePort;
	}

	/**
	 * 业务处理接口类
	 */
	private IoHandlerAdapter handler = null;

	public void setHandler(final IoHandlerAdapter refHandler) {
		// Null is refused with a warning, and the earlier handler stays.
		if (refHandler != null) {
			handler = refHandler;
		} else {
			logger.warn("\u65e0\u6548\u7684\u4e1a\u52a1\u5904\u7406\u7c7b");
		}
	}

	public IoHandlerAdapter getHandler() {
		return handler;
	}

	/**
	 * 读写缓冲区大小，默认为2048
	 */
	private int bufferSize = 2048;

	public void setBufferSize(int refSize) {
		// The size must be positive; 0 keeps the current size.
		if (refSize > 0) {
			bufferSize = refSize;
		} else {
			logger.warn("\u7f13\u5b58\u533a\u5927\u5c0f\u5fc5\u987b\u8bbe\u7f6e\u4e3a\u6b63\u6574\u6570");
		}
	}

	public int getBufferSize() {
		return bufferSize;
	}

	/**
	 * 心跳间隔时间设定（单位：秒），默认为0（间隔为0表示不开启检测），间隔时间必须大于等于0
	 */
	private int aliveInterval = 0;

	public void setAliveInterval(int refInterval) {
		// 0 is valid and means no heartbeat; negative values are logged and ignored.
		if (refInterval >= 0) {
			aliveInterval = refInterval;
		} else {
			logger.warn(new StringBuilder("\u5ba2\u6237\u7aef\u5fc3\u8df3\u95f4\u9694\u65f6\u95f4\u8bbe\u7f6e\u9519\u8bef\uff0c\u8981\u6c42\u4e0d\u5c0f\u4e8e 0\uff0c\u4f46\u76ee\u6807\u503c\u4e3a ").append(refInterval).toString());
		}
	}

	public int getAliveInterval() {
		return aliveInterval;
	}

	/**
	 * 是否被动心跳响应模式，作为连接方默认值为false<p>
	 * 被动模式下本端不主动发送心跳请求，只对收到的心跳请求回复响应数据；<br>
	 * 主动模式下本端在连接空闲时发送心跳请求。
	 */
	public boolean isPassiveMode = false;

	/**
	 * With AliveFactory, false makes getRequest return the request message, so idle sessions send
	 * heartbeats.
	 */
	public void setPassiveMode(boolean refIsPassive) {
		isPassiveMode = refIsPassive;
	}

	public boolean getPassiveMode() {
		return isPassiveMode;
	}

	/**
	 * 心跳响应等待超时时间（单位：秒），默认为30
	 */
	private int aliveTimeout = 30;

	public void setAliveTimeout(int refTimeout) {
		// 0 is accepted; a negative value is refused with a warning and the old value kept.
		if (refTimeout >= 0) {
			aliveTimeout = refTimeout;
		} else {
			logger.warn(new StringBuilder("\u670d\u52a1\u7aef\u8fde\u63a5\u4e22\u5931\u5224\u65ad\u65f6\u95f4\u8bbe\u7f6e\u9519\u8bef\uff0c\u8981\u6c42\u4e0d\u5c0f\u4e8e 0\uff0c\u4f46\u76ee\u6807\u503c\u4e3a ").append(refTimeout).toString());
		}
	}

	public int getAliveTimeout() {
		return aliveTimeout;
	}

	/**
	 * 超时处理类
	 */
	private ITimeoutHandler timeoutHandler = null;

	public void setTimeoutHandler(ITimeoutHandler refHandler) {
		// Null is ignored without a warning, unlike setHandler.
		if (refHandler != null) {
			timeoutHandler = refHandler;
		}
	}

	public ITimeoutHandler getTimeoutHandler() {
		return timeoutHandler;
	}

	/**
	 * 连接空闲处理实现类
	 */
	private IIdleHandler idleHandler = null;

	public void setIdleHandler(IIdleHandler refHandler) {
		// Null likewise leaves any earlier idle handler in place.
		if (refHandler != null) {
			idleHandler = refHandler;
		}
	}

	public IIdleHandler getIdleHandler() {
		return idleHandler;
	}

	/**
	 * 是否是测试模式
	 */
	private boolean isTestMode = false;

	public void setTestMode(boolean refIsTest) {
		isTestMode = refIsTest;
	}

	public boolean getTestMode() {
		return isTestMode;
	}

	/**
	 * 文本数据编码格式，默认为0 <br>
	 * dataFormat参数为0时的取值：
	 * <ol>
	 * <li>0：UTF-8
	 * <li>1：GBK
	 * </ol>
	 */
	private int binaryFormat = BinaryFormat.UTF8;

	public void setBinaryFormat(int refFormat) {
		binaryFormat = refFormat;
	}

	public int getBinaryFormat() {
		return binaryFormat;
	}

	/**
	 * 数据交互格式，默认为1 <br>
	 * <ol>
	 * <li>0：自定义分隔符格式
	 * <li>1：java对象数据字符串格式（默认值）
	 * <li>2：json格式，如：{"key1":"value1","key2":"value2"}
	 * </ol>
	 */
	private int dataFormat = DataFormat.NORMAL;

	public void setDataFormat(int refFormat) {
		// Stored without a check. A value outside the three listed formats gives AliveFactory no
		// heartbeat messages.
		dataFormat = refFormat;
	}

	public int getDataFormat() {
		return dataFormat;
	}
}

/*
 * Supplies the heartbeat messages that a MINA keep-alive filter sends and recognises, and picks
 * their form from the data format. The constructor fixes one request object and one response
 * object. getRequest hands the request out only in active mode, while getResponse always returns
 * the response. isRequest and isResponse match incoming messages against these two by their text.
 */
package com.owen.socket.mina2.keepalive;

import com.owen.socket.mina2.codec.DataFormat;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.json.JSONObject;

/**
 * keepalive心跳反应数据处理实现接口
 */
public class AliveFactory implements KeepAliveMessageFactory
{
	/**
	 * 是否被动响应模式
	 */
	private boolean isPassiveMode = true;
	/**
	 * 心跳请求内容
	 */
	private Object msgRequest = null;
	/**
	 * 心跳响应内容
	 */
	private Object msgResponse = null;
	
	/**
	 * 心跳数据处理实现
	 * @param refDataFormat 交互数据格式                <br>
	 * <ol>
	 * <li>0：自定义分隔符格式
	 * <li>1：java对象数据字符串格式
	 * <li>2：json格式，如：{"key1":"value1","key2":"value2"}
	 * </ol>
	 * 其他取值不设置心跳数据
	 * @param refIsPassive  是否被动心跳响应模式<p>
	 * 被动模式下本端不主动发送心跳请求，只对收到的心跳请求回复响应数据；<br>
	 * 主动模式下本端在连接空闲时发送心跳请求。
	 */
	public AliveFactory(final int refDataFormat, final boolean refIsPassive)
	{
		// Stored before the switch. Only getRequest reads it, so passive mode stops outgoing
		// requests but still answers incoming ones.
		isPassiveMode = refIsPassive;
		switch (refDataFormat)
		{
		//自定义分隔符
		case DataFormat.TEXTLINE:
			msgRequest  = "^alive|request";
			msgResponse = "^alive|response";
			break;
		//java对象数据字符串
		case DataFormat.NORMAL:
			msgRequest  = "alive|request";
			msgResponse = "alive|response";
			break;
		//json格式
		case DataFormat.JSON:
			// Both objects are built from literals, so the request prints as {"alive":"request"}
			// and can be matched against decoded text.
			try 
			{
				msgRequest = new JSONObject("{\"alive\":\"request\"}");
				msgResponse = new JSONObject("{\"alive\":\"response\"}");
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			break;
		// Any other format leaves both messages null.
		default:
			break;
		}
		
	}
	
	@Override
	public Object getRequest(IoSession session) 
	{
		if (isPassiveMode)
		{
			return null;
		}
		else
		{
			return msgRequest;
		}
	}

	@Override
	public Object getResponse(IoSession session, Object request) 
	{
		return msgResponse;
	}

	@Override
	public boolean isRequest(IoSession session, Object message) 
	{
		// The comparison uses toString text, so a decoded message need not be the same type as the
		// stored one.
		return message.toString().equals(msgRequest.toString());
	}

	@Override
	public boolean isResponse(IoSession session, Object message) 
	{
		return message.toString().equals(msgResponse.toString());
	}

}

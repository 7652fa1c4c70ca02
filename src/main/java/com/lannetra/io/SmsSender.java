/*
 * Sends one text message through the wireless messaging API, either on the caller's thread or on a
 * new thread that reports to a ResultListener. Each send opens its own connection, and both paths
 * close it afterwards.
 */
package com.lannetra.io;

import com.lannetra.log.Logger;

import java.io.IOException;

import javax.microedition.io.connector.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * J2ME的短信发送api
 * 
 */ 
public final class SmsSender implements Runnable{
	static {
		Logger.getLogger("SMS");
	}	

	private MessageConnection connection = null;

	private String address;
	
	private ResultListener callback;
	
	private String text;
	
	private boolean success;

	/**
	 * 构造函数
	 * 
	 * @param number
	 *            手机号码
	 */
	public SmsSender(String number) {
		super();
		if (number==null || number.trim().length()==0) {
			throw new LannetraException("No phone Number given!");
		}
		
		StringBuffer sb=new StringBuffer();
		if(!number.startsWith("sms://")){
			sb.append("sms://") ;
		}
		sb.append(number);
		address=sb.toString();
		
	}

	/**
	 * Returns true only when send completes; any connection left from before is closed first.
	 */
	private final boolean sendText(String text) {
		closeConnection();
		boolean ret = false;
		try {
			connection = (MessageConnection) Connector
					.openConnection(address);
			TextMessage tm = connection
					.newMessage("text");
			tm.setAddress(address);
			tm.setPayloadText(text);
			connection.send(tm);
			
			ret = true;
		} catch (SecurityException e) {
			String info=e.toString();
			// 端口不被允许时去掉端口号重试
			if(info!=null && info.indexOf("Port")!=-1){
				if(address.indexOf(":")!=-1){
					String number=address.substring(0, address.lastIndexOf(':'));
					if(connection!=null)
						try {
							connection.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					try {
						connection = (MessageConnection) Connector
								.openConnection(number);
						TextMessage tm = connection
								.newMessage("text");
						tm.setAddress(number);
						tm.setPayloadText(text);
						connection.send(tm);
						
						return true;
					} catch (Exception e1) {
						ret = false;
					}
				}
				
			}
			ret = false;
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	public final void closeConnection() {
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {

			}
			connection = null;
		}
	}

	/**
	 * 发送短信
	 * 
	 * @param text
	 *            短信内容
	 */
	public final boolean send(String text) {
		boolean success=sendText(text);
		closeConnection();
		return success;
	}
	
	public final boolean sendAsync(String text,ResultListener callback){
		// Text and callback are held in fields that run reads, so each call replaces those of the
		// earlier one; it always returns true, and the real result comes through the callback.
		this.callback=callback;
		this.text=text;
		new Thread(this).start();
		return true;
	}

	@Override
	public final void run() {
		success=sendText(text);
		closeConnection();
		if(callback!=null){
			callback.onResult(success);
		}
	}


}

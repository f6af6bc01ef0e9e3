/*
 * Sends one keep-alive request directly over the given connection, then marks the connection idle
 * if the write succeeds or trash if it throws.
 */
package com.j1.wireless.sender;

import com.j1.pb.model.HYSystem.KeepLiveRequest;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.sender.network.HYConnect;
import com.j1.wireless.sender.network.HYConnectStatus;

public class HYKeepAlive {

	/**
	 * Must be set before send is called; HYKeepAliveManager assigns it right after construction.
	 */
	public HYConnect connect;
	
	public void send()
	{
		KeepLiveRequest.Builder builder = KeepLiveRequest.newBuilder();
		builder.setStatus(1);
		
		KeepLiveRequest keepAliveRequest = builder.build();
		HYRequestEntity requestEntity = HYBusiness.shareInstance().executeRequest(keepAliveRequest);
		
		requestEntity.packet.token = 1;
		
		try
		{
			connect.sendNoLastUseTime(requestEntity.data());
		}
		catch (Exception e)
		{
			connect.setStatus(HYConnectStatus.trash);
			return;
		}
		
		connect.setStatus(HYConnectStatus.idle);
	}
}

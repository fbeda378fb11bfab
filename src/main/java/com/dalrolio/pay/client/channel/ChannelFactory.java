/*
 * Holds the single process-wide Channel in a static field. createChannel picks the subclass by
 * channel type, then loads its parameters and initializes it. The other static methods forward to
 * that channel and silently do nothing when no channel is set. onDestory clears the channel so a
 * new one can be created.
 */
package com.dalrolio.pay.client.channel;

import android.content.Context;

import com.dalrolio.pay.client.callback.PayClientCallBack;
import com.dalrolio.pay.client.channel.googleiabilling.GoogleIABilling;
import com.dalrolio.pay.client.entity.PayInfo;

import java.util.List;

public class ChannelFactory {
	private static Channel sChannel=null;
	
	public static void createChannel(Context context, ChannelParamInfo paramInfo, PayClientCallBack payCallBack){
		
		int channelType = paramInfo.getChannelType();
		// An unmatched type leaves sChannel unchanged, so an earlier channel, if any, is reloaded
		// with the new parameters.
		switch(channelType)
		{
		 case ChannelConfig.CHANNELCODE_GOOGLEIABILLING:
			sChannel = new GoogleIABilling();
			break;			
		}
		
		
		if(sChannel!=null){
			sChannel.loadParams(context, paramInfo, payCallBack);
			// Parameters are loaded before initlize so the subclass can read them during
			// initialization.
			sChannel.initlize();
		}
	}
	
	public static Channel getChannel(){
		return sChannel;
	}
	
	public static void onDestory(){
		if(sChannel!=null){
			sChannel.onDestory();
			sChannel=null;
		}
	}
	
	public static void login(List<String> productIds){
		if(sChannel!=null){
			sChannel.login(productIds);
		}
	}
	
	public static void doPay(PayInfo payInfo){
		if(sChannel!=null){
			sChannel.doPay(payInfo);
		}
	}
	
	public static void doSubscribe(PayInfo payInfo){
		if(sChannel!=null){
			sChannel.doSubscribe(payInfo);
		}
	}
}

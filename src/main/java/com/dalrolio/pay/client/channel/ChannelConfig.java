/*
 * Constants shared by the channel classes: channel codes for ChannelFactory, parameter keys, the
 * cache key and delimiters for the order history string, result codes, and product types.
 */
package com.dalrolio.pay.client.channel;

public class ChannelConfig {
	
	// channel code
	public final static int CHANNELCODE_GOOGLEIABILLING = 1;
	public final static int CHANNELCODE_IOSIAPURCHASE = 2;
	public final static int CHANNELCODE_AMAZON = 3;
	
	// channel name 目前给渠道的pf字段值
	public final static String CHANNELNAME_GOOGLEIABILLING = "Google_In_App_Billing";
	
	// request code
	public final static int REQUESTCODE_GOOGLEIABILLING = 3578;
	
	// param key
	public final static String PARAMKEY_CHANNELTYPE = "PARAMKEY_CHANNELTYPE";
	public final static String PARAMKEY_ENCODEDGOOGLEKEY = "PARAMKEY_ENCODEDGOOGLEKEY";
	
	// cache
	public final static String ORDERCACHE_HISTORYCACHEKEY = "ORDERCACHE_HISTORYCACHEKEY";
	/**
	 * The history string stores orders as id##&json joined by @@&, for example
	 * "a##&{x}@@&b##&{y}". The payment JSON must not contain either delimiter, or splitting would
	 * break it apart.
	 */
	public final static String ORDERCACHE_DELIMITER_ORDERS = "@@&";	
	public final static String ORDERCACHE_DELIMITER_DATA = "##&";
	
	// pay result code
	public final static int PAYRESULTCODE_SUCCESS = 0;
	public final static int PAYRESULTCODE_FAIL = 1;
	public final static int PAYRESULTCODE_CANCEL = 2;
	
	// purchase type
	public final static int PRODUCTTYPE_CONSUMABLE = 0;               //消耗性
	public final static int PRODUCTTYPE_NOCONSUMABLE = 1;             //非消耗型
	public final static int PRODUCTTYPE_AUTOSUBSCRIPTIONS = 2;           //自动续订型订阅
	public final static int PRODUCTTYPE_NOAUTOSUBSCRIPTIONS = 3;           //非自动续订型订阅
	public final static int PRODUCTTYPE_REDEEMCODE = 4;         
}

/*
 * Holds a channel's type code, fixed at construction, and a map of parameters that can be added
 * afterwards and are read by key.
 */
package com.dalrolio.pay.client.channel;

import java.util.HashMap;
import java.util.Map;

/**
 * The channel type and the channel's own parameters, by ChannelConfig.PARAMKEY_* key.
 */
public class ChannelParamInfo {
	private final int mChannelType;
	private final Map<String, Object> mParams = new HashMap<String, Object>();

	public ChannelParamInfo(int channelType) {
		mChannelType = channelType;
	}

	public int getChannelType() {
		return mChannelType;
	}

	public void put(String key, Object value) {
		mParams.put(key, value);
	}

	/**
	 * Returns null both for a missing key and for a key stored with null; contains tells the two
	 * apart.
	 */
	public Object get(String key) {
		return mParams.get(key);
	}

	public boolean contains(String key) {
		return mParams.containsKey(key);
	}
}

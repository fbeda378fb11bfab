package com.dalrolio.utils;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Signs a pay request: the MD5 of its fields as "key=value" joined by "&" in key order, followed
 * by the app key.
 */
public class SignUtil {
	public static String createPaySign(JSONObject jsonObject) {
		List<String> keys = new ArrayList<String>();
		for (Iterator<String> it = jsonObject.keys(); it.hasNext();) {
			keys.add(it.next());
		}
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			sb.append(key).append('=').append(jsonObject.opt(key)).append('&');
		}
		sb.append(ElexSystem.getAppKey());
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

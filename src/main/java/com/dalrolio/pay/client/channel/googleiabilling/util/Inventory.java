/*
 * Collects the product details and owned purchases found by IabHelper's inventory query, each
 * keyed by product id in insertion order; the package-private add methods fill it and callers read
 * copies.
 */
package com.dalrolio.pay.client.channel.googleiabilling.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What queryInventoryAsync found: product details and owned purchases, by product id.
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	void addSkuDetails(SkuDetails d) {
		// A second entry with the same product id replaces the first but keeps its original
		// position, as LinkedHashMap does.
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}

	public List<SkuDetails> getAllSkuDetails() {
		return new ArrayList<SkuDetails>(mSkuMap.values());
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}
}

/*
 * Products sit per organization in name order; a page includes its start key's product, and
 * unknown organizations give empty pages.
 */
package com.apigee.organizations.keymanagement.service;

import com.apigee.organizations.keymanagement.APIProductsList;
import com.apigee.organizations.keymanagement.ApiProduct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// Stand-in for the gateway's service: each organization's products held in memory in name order.
public class ApiProductService {
	private Map<String, TreeMap<String, ApiProduct>> products = new HashMap<>();

	// At most count products of the organization in name order, starting at the one named startKey ("" starts at the first).
	// The third argument is not used here.
	public APIProductsList getApiProducts(String organizationName, String startKey, String unused, int count) {
		List<ApiProduct> page = new ArrayList<>();
		TreeMap<String, ApiProduct> orgProducts = products.getOrDefault(organizationName, new TreeMap<>());
		for (ApiProduct product : orgProducts.tailMap(startKey, true).values()) {
			if (page.size() >= count) {
				break;
			}
			page.add(product);
		}
		return new APIProductsList(page);
	}

	public void addApiProduct(String organizationName, ApiProduct product) {
		products.computeIfAbsent(organizationName, name -> new TreeMap<>()).put(product.getName(), product);
	}
}

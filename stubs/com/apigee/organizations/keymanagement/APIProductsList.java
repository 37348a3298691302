/*
 * Holds one page of products exactly as given.
 */
package com.apigee.organizations.keymanagement;

import java.util.List;

// Stand-in for the gateway's class: a page of products.
public class APIProductsList {
	private List<ApiProduct> apiProductsList;

	public APIProductsList(List<ApiProduct> apiProductsList) {
		this.apiProductsList = apiProductsList;
	}

	public List<ApiProduct> getApiProductsList() {
		return apiProductsList;
	}
}

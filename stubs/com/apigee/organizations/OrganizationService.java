/*
 * Organizations are kept in a map; an unknown name gives null.
 */
package com.apigee.organizations;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the gateway's service: organizations held in memory by name.
public class OrganizationService {
	private Map<String, Organization> organizations = new HashMap<>();

	public Organization getOrganization(String name) {
		return organizations.get(name);
	}

	public void addOrganization(String name, Organization organization) {
		organizations.put(name, organization);
	}
}

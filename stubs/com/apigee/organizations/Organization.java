/*
 * Wraps a Properties object that may be null.
 */
package com.apigee.organizations;

import java.util.Properties;

// Stand-in for the gateway's class: an organization and its properties.
public class Organization {
	private Properties properties;

	public Organization(Properties properties) {
		this.properties = properties;
	}

	public Properties getProperties() {
		return properties;
	}
}

/*
 * A fixed name and value pair.
 */
package com.apigee.organizations.keymanagement;

// Stand-in for the gateway's class: a name and value attribute of a product.
public class Attribute {
	private String name;
	private String value;

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}

/*
 * Flow variables are held in a HashMap.
 */
package com.apigee.flow.message;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the gateway's class: the flow variables of one request.
public class MessageContext {
	private Map<String, Object> variables = new HashMap<>();

	public Object getVariable(String name) {
		return variables.get(name);
	}

	public void setVariable(String name, Object value) {
		variables.put(name, value);
	}
}

/*
 * A single static registry of services, keyed by name.
 */
package com.apigee.kernel.service;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the gateway's class: the services of the gateway, each under its class's simple name.
public class ServiceLocator {
	private static final ServiceLocator instance = new ServiceLocator();
	private Map<String, Object> services = new HashMap<>();

	public static ServiceLocator getInstance() {
		return instance;
	}

	public Object getService(String name) {
		return services.get(name);
	}

	public void registerService(String name, Object service) {
		services.put(name, service);
	}
}

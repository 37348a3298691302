/*
 * Only SUCCESS exists here; the gateway's type also offers ABORT.
 */
package com.apigee.flow.execution;

// Stand-in for the gateway's class: the result a callout returns.
public enum ExecutionResult {
	SUCCESS
}

/*
 * Callouts implement execute, returning an ExecutionResult.
 */
package com.apigee.flow.execution.spi;

import com.apigee.flow.execution.ExecutionContext;
import com.apigee.flow.execution.ExecutionResult;
import com.apigee.flow.message.MessageContext;

// Stand-in for the gateway's interface that a callout implements.
public interface Execution {
	ExecutionResult execute(MessageContext msgCtxt, ExecutionContext exeCtxt);
}

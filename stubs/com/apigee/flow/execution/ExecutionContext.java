package com.apigee.flow.execution;

// Stand-in for the gateway's class: what the gateway hands each callout. The callout here does not use it.
public class ExecutionContext {
}

/*
 * Routes a flow step by request path: when the path contains "products", the message goes to one
 * Products instance, kept for the life of this Callout, which writes a JSON product list into the
 * response. Any other request passes through with nothing set.
 */
package io.apigee.microgateway.javacallout;

import com.apigee.flow.execution.ExecutionContext;
import com.apigee.flow.execution.ExecutionResult;
import com.apigee.flow.execution.spi.Execution;
import com.apigee.flow.message.MessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Callout implements Execution { 
	final static Logger logger = LoggerFactory.getLogger("ProductsJavaCallout");
	private static String ORG_PATH  = "/organization/";
	private static String ENV_PATH  = "/environment/";
	private static String URL_PATH = ORG_PATH + "{org}" + ENV_PATH + "{env}";
	private Products products = new Products();
	private static String PROD_PATH = "products";

    /**
     * A null path or one without the substring returns SUCCESS untouched. The test is a plain
     * substring check, so "/v1/myproducts/x" is also sent to Products.
     */
    public ExecutionResult execute(MessageContext msgCtxt, ExecutionContext exeCtxt) { 
    	String path = (String) msgCtxt.getVariable("request.path");        	
    	return (path != null && path.contains(PROD_PATH)) ?  products.execute(msgCtxt) : 
    		ExecutionResult.SUCCESS;
    }
}

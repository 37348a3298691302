/*
 * Sets up cps-org with the CPS flag true and plain-org with null Properties, each holding the same
 * three products, and registers both services under their simple class names. It then copies the
 * arguments into request variables; fewer than three arguments throws
 * ArrayIndexOutOfBoundsException before the callout runs.
 */
package example;

import com.apigee.flow.execution.ExecutionContext;
import com.apigee.flow.execution.ExecutionResult;
import com.apigee.flow.message.MessageContext;
import com.apigee.kernel.service.ServiceLocator;
import com.apigee.organizations.Organization;
import com.apigee.organizations.OrganizationService;
import com.apigee.organizations.keymanagement.ApiProduct;
import com.apigee.organizations.keymanagement.Attribute;
import com.apigee.organizations.keymanagement.service.ApiProductService;

import io.apigee.microgateway.javacallout.Callout;

import java.util.Arrays;
import java.util.Properties;

// Example start: does the gateway's part for one request, on in-memory services, and prints what the callout set.
// Arguments: request.path organization.name environment.name [request.queryparam.productnamefilter]
public class Gateway {
	public static void main(String[] args) {
		Properties cps = new Properties();
		cps.setProperty("features.isCpsEnabled", "true");
		OrganizationService organizationService = new OrganizationService();
		organizationService.addOrganization("cps-org", new Organization(cps));
		organizationService.addOrganization("plain-org", new Organization(null));

		ApiProductService apiProductService = new ApiProductService();
		for (String org : new String[] { "cps-org", "plain-org" }) {
			apiProductService.addApiProduct(org, product("weather", "test", "prod"));
			apiProductService.addApiProduct(org, product("weather-beta", "test"));
			apiProductService.addApiProduct(org, product("payments", "prod"));
		}
		ServiceLocator.getInstance().registerService(OrganizationService.class.getSimpleName(), organizationService);
		ServiceLocator.getInstance().registerService(ApiProductService.class.getSimpleName(), apiProductService);

		MessageContext msgCtxt = new MessageContext();
		msgCtxt.setVariable("request.path", args[0]);
		msgCtxt.setVariable("organization.name", args[1]);
		msgCtxt.setVariable("environment.name", args[2]);
		if (args.length > 3) {
			msgCtxt.setVariable("request.queryparam.productnamefilter", args[3]);
		}
		ExecutionResult result = new Callout().execute(msgCtxt, new ExecutionContext());
		System.out.println(result);
		System.out.println(msgCtxt.getVariable("response.status.code"));
		System.out.println(msgCtxt.getVariable("response.content"));
	}

	private static ApiProduct product(String name, String... environments) {
		ApiProduct product = new ApiProduct();
		product.setName(name);
		product.setDisplayName("The \"" + name + "\" product");
		product.setApprovalType("auto");
		product.setApiResources(Arrays.asList("/", "/**"));
		product.setAttributes(Arrays.asList(new Attribute("access", "public"), new Attribute("note", "say \"hi\"")));
		product.setEnvironments(Arrays.asList(environments));
		product.setProxies(Arrays.asList(name + "-proxy"));
		product.setScopes(Arrays.asList("read", "write"));
		product.setQuota("100");
		product.setQuotaInterval("1");
		product.setQuotaTimeUnit("minute");
		product.setCreatedAt(1700000000000L);
		product.setCreatedBy("jane.doe@example.com");
		product.setLastModifiedAt(1700000500000L);
		product.setLastModifiedBy("john.smith@example.org");
		return product;
	}
}

/*
 * Builds a JSON listing of an organization's API products for the current environment and writes
 * it into the response. getApiProducts reads the org, the environment and an optional name-filter
 * regex from message variables. It then fetches in one call or in pages, chosen by the org's
 * cached CPS flag, and drops names that fail the filter. marshall renders each product through
 * marshallProduct, which skips products not deployed to the environment. The environment name is
 * kept in an instance field set by getApiProducts, so that call must come before marshall on the
 * same instance.
 */
package io.apigee.microgateway.javacallout;

import com.apigee.flow.execution.ExecutionResult;
import com.apigee.flow.message.MessageContext;
import com.apigee.kernel.service.ServiceLocator;
import com.apigee.organizations.Organization;
import com.apigee.organizations.OrganizationService;
import com.apigee.organizations.keymanagement.APIProductsList;
import com.apigee.organizations.keymanagement.ApiProduct;
import com.apigee.organizations.keymanagement.Attribute;
import com.apigee.organizations.keymanagement.service.ApiProductService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Products {
	final static Logger logger = LoggerFactory.getLogger("ProductsJavaCallout");
	private String environmentName;
	/**
	 * Page sizes for the two fetch modes. A CPS page that comes back with fewer than PAGE_SIZE_CPS
	 * items ends the paging loop.
	 */
	final static int PAGE_SIZE_CPS = 1000;
	final static int PAGE_SIZE_NON_CPS = 10000;
	/**
	 * Time budget for one filterProductsByName call, shared by every name in the list passed to it
	 * rather than given to each name.
	 */
	final static long FILTER_TIME_LIMIT_MILLIS = 1000;
	/**
	 * Static cache of the CPS flag per organization name, shared by all instances. Entries are
	 * never removed, so the first lookup for an org decides its mode from then on.
	 */
	private static Map<String,Boolean> orgVsCpsEnabled = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Always sets status 200 and returns SUCCESS. The body is whatever getApiProducts produced,
	 * which is "{}" if marshalling threw.
	 */
	public ExecutionResult execute(MessageContext msgCtxt)
	{
		logger.debug("**** Products start Execution **** " );
		String result = getApiProducts(msgCtxt);
		msgCtxt.setVariable("response.content", result );
		msgCtxt.setVariable("response.status.code", 200);
		logger.debug("**** Products result is " + result );
		return  ExecutionResult.SUCCESS;
	}

	private String getApiProducts(MessageContext msgCtxt) {
		String organizationName = (String)msgCtxt.getVariable("organization.name");    	
		// Stored on the instance because marshallProduct reads it to drop products whose
		// environments list lacks this name.
		environmentName = (String)msgCtxt.getVariable("environment.name");

		ApiProductService apiProductService = getApiProductService();

		String prodNameFilterString = (String) msgCtxt.getVariable("request.queryparam.productnamefilter");
		Pattern prodNameFilterPattern = null;
		// A blank or whitespace-only filter is ignored. If compiling fails, the pattern stays null
		// and filtering is skipped, so all products are returned.
		if (prodNameFilterString != null && !prodNameFilterString.trim().equals("")) {
			logger.debug("Product name based filter exists. Applying expression [{}] to products", prodNameFilterString);
			try {
				prodNameFilterPattern = Pattern.compile(prodNameFilterString);
			} catch (PatternSyntaxException pse) {
				logger.error("Invalid filter pattern received [{}]. Unable to filter results. All results will be returned",
						prodNameFilterString, pse);
			}catch (Exception e) {
				logger.error("Error encountered while processing filter pattern [{}]. Unable to filter results. All results will be returned",
						prodNameFilterString, e);
			}
		}

		if (!isCpsEnabled(organizationName)) {
			// Non CPS Orgs.
			logger.debug("{} is a Non-CPS org.", organizationName );
			// One call for up to PAGE_SIZE_NON_CPS products, with no paging.
			APIProductsList products = apiProductService.getApiProducts(organizationName, "" , "", PAGE_SIZE_NON_CPS);
			filterProductsByName(products.getApiProductsList(), prodNameFilterPattern);
			return marshall(products);
		}

		// Rest of the code pertains to CPS orgs only.

		// Products fetched in last call (page) 
		ApiProduct lastFetchedProduct = null;

		logger.debug("{} is a CPS org.", organizationName );
		List<ApiProduct> apiProductList = new ArrayList<>();
		int pages = 0;
		logger.debug("Started fetching products for organization {}", organizationName );
		int size;
		do {
			// Each page starts from the name of the product held back from the previous page. The
			// first call passes an empty start name.
			APIProductsList products = apiProductService.getApiProducts(organizationName, lastFetchedProduct == null ?
					"" : lastFetchedProduct.getName(), "", PAGE_SIZE_CPS);

			// The size is read before the last item is removed, so a full page of 1000 keeps the
			// loop going. For example, pages of 1000, 1000 and 502 take three calls. An empty page
			// also stops the loop, and the product held from the page before is kept.
			size = products.getApiProductsList().size();
			pages++;
			logger.debug("Fetched {} results for page {}", size, pages);

			if (size > 0) {
				List<ApiProduct> prodsInCurrPage = products.getApiProductsList();
				// Get hold of the last product from the current page. This needs to be used to fetch next page.
				lastFetchedProduct = prodsInCurrPage.remove(size - 1);

				// Filter out the products that don't match the search/filter pattern if any.
				filterProductsByName(prodsInCurrPage, prodNameFilterPattern);

				apiProductList.addAll(prodsInCurrPage);	
			}

		}while(size >= PAGE_SIZE_CPS);


		// The product held back from the final non-empty page was never filtered or added inside
		// the loop, so it is filtered alone here and appended last.
		if (lastFetchedProduct != null) {
			// Filter the last product and add it to the final list
			List<ApiProduct> lastElementList = new ArrayList<>(1);
			lastElementList.add(lastFetchedProduct);
			// Filter out the products that don't match the search/filter pattern if any.
			filterProductsByName(lastElementList, prodNameFilterPattern);
			if (lastElementList.size() > 0) {
				apiProductList.addAll(lastElementList);
			}
		}

		logger.debug("Final product count :  {}",apiProductList.size());
		return  marshall(new APIProductsList(apiProductList));
	}

	private void filterProductsByName(List<ApiProduct> products, Pattern prodNameFilterPattern) {

		// With no pattern the list is left as it is. matches() requires the whole name to match,
		// so "pay" keeps only a product named exactly "pay", while "pay.*" also keeps "payments".
		if (prodNameFilterPattern != null) {
			int originalListSize = products.size();
			// Once this deadline passes, TimeLimitedCharSequence.charAt throws
			// IllegalArgumentException out of matches(). Nothing here catches it, so it propagates
			// out of execute.
			long deadline = System.currentTimeMillis() + FILTER_TIME_LIMIT_MILLIS;
			Iterator<ApiProduct> prodsIterator = products.iterator();
			while(prodsIterator.hasNext()) {

				ApiProduct product = prodsIterator.next();

				if (! prodNameFilterPattern.matcher(new TimeLimitedCharSequence(product.getName(), deadline)).matches()) {
					// Removal goes through the iterator, so the caller's list is edited in place.
					prodsIterator.remove();
				}
			}
			logger.debug("Product list size - Before filtering : {}, After filtering : {} ", originalListSize, products.size());
		}
	}

	/**
	 * Renders one product as a JSON object by string concatenation, or returns null when its
	 * environments lack this.environmentName. Only attribute names and values, displayName and
	 * scopes pass through escapeSpecialChars; other strings are quoted as they are. A null
	 * displayName, attribute name, scope, createdBy or lastModifiedBy throws NullPointerException,
	 * which marshall turns into "{}".
	 */
	private String marshallProduct(ApiProduct product)	{

		List<String> apiResources = product.getApiResources();
		List<String> stringifiedApiResources = new LinkedList<>();
		Iterator apiResourcesIterator = apiResources.iterator();       			 
		while( apiResourcesIterator.hasNext()) { 
			String apiResource = (String)apiResourcesIterator.next();
			stringifiedApiResources.add("\"" + apiResource +"\"");
		}   

		String apiResourcesString = "[" + this.join(", ", stringifiedApiResources) + "]";

		String approvalType = product.getApprovalType();
		List<Attribute> attributes = product.getAttributes();
		List<String> stringifiedAttributes = new LinkedList<>();       			 
		Iterator attributesIterator = attributes.iterator();       			 
		while( attributesIterator.hasNext()) { 
			Attribute attr = (Attribute)attributesIterator.next();
			String attrName = attr.getName();
			String attrValue = attr.getValue();
			// Attribute values that are missing or contain a double quote are blanked out.
			if (attrValue == null || attrValue.indexOf("\"") > -1){
				attrValue = "";
			}			
			stringifiedAttributes.add("{ \"name\": \"" + escapeSpecialChars(attrName) + "\", \"value\" :\"" + escapeSpecialChars(attrValue) + "\"}");
		}   

		String attributesString = "[" + this.join(", ", stringifiedAttributes) + "]";

		Long createdAt = product.getCreatedAt();
		String createdBy = product.getCreatedBy();
		String displayName = escapeSpecialChars(product.getDisplayName());

		// If environment does not contain the proper environent then skip this product.	
		List<String> environments = product.getEnvironments();
		// This check comes after resources and attributes are built, so that work is discarded for
		// skipped products.
		if ( !environments.contains(this.environmentName) ) {
			return null;
		}
		List<String> stringifiedEnvironments = new LinkedList<>();
		Iterator environmentsIterator = environments.iterator();       			 
		while( environmentsIterator.hasNext()) { 
			String env = (String)environmentsIterator.next(); 
			stringifiedEnvironments.add("\"" + env + "\"");
		}   

		String environmentsString = "[" + this.join(", ", stringifiedEnvironments) + "]";

		Long lastModifiedAt = product.getLastModifiedAt();
		String lastModifiedBy = product.getLastModifiedBy();
		String name = product.getName();

		List<String> proxies = product.getProxies();
		List<String> stringifiedProxies = new LinkedList<>();       			 
		Iterator proxiesIterator = proxies.iterator();       			 
		while( proxiesIterator.hasNext()) { 
			String proxy = (String)proxiesIterator.next();
			stringifiedProxies.add("\"" + proxy + "\"");
		}   

		String proxiesString = "[" + this.join(", ", stringifiedProxies) + "]";

		String quota = product.getQuota();
		String quotaInterval = product.getQuotaInterval();
		String quotaTimeUnit = product.getQuotaTimeUnit();

		List<String> scopes = product.getScopes();
		List<String> stringifiedScopes = new LinkedList<>();       			 
		Iterator scopesIterator = scopes.iterator();       			 
		while( scopesIterator.hasNext()) { 
			String scope = (String)scopesIterator.next();
			stringifiedScopes.add("\"" + escapeSpecialChars(scope) +"\"");
		}   

		String scopesString = "[" + this.join(", ", stringifiedScopes) + "]";

		// createdBy and lastModifiedBy are masked with '*' around the '@'
		String result = "{" +
				"\"apiResources\": " + apiResourcesString + "," +
				"\"approvalType\": \"" + approvalType + "\"," + 
				"\"attributes\": " + attributesString + "," +  
				"\"createdAt\": " + createdAt + "," +         
				"\"createdBy\": \"" + createdBy.replaceAll("(?<=.)[^@](?=[^@]*?@)|(?:(?<=@.)|(?!^)\\G(?=[^@]*$)).(?!$)", "*" ) + "\"," + 
				"\"displayName\": \"" + displayName + "\"," + 
				"\"environments\": " + environmentsString + "," +  
				"\"lastModifiedAt\": " + lastModifiedAt + "," +     
				"\"lastModifiedBy\": \"" + lastModifiedBy.replaceAll("(?<=.)[^@](?=[^@]*?@)|(?:(?<=@.)|(?!^)\\G(?=[^@]*$)).(?!$)", "*") + "\"," + 
				"\"name\": \"" + name + "\"," + 
				"\"proxies\": " + proxiesString + "," +           
				"\"quota\": \"" + quota + "\"," + 
				"\"quotaInterval\": \"" + quotaInterval + "\"," +                          
				"\"quotaTimeUnit\": \"" + quotaTimeUnit + "\"," +
				"\"scopes\": " + scopesString +
				"}";

		return result;
	}
	/**
	 * Wraps the rendered products as {"apiProduct": [ ... ]}. When no product is left, the body is
	 * the wrapper with an empty array. Any exception while rendering replaces the whole body with
	 * "{}".
	 */
	String marshall(APIProductsList apiProducts) {
		logger.debug("**** Bootstrap name products " + apiProducts );
		String stringifiedProductsResponse = "";

		try {
			List<ApiProduct> productList = apiProducts.getApiProductsList();
			List<String> stringifiedProducts = new LinkedList<>();       			 
			stringifiedProductsResponse = "{ \"apiProduct\": [ ";

			Iterator productsIterator = productList.iterator();       			 
			while( productsIterator.hasNext()) { 
				ApiProduct product = (ApiProduct)productsIterator.next(); 		
				String marshalledProduct = marshallProduct(product);	
				if (marshalledProduct != null) {
					stringifiedProducts.add(marshalledProduct);
				}
			}   

			String joinedStringifiedProducts = this.join(", ", stringifiedProducts);

			stringifiedProductsResponse = stringifiedProductsResponse +
					joinedStringifiedProducts + 
					" ] }";
		} catch (Exception e) {
			logger.error("Failed to marshal object", e);
			stringifiedProductsResponse = "{}";
		}

		return stringifiedProductsResponse;
	}

	protected ApiProductService getApiProductService() {
		return (ApiProductService) ServiceLocator.getInstance().getService(ApiProductService.class.getSimpleName());    		
	}

	/**
	 * Null or empty org properties, a missing features.isCpsEnabled, or any value other than
	 * "true" in any letter case all yield false. The result is cached in every case.
	 */
	protected boolean isCpsEnabled(String organizationName) {

		if (orgVsCpsEnabled.containsKey(organizationName)) {
			return orgVsCpsEnabled.get(organizationName);
		}

		OrganizationService organizationService = (OrganizationService)ServiceLocator.getInstance().getService(OrganizationService.class.getSimpleName());

		Organization organization = organizationService.getOrganization(organizationName);

		if (organization.getProperties() == null || organization.getProperties().isEmpty()) {
			orgVsCpsEnabled.put(organizationName, Boolean.FALSE);
			return false;
		}

		String propValue = organization.getProperties().getProperty("features.isCpsEnabled");

		boolean cpsEnabled = Boolean.parseBoolean(propValue);
		orgVsCpsEnabled.put(organizationName, cpsEnabled);
		return cpsEnabled;
	}

	/**
	 * Puts the delimiter only between items. For example, ["a","b","c"] with ", " gives "a, b, c",
	 * and an empty list gives "".
	 */
	private String join(String delimiter, List<String> collection)
	{
		String result = "";
		boolean first = true;
		Iterator collectionIterator = collection.iterator();       			 
		while( collectionIterator.hasNext()) { 
			String item = (String)collectionIterator.next();
			if(first) {
				first = false;		   
			} else { 
				result += delimiter;
			}
			result += item;
		}    
		return result;
	}

	/**
	 * Removes, rather than escapes, newline, form feed, backspace, carriage return, tab, double
	 * quote and backslash, then trims. A value of a, tab, b, space, then c in double quotes
	 * becomes "ab c".
	 */
	private String escapeSpecialChars(String value)	{
		return value.replaceAll("\n","").replaceAll("\f","").replaceAll("\b","").replaceAll("\r","").replaceAll("\t","").replaceAll("\"","").replaceAll("\\\\", "").trim();
	}

	// Fails a filter match that runs past its deadline, as a pattern can backtrack for a very long time.
	private static class TimeLimitedCharSequence implements CharSequence {
		private final CharSequence value;
		private final long deadline;

		TimeLimitedCharSequence(CharSequence value, long deadline) {
			this.value = value;
			this.deadline = deadline;
		}

		/**
		 * Checked on every character read, which is how Pattern walks its input, so a long
		 * backtracking match stops at its first read after the deadline.
		 */
		public char charAt(int index) {
			if (System.currentTimeMillis() > deadline) {
				throw new IllegalArgumentException("Product name filter ran past its time limit of " + FILTER_TIME_LIMIT_MILLIS + " ms");
			}
			return value.charAt(index);
		}

		public int length() {
			return value.length();
		}

		public CharSequence subSequence(int start, int end) {
			// Sub-sequences keep the same deadline, so matching through them stays limited.
			return new TimeLimitedCharSequence(value.subSequence(start, end), deadline);
		}

		/**
		 * Returns the plain value without the deadline check.
		 */
		public String toString() {
			return value.toString();
		}
	}
}

/*
 * Runs Callout against the in-memory stub services. Each test adds organizations and products,
 * fills a fresh MessageContext with path, organization, environment "test" and filter, then calls
 * execute and reads the response variables. The ApiProductService subclass records each page size
 * the callout asks for, which tells a paged listing (1000 per call) from a single fetch (10000).
 * listedNames reads names out of the JSON text with a regex, so it depends on the callout's exact
 * spacing.
 */
package io.apigee.microgateway.javacallout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.apigee.flow.execution.ExecutionContext;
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

// Each test uses its own organization names: Products caches each organization's CPS flag.
public class CalloutTest {
	private OrganizationService organizationService = new OrganizationService();
	/**
	 * JUnit 4 makes a new instance for each test, so this list starts empty every time.
	 */
	private List<Integer> pageSizesAsked = new ArrayList<>();
	private ApiProductService apiProductService = new ApiProductService() {
		@Override
		public APIProductsList getApiProducts(String organizationName, String startKey, String unused, int count) {
			pageSizesAsked.add(count);
			return super.getApiProducts(organizationName, startKey, unused, count);
		}
	};

	/**
	 * The locator is a static singleton, so each test must re-register its own instances;
	 * otherwise the callout would read the previous test's products.
	 */
	@Before
	public void registerServices() {
		ServiceLocator.getInstance().registerService(OrganizationService.class.getSimpleName(), organizationService);
		ServiceLocator.getInstance().registerService(ApiProductService.class.getSimpleName(), apiProductService);
	}

	/**
	 * A null cpsFlag leaves the flag unset, but region is always set, so the Properties are never
	 * null here, unlike new Organization(null).
	 */
	private void addOrganization(String org, String cpsFlag) {
		Properties properties = new Properties();
		if (cpsFlag != null) {
			properties.setProperty("features.isCpsEnabled", cpsFlag);
		}
		properties.setProperty("region", "eu");
		organizationService.addOrganization(org, new Organization(properties));
	}

	/**
	 * Returns the same object the service stores, so setters called afterwards change what the
	 * callout reads.
	 */
	private ApiProduct addProduct(String org, String name, String... environments) {
		ApiProduct product = new ApiProduct();
		product.setName(name);
		product.setDisplayName(name);
		product.setEnvironments(Arrays.asList(environments));
		product.setCreatedAt(1L);
		product.setCreatedBy("a@b.c");
		product.setLastModifiedAt(2L);
		product.setLastModifiedBy("a@b.c");
		apiProductService.addApiProduct(org, product);
		return product;
	}

	/**
	 * Every request must return SUCCESS; a null filter is stored as null, which getVariable cannot
	 * tell apart from an unset variable.
	 */
	private MessageContext call(String path, String org, String filter) {
		MessageContext msgCtxt = new MessageContext();
		msgCtxt.setVariable("request.path", path);
		msgCtxt.setVariable("organization.name", org);
		msgCtxt.setVariable("environment.name", "test");
		msgCtxt.setVariable("request.queryparam.productnamefilter", filter);
		assertEquals(ExecutionResult.SUCCESS, new Callout().execute(msgCtxt, new ExecutionContext()));
		return msgCtxt;
	}

	private List<String> listedNames(String org, String filter) {
		MessageContext msgCtxt = call("/v1/products", org, filter);
		assertEquals(200, msgCtxt.getVariable("response.status.code"));
		List<String> names = new ArrayList<>();
		// Only a name followed directly by the proxies key counts, so attribute names are skipped.
		Matcher matcher = Pattern.compile("\"name\": \"([^\"]*)\",\"proxies\"").matcher((String) msgCtxt.getVariable("response.content"));
		while (matcher.find()) {
			names.add(matcher.group(1));
		}
		return names;
	}

	@Test
	public void pathWithoutProductsPassesThrough() {
		// Execute still returns SUCCESS but sets neither response variable.
		MessageContext msgCtxt = call("/v1/status", "org-pass", null);
		assertNull(msgCtxt.getVariable("response.content"));
		assertNull(msgCtxt.getVariable("response.status.code"));
	}

	@Test
	public void listsProductsOfTheEnvironmentForNonCpsOrganization() {
		// The Properties are null here, not just missing the flag; only products in the test
		// environment come back, in name order.
		organizationService.addOrganization("org-plain", new Organization(null));
		addProduct("org-plain", "both", "test", "prod");
		addProduct("org-plain", "prod-only", "prod");
		addProduct("org-plain", "test-only", "test");
		assertEquals(Arrays.asList("both", "test-only"), listedNames("org-plain", null));
	}

	@Test
	public void listsEveryProductOnceAcrossCpsPages() {
		addOrganization("org-cps-pages", "true");
		// Zero-padded names keep name order equal to numeric order. The 2100 names need three
		// requests of 1000, and the HashSet check shows none is repeated, even though each stub
		// page begins with the product at its start key.
		for (int i = 0; i < 2100; i++) {
			addProduct("org-cps-pages", String.format("p%04d", i), "test");
		}
		List<String> names = listedNames("org-cps-pages", null);
		assertEquals(2100, names.size());
		assertEquals(2100, new HashSet<>(names).size());
		assertEquals(Arrays.asList(1000, 1000, 1000), pageSizesAsked);
	}

	/**
	 * The test fails after 10 seconds if the callout's own limit does not stop the match.
	 */
	@Test(timeout = 10000)
	public void filterKeepsWholeNameMatchesOnCpsOrganization() {
		addOrganization("org-cps-filter", "true");
		addProduct("org-cps-filter", "weather", "test");
		addProduct("org-cps-filter", "weather-beta", "test");
		addProduct("org-cps-filter", "payments", "test");
		// This is a whole-name match: weather-beta contains the filter but is left out.
		assertEquals(Arrays.asList("weather"), listedNames("org-cps-filter", "weather"));
		// The long name gives the nested quantifier many ways to split it. The exception must come
		// out of execute, because any returned result ends in an assertion failure.
		addProduct("org-cps-filter", "weatherforecastforthewholeregion-v2", "test");
		try {
			listedNames("org-cps-filter", "([a-z]+-?)+?");
			fail("a filter that backtracks past its time limit must fail the request");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void blankOrInvalidFilterFiltersNothing() {
		addOrganization("org-filters", null);
		addProduct("org-filters", "alpha", "test");
		addProduct("org-filters", "beta", "test");
		// A whitespace-only filter counts as no filter, and (alpha, an unclosed group that cannot
		// compile, lists everything instead of failing.
		assertEquals(Arrays.asList("alpha", "beta"), listedNames("org-filters", "  "));
		assertEquals(Arrays.asList("alpha", "beta"), listedNames("org-filters", "(alpha"));
	}

	@Test
	public void productJsonStripsSpecialCharactersAndMasksUsers() {
		addOrganization("org-json", null);
		ApiProduct product = addProduct("org-json", "json", "test");
		product.setDisplayName("My\n\t\"Pro\\duct\"");
		product.setAttributes(Arrays.asList(new Attribute("ti\ter", "say \"hi\""), new Attribute("plan", "gold"), new Attribute("owner", null)));
		product.setCreatedAt(null);
		product.setScopes(Arrays.asList("re\"ad"));
		product.setCreatedBy("jane.doe@example.com");
		product.setLastModifiedBy("bob@x.org");
		String body = (String) call("/v1/products", "org-json", null).getVariable("response.content");
		// The tab is dropped from the attribute name, the quoted value and the null value both
		// become empty, and a null createdAt is written as bare null.
		assertTrue(body, body.contains("\"attributes\": [{ \"name\": \"tier\", \"value\" :\"\"}, { \"name\": \"plan\", \"value\" :\"gold\"}, { \"name\": \"owner\", \"value\" :\"\"}],\"createdAt\": null,"));
		assertTrue(body, body.contains("\"displayName\": \"MyProduct\""));
		assertTrue(body, body.contains("\"scopes\": [\"read\"]"));
		// Masking keeps the first character of the local part and the first and last of the
		// domain: jane.doe gives j and 7 stars, example.com gives e, 9 stars and m; bob gives b**,
		// and x.org gives x***g.
		assertTrue(body, body.contains("\"createdBy\": \"j*******@e*********m\""));
		assertTrue(body, body.contains("\"lastModifiedBy\": \"b**@x***g\""));
	}

	@Test
	public void organizationWithoutTrueCpsFlagIsListedInOneCall() {
		// Neither a missing flag nor false turns on paging: each organization is fetched with one
		// request of 10000.
		addOrganization("org-no-flag", null);
		addOrganization("org-flag-false", "false");
		addProduct("org-no-flag", "one", "test");
		addProduct("org-flag-false", "two", "test");
		assertEquals(Arrays.asList("one"), listedNames("org-no-flag", null));
		assertEquals(Arrays.asList("two"), listedNames("org-flag-false", null));
		assertEquals(Arrays.asList(10000, 10000), pageSizesAsked);
	}

	@Test
	public void unmarshallableProductGivesEmptyObject() {
		addOrganization("org-broken", null);
		addProduct("org-broken", "fine", "test");
		// One null proxies list empties the whole body to {}, while execute still returns SUCCESS.
		addProduct("org-broken", "broken", "test").setProxies(null);
		assertEquals("{}", call("/v1/products", "org-broken", null).getVariable("response.content"));
	}
}

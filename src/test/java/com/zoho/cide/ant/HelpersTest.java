/*
 * Tests two helpers: CideUtil.isEmpty counts null, blank text and the word null with spaces around
 * it as empty, and JsonUtil round-trips JSON object text but rejects an array or non-JSON text
 * with JSONException.
 */
package com.zoho.cide.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.junit.Test;

public class HelpersTest {

	@Test
	public void isEmptyCountsNullBlankAndTheWordNull() {
		assertTrue(CideUtil.isEmpty(null));
		assertTrue(CideUtil.isEmpty("  "));
		assertTrue(CideUtil.isEmpty(" null "));
		assertFalse(CideUtil.isEmpty("1"));
	}

	@Test
	public void jsonObjectTextParsesAndPrintsBackAndOtherTextThrows() {
		String text = "{\"buildlogs\":[{\"id\":1}]}";
		assertEquals(text, JsonUtil.jsonToString(JsonUtil.stringToJSON(text)));
		for (String notAnObject : new String[] { "[1]", "not json" }) {
			try {
				JsonUtil.stringToJSON(notAnObject);
				// Reaching fail means the text was accepted, and the message names the input.
				fail(notAnObject);
			} catch (JSONException expected) {
			}
		}
	}
}

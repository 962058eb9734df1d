/*
 * Carries the list of results returned by a site search, plus inherited error fields.
 */
package com.mivevex.tellato.search.data;

import app.download.ErrorResponse;

import java.util.List;

public class SiteSearchResponse extends ErrorResponse {
	private List<SearchResult> results;

	private SiteSearchResponse() {}

	public List<SearchResult> getResults() {
		return results;
	}
}

package com.synerel.ableroad.jsonfunctions;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

/**
 * The Yelp v2 API for scribe. Yelp hands out the access token and its secret on its developer
 * site, so requests are only signed with them (two-legged OAuth 1.0a); there is no token exchange
 * to go through and these endpoints are never asked for.
 */
public class YelpApi2 extends DefaultApi10a {

	private static final String NO_TOKEN_EXCHANGE = "Yelp v2 issues its tokens on its developer site";

	@Override
	public String getAccessTokenEndpoint() {
		throw new UnsupportedOperationException(NO_TOKEN_EXCHANGE);
	}

	@Override
	public String getAuthorizationUrl(Token requestToken) {
		throw new UnsupportedOperationException(NO_TOKEN_EXCHANGE);
	}

	@Override
	public String getRequestTokenEndpoint() {
		throw new UnsupportedOperationException(NO_TOKEN_EXCHANGE);
	}
}

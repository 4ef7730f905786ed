// Stand-in for the ad service's request: it only holds what the app sets; no request is sent.
package com.google.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {
	public enum ErrorCode { INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }

	private final Set<String> mKeywords = new LinkedHashSet<String>();
	private boolean mTesting;

	public void setTesting(boolean testing) {
		mTesting = testing;
	}

	public void addKeyword(String keyword) {
		mKeywords.add(keyword);
	}
}

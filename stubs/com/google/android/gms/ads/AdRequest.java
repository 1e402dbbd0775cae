package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ads SDK's request: Builder.b adds a test device, Builder.a builds.
 */
public class AdRequest {
	final List<String> testDevices;

	AdRequest(List<String> testDevices) {
		this.testDevices = testDevices;
	}

	public static class Builder {
		private final List<String> testDevices = new ArrayList<String>();

		public Builder b(String device) {
			testDevices.add(device);
			return this;
		}

		public AdRequest a() {
			return new AdRequest(new ArrayList<String>(testDevices));
		}
	}
}

/*
 * Asks the server for one premium feature's configuration and returns the Future without waiting.
 * The enum value is always sent under the parameter name sharelove, whichever feature is
 * requested. MocoApplication.isGlobalAdsEnabled waits on the result for NO_ADS and reads its
 * enabled entry.
 */
package com.draledor.mocospace.android.api.service.impl;

import com.draledor.mocospace.android.api.service.PremiumFeatureService;
import com.draledor.mocospace.android.entities.Pair;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Handles the premium feature API requests.
 */
public class PremiumFeatureServiceImpl implements PremiumFeatureService {
	private static final PremiumFeatureService instance = new PremiumFeatureServiceImpl();

	private PremiumFeatureServiceImpl() {
	}

	public static PremiumFeatureService getInstance() {
		return instance;
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.PremiumFeatureService#getPremiumFeatureConfiguration(com.draledor.mocospace.android.api.service.PremiumFeatureService.PREMIUM_FEATURE)
	 */
	@Override
	public Future<Map<String, Object>> getPremiumFeatureConfiguration(PREMIUM_FEATURE sharelove) throws IOException, InterruptedException {
		// The answer is a JSON object, read into a Map of its keys and values.
		return ConnectionServiceImpl.makeServiceRequest(new RequestJob("/servlet/api/premiumFeature/getPremiumFeatureConfiguration.do", Map.class,
				new Pair<String, Object>("sharelove", sharelove)));
	}
}

package com.draledor.mocospace.android.api.service;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Fetches the configuration map of one premium feature.
 */
public interface PremiumFeatureService {
	enum PREMIUM_FEATURE {
		NO_ADS,
		WHO_VIEWED_ME,
		IM_STATUS,
		SHARE_LOVE;
	}

	/**
	 * The parameter is named sharelove, yet any PREMIUM_FEATURE can be passed.
	 */
	abstract public Future<Map<String, Object>> getPremiumFeatureConfiguration(PREMIUM_FEATURE sharelove) throws IOException, InterruptedException;
}

package com.draledor.mocospace.android.api.service;

import java.io.IOException;
import java.util.concurrent.Future;

/**
 * Reads typed configuration values by key, each getter taking a default of its own type, plus the
 * server time as a Long. Every method returns a Future and declares IOException and
 * InterruptedException.
 */
public interface CommonPropsService {
	public java.util.concurrent.Future<Integer> getInt(String key, int defaultValue) throws java.io.IOException, java.lang.InterruptedException;
	
	public Future<Long> getServerTime() throws IOException, InterruptedException;
	
	public Future<Double> getDouble(String key, double defaultValue) throws IOException, InterruptedException;
	
	public Future<String> getString(String key, String defaultValue) throws IOException, InterruptedException;
	
	public Future<Boolean> getBoolean(String key, boolean defaultValue) throws IOException, InterruptedException;
}

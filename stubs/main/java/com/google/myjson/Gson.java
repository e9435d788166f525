package com.google.myjson;

import java.io.Reader;

/**
 * Stand-in for com.google.myjson.Gson, a renamed copy of Gson that no registry serves: it hands
 * every call on to com.google.gson.Gson.
 */
public class Gson {
	private final com.google.gson.Gson gson = new com.google.gson.Gson();

	public <T> T fromJson(Reader json, Class<T> classOfT) {
		return gson.fromJson(json, classOfT);
	}
}

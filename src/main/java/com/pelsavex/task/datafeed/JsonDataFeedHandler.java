/*
 * Deserializes a feed's stream into the target class with one Gson instance shared by every
 * handler of this type.
 */
package com.pelsavex.task.datafeed;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class JsonDataFeedHandler<Entity>  extends DataFeedHandler<Entity>{
	private static Gson gson = new Gson();
	@Override
	protected Entity doDeserializeObject(Class target , InputStream inStream)throws Exception{
		return  (Entity) gson.fromJson(new InputStreamReader(inStream), target);
	}
}

/*
 * Deserializes a feed's stream into the target class by means of one Simple XML Persister shared
 * across all handlers of this type.
 */
package com.pelsavex.task.datafeed;

import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public abstract class XMLDataFeedHandler<Entity>  extends DataFeedHandler<Entity>{

	private static Serializer serializer = new Persister();
	
	@Override
	protected Entity doDeserializeObject(Class target , InputStream inStream)throws Exception{
		return  (Entity) serializer.read(target, inStream);
	}
}

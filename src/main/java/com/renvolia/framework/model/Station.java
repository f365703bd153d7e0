package com.renvolia.framework.model;

import java.util.Hashtable;

/**
 * <code>Station</code> class represents a station that is going to be kept on a
 * collection.
 */
public class Station {
	// Public Tags
	public static final String 	NAME = "name",
															DESCRIPTION = "description", 
															HQ_STREAM_URL = "highQualityStreamUrl",
															LQ_STREAM_URL = "lowQualityStreamUrl",
															STREAM_URL = "streamUrl", 
															IMAGE_URL = "imageUrl",
															MIME_TYPE_HQ = "mimeType";
	
	// Station attributes
	public Hashtable<String, String> attributes = null;

	// //////////////////////////
	// Constructors
	//

	/**
	 * Creates a station from its basic attributes; null values are stored as
	 * empty strings. A non-null second mime type replaces the first.
	 */
	public Station(	final String name, 
									final String desc,
									final String hqUrl, 
									final String lqUrl,
									final String imgUrl, 
									final String mimeType,
									final String mimeTypeOverride) {
		attributes = new Hashtable<String, String>();
		attributes.put(NAME, name != null ? name : "");
		attributes.put(DESCRIPTION, desc != null ? desc : "");
		attributes.put(HQ_STREAM_URL, hqUrl != null ? hqUrl : "");
		attributes.put(LQ_STREAM_URL, lqUrl != null ? lqUrl : "");
		attributes.put(IMAGE_URL, imgUrl != null ? imgUrl : "");
		attributes.put(MIME_TYPE_HQ, mimeType != null ? mimeType : "");
		// This overwrites the value just stored under MIME_TYPE_HQ when the override is not null.
		if (mimeTypeOverride != null) {
			attributes.put(MIME_TYPE_HQ, mimeTypeOverride);
		}
	}

	public Station(final Hashtable<String, String> attributes) {
		// The given table is kept as it is, not copied, and a null table makes getValue throw.
		this.attributes = attributes;
	}

	/**
	 * Returns null for a key that is not present.
	 */
	public String getValue(String name) {
		return attributes.get(name);
	}

	public boolean hasValue(String name) {
		return attributes.containsKey(name);
	}

	public void setValue(final String name, final String value) {
		attributes.put(name, value);
	}

}

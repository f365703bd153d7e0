/*
 * Turns stream metadata text in three formats into a HashMap of named string values:
 * semicolon-separated key='value' chunks, a Chromecast JSON message, and an HLS WXXX frame. The
 * three static methods are independent and share no state. parseMetaData always returns a map,
 * possibly empty, while the Chromecast and HLS parsers return null for null input or for any
 * parsing failure.
 */
package com.bratebex.listen.utils;

import android.util.Base64;
import android.util.Log;

import java.net.URI;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetaData {
	
	/**
	 * Can write the keys streamTitle, streamUrl, eventId, time, durationMilliseconds,
	 * insertionType, oblenoContext, bonusSongMetadata and adId. A later chunk that writes the same
	 * key overwrites an earlier one, and any exception stops the loop but still returns what was
	 * gathered so far.
	 */
	public static HashMap<String, String> parseMetaData(String metadata) {
		
		Log.d("MET", "parseMetaData()");
		Log.d("MET", "metadata: " + metadata);

		// Expected format, e.g.:
		// StreamUrl='...';
		// StreamTitle='The Inspector';
		// metadata='<advertisement line1=\'Jazz News\' line2=\'English\' />';
		
		HashMap<String, String> hashMap = new HashMap<String, String>();

		if (metadata == null) {
			return hashMap;
		}
		
		try {
			// Split the metadata into chunks using ";"

			String[] chunks = metadata.split(";");
			
			// Chunks are matched from their first character, so a chunk with leading whitespace
			// matches no prefix and is skipped; a value containing ';' is cut in two at the split.
			for (int i = 0; i < chunks.length; i++) {
				
				if (chunks[i].startsWith("StreamTitle=\'")) {
					
					// 39 is the apostrophe, and the value lies between the first and last one, so
					// inner quotes are kept. For "StreamTitle='The Inspector'" the quotes are at
					// 12 and 26, giving substring(13, 26) = "The Inspector". A chunk with only the
					// opening quote makes substring throw, which ends parsing of all later chunks.
					int startQuoteIndex = chunks[i].indexOf(39, 0);
					int endQuoteIndex = chunks[i].lastIndexOf(39, chunks[i].length() - 1);
					String streamTitle = chunks[i].substring(startQuoteIndex + 1, endQuoteIndex);
					hashMap.put("streamTitle", streamTitle);
					
					Log.d("MET", "streamTitle: " + streamTitle);
					
					// Check if the stream title contains ObleNo data

					try {
						
						// Failures in this block, such as invalid Base64, are caught by the inner
						// catch, so streamTitle is already stored and later chunks are still
						// parsed.
						if (streamTitle.startsWith("adwData=")) {
							
							String adwData = streamTitle.replace("adwData=", "");
							Log.d("MET", "adwData: " + adwData);

							// Break out the Base64 encoded name/value pairs
							String[] encodedPairs = adwData.split(",");
							
							for (String encodedPair : encodedPairs) {

								Log.d("MET", "encodedPair: " + encodedPair);
								
								// Convert from Base64 to UTF-8
								byte[] data = Base64.decode(encodedPair, Base64.DEFAULT);
								
								String decodedPair = new String(data, "UTF-8");
								Log.d("MET", "decodedPair: " + decodedPair);
								
								// Only pairs that split into exactly two parts count:
								// "duration=30000" stores durationMilliseconds "30000", while
								// "ctx=" splits into one part and a value containing '=' splits
								// into three, so both are skipped.
								String[] nameValuePair = decodedPair.split("=");
								
								if (nameValuePair.length == 2) {
									Log.d("MET", "nvPair[0]: " + nameValuePair[0]);
									Log.d("MET", "nvPair[1]: " + nameValuePair[1]);
								
									if (nameValuePair[0].equals("duration")) {
										hashMap.put("durationMilliseconds", nameValuePair[1]);
									} else if (nameValuePair[0].equals("ctx")) {
										hashMap.put("oblenoContext", nameValuePair[1]);
									}									
								}
								
								// Set for every decoded entry, even one matching neither name, so
								// any adwData title marks the insertion as midroll unless a later
								// insertionType chunk overwrites it.
								hashMap.put("insertionType", "midroll"); 
							}
						}
					} catch (Exception e) {
						Log.d("MET", "Exception: " + e.getMessage());
						e.printStackTrace();
					}	
				} else if (chunks[i].startsWith("StreamUrl=\'")) {
					
					int startQuoteIndex = chunks[i].indexOf(39, 0);
					int endQuoteIndex = chunks[i].lastIndexOf(39, chunks[i].length() - 1);
					String streamUrl = chunks[i].substring(startQuoteIndex + 1, endQuoteIndex);
					
					if (streamUrl.startsWith("http")) {
						hashMap.put("streamUrl", streamUrl);
					
						// Get the Event ID from the stream URL

						try {
							// The event ID is the last path segment: path "/events/123" splits
							// into "", "events", "123", giving "123". A URI that fails to parse,
							// or has a null path, ends in the empty catch, leaving streamUrl
							// stored but no eventId.
							URI uri = new URI(streamUrl);
							String path = uri.getPath();
							
							String[] tokens = path.split("/");
							String eventId = tokens[tokens.length - 1];
							hashMap.put("eventId", eventId);
						} catch (Exception e) {}	
						
					} else {
						// Parse the streamUrl into name/value pairs (it's formatted as a URL query string)
						
						String[] nameValuePairs = streamUrl.split("&");
						
						for (int j = 0; j < nameValuePairs.length; j++) {
							// The value after the first '=' is kept, so "Time=90&x=1" stores time
							// "90"; if several Time pairs appear, the last one wins.
							if (nameValuePairs[j].startsWith("Time=")) {
								String time = new String(nameValuePairs[j]);
								time = time.substring(time.indexOf('=', 0) + 1);
								
								hashMap.put("time", time);
							}
						}
					}
				} else if (chunks[i].startsWith("durationMilliseconds=\'")) {
					int startQuoteIndex = chunks[i].indexOf(39, 0);
					int endQuoteIndex = chunks[i].lastIndexOf(39, chunks[i].length() - 1);
					String durationMilliseconds = chunks[i].substring(startQuoteIndex + 1, endQuoteIndex);
					hashMap.put("durationMilliseconds", durationMilliseconds);
				} else if (chunks[i].startsWith("insertionType=\'")) {
					int startQuoteIndex = chunks[i].indexOf(39, 0);
					int endQuoteIndex = chunks[i].lastIndexOf(39, chunks[i].length() - 1);
					String insertionType = chunks[i].substring(startQuoteIndex + 1, endQuoteIndex);
					hashMap.put("insertionType", insertionType);
				} else if (chunks[i].startsWith("metadata=\'")) {
					// A metadata chunk that mentions oblenoContext is stored whole as the
					// context; otherwise it is taken as bonus song metadata.
					if (chunks[i].contains("oblenoContext")) {
						int startQuoteIndex = chunks[i].indexOf(39, 0);
						int endQuoteIndex = chunks[i].lastIndexOf(39, chunks[i].length() - 1);
						String oblenoContext = chunks[i].substring(startQuoteIndex + 1, endQuoteIndex);
						Log.d("IMD", "oblenoContext: " + oblenoContext);
						hashMap.put("oblenoContext", oblenoContext);
					} else {
						// For a chunk like the example in the format comment above, the value
						// stored is the whole advertisement tag, with its inner quotes kept.
						int startQuoteIndex = chunks[i].indexOf(39, 0);
						int endQuoteIndex = chunks[i].lastIndexOf(39, chunks[i].length() - 1);
						String bonusSongMetadata = chunks[i].substring(startQuoteIndex + 1, endQuoteIndex);
						hashMap.put("bonusSongMetadata", bonusSongMetadata);
					}
				} else if (chunks[i].startsWith("oblenoContext=\'")) {
					int startQuoteIndex = chunks[i].indexOf(39, 0);
					int endQuoteIndex = chunks[i].lastIndexOf(39, chunks[i].length() - 1);
					String oblenoContext = chunks[i].substring(startQuoteIndex + 1, endQuoteIndex);
					hashMap.put("oblenoContext", oblenoContext);
				} else if (chunks[i].startsWith("bonusSongMetadata=\'")) {
					int startQuoteIndex = chunks[i].indexOf(39, 0);
					int endQuoteIndex = chunks[i].lastIndexOf(39, chunks[i].length() - 1);
					String bonusSongMetadata = chunks[i].substring(startQuoteIndex + 1, endQuoteIndex);
					hashMap.put("bonusSongMetadata", bonusSongMetadata);
				} else if (chunks[i].startsWith("adId=\'")) {
					int startQuoteIndex = chunks[i].indexOf(39, 0);
					int endQuoteIndex = chunks[i].lastIndexOf(39, chunks[i].length() - 1);
					String adId = chunks[i].substring(startQuoteIndex + 1, endQuoteIndex);
					hashMap.put("adId", (adId));
				}
			}
		} catch (Exception e) {
		}
		
		return hashMap;		
	}
	
	public static HashMap<String, String> parseChromecastMetaData(String chromecastMetaData) {
		
		// Unlike parseMetaData, null input yields null rather than an empty map.
		if (chromecastMetaData == null) {
			return null;
		}
		
		try {
			// Decode the JSON data

			HashMap<String, String> hashMap = new HashMap<String, String>();

			JSONObject jsonObject = new JSONObject(chromecastMetaData);
			
			// Parse details from the last entry of metadata-list
			
			JSONArray metadataListArray = jsonObject.getJSONArray("metadata-list");
			// Only the last list entry is read; an empty array asks for index -1, and a missing
			// key also throws JSONException, so either case returns null.
			JSONObject metadataJSONObject = metadataListArray.getJSONObject(metadataListArray.length() - 1);

			String metadata = metadataJSONObject.getString("metadata");
			String[] tokens = metadata.split(",");

			for (int i = 0; i < tokens.length; i++) {
				// The value is cut out before the key check, so any token without double quotes
				// calls substring(0, -1) and the whole method returns null. For title="Song" the
				// value is Song; a value containing a comma is split apart.
				int startQuoteIndex = tokens[i].indexOf('\"', 0);
				int endQuoteIndex = tokens[i].lastIndexOf('\"', tokens[i].length() - 1);
				String value = tokens[i].substring(startQuoteIndex + 1, endQuoteIndex);

				if (tokens[i].startsWith("url")) {
					hashMap.put("streamUrl", value);
				} else if (tokens[i].startsWith("title")) {
					hashMap.put("streamTitle", value);
				}				
			}

			return hashMap;
		} catch (Exception e) {
			Log.e("IMD", "Exception: " + e.getMessage());
			e.printStackTrace();
		}
		return null;		
	}
	
	public static HashMap<String, String> parseHLSMetaData(String hlsMetaData) {

		if (hlsMetaData == null) {
			return null;
		}
		
		try {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			
			// Take the stream URL from the end of a WXXX frame
			
			if (hlsMetaData.startsWith("id:WXXX")) {
				// The URL is taken as the tail starting at the last "http"; a WXXX frame with no
				// "http" gives index -1, so substring throws and the method returns null, while
				// input that is not a WXXX frame yields an empty map.
				String streamUrl = hlsMetaData.substring(hlsMetaData.lastIndexOf("http"));
				hashMap.put("streamUrl", streamUrl);
			}

			return hashMap;
		} catch (Exception e) {
			Log.e("IMD", "Exception: " + e.getMessage());
			e.printStackTrace();
		}
		return null;		
	}

}

/*
 * Writes a map of setting names to text values as a UTF-8 XML file and reads such a file back into
 * a HashMap. createXML emits one property element per map entry inside a single settings root, and
 * parser walks the pull events and keeps only property start tags, so a map written by the one
 * comes back from the other.
 */
package com.ralvotec.scannersdk;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings backups: name to value pairs as &lt;property name="..."&gt;value&lt;/property&gt;
 * elements of one &lt;settings&gt; element.
 */
public class XmlProvider {

	private static final String TAG				= "XmlProvider";
	private static final String TAG_SETTINGS	= "settings";
	private static final String TAG_PROPERTY	= "property";
	private static final String ATTR_NAME		= "name";

	/** Returns 0 when the file is written, -1 when it can't be. */
	public static int createXML(Map<String, String> map, String filename) {
		// try-with-resources closes the stream on success and on failure; only IOException becomes
		// -1, so a runtime exception from the serializer still reaches the caller.
		try (OutputStream out = new FileOutputStream(filename)) {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, TAG_SETTINGS);
			for (Map.Entry<String, String> entry : map.entrySet()) {
				serializer.startTag(null, TAG_PROPERTY);
				serializer.attribute(null, ATTR_NAME, entry.getKey());
				serializer.text(entry.getValue());
				serializer.endTag(null, TAG_PROPERTY);
			}
			serializer.endTag(null, TAG_SETTINGS);
			serializer.endDocument();
			return 0;
		} catch (IOException e) {
			Log.e(TAG, "createXML failed: " + filename, e);
			return -1;
		}
	}

	/** Throws when the file is missing or malformed. */
	public static HashMap<String, String> parser(String filename)
			throws IOException, XmlPullParserException {
		HashMap<String, String> map = new HashMap<String, String>();
		try (InputStream in = new FileInputStream(filename)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			// nextText reads the element's text and leaves the parser on its end tag, so the
			// next() of the loop goes on after the property; a property without a name attribute
			// is stored under the null key, and a repeated name keeps its last value.
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && TAG_PROPERTY.equals(parser.getName())) {
					map.put(parser.getAttributeValue(null, ATTR_NAME), parser.nextText());
				}
			}
		}
		return map;
	}
}

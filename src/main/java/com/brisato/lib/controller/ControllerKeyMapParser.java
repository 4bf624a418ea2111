package com.brisato.lib.controller;

import android.util.SparseIntArray;
import android.util.Xml;

import com.brisato.lib.utils.ControllerKeyMapManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the controller key map file that the server serves:
 * <pre>
 * &lt;keymap time="1700000000000" version="3"&gt;
 *   &lt;device name="Gamepad X" driver="4"&gt;
 *     &lt;key from="188" to="96"/&gt;   (input device key code -&gt; key code handed to the game)
 *   &lt;/device&gt;
 * &lt;/keymap&gt;
 * </pre>
 * time is compared with the server's controllerKeyMapTime; only devices of driver type 4 are looked
 * up. The loader deletes a map file of 20000 bytes or less, so a served map must be larger (e.g.
 * padded with an XML comment). Both methods close the stream, as their callers do not.
 */
public final class ControllerKeyMapParser {

	/** The map's time attribute, 0 when it has none. */
	public static long getControllerKeyMapTime(InputStream in) throws IOException {
		try {
			XmlPullParser parser = open(in);
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG && "keymap".equals(parser.getName())) {
					return parseLong(parser.getAttributeValue(null, "time"));
				}
			}
			return 0;
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	/** Parses the map into the manager: its time, version and device list. */
	public static void parseXMLtoControllerKeyMap(InputStream in, ControllerKeyMapManager manager) throws IOException {
		long time = 0;
		int version = 0;
		List<ControllerDevice> devices = new ArrayList<ControllerDevice>();
		String name = null;
		int driverType = 0;
		SparseIntArray keys = null;
		try {
			XmlPullParser parser = open(in);
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				String tag = parser.getName();
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if ("keymap".equals(tag)) {
						time = parseLong(parser.getAttributeValue(null, "time"));
						version = (int) parseLong(parser.getAttributeValue(null, "version"));
					} else if ("device".equals(tag)) {
						name = parser.getAttributeValue(null, "name");
						driverType = (int) parseLong(parser.getAttributeValue(null, "driver"));
						keys = new SparseIntArray();
					} else if ("key".equals(tag) && keys != null) {
						keys.put((int) parseLong(parser.getAttributeValue(null, "from")),
								(int) parseLong(parser.getAttributeValue(null, "to")));
					}
				} else if (parser.getEventType() == XmlPullParser.END_TAG && "device".equals(tag)) {
					devices.add(new ControllerDevice(name, driverType, keys));
					keys = null;
				}
			}
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		} catch (NumberFormatException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
		manager.setKeyMapTime(time);
		manager.setVersion(version);
		manager.setDeviceList(devices);
	}

	private static XmlPullParser open(InputStream in) throws XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		return parser;
	}

	private static long parseLong(String value) {
		return value == null ? 0 : Long.parseLong(value.trim());
	}
}

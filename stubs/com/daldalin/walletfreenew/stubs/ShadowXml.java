/*
 * Stand-in for the host: android.util.Xml.parse hands its work to the native Expat parser of the
 * device, which Robolectric doesn't have. This shadow parses with the JDK's namespace-aware SAX
 * parser instead, so the app's own handlers get the same callbacks (localName filled in).
 * Registered in src/test/resources/robolectric.properties.
 */
package com.daldalin.walletfreenew.stubs;

import android.util.Xml;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@Implements(Xml.class)
public class ShadowXml {

	private static void parse(InputSource source, ContentHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(source);
	}

	@Implementation
	protected static void parse(String xml, ContentHandler handler) throws Exception {
		parse(new InputSource(new StringReader(xml)), handler);
	}

	@Implementation
	protected static void parse(Reader in, ContentHandler handler) throws Exception {
		parse(new InputSource(in), handler);
	}

	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws Exception {
		InputSource source = new InputSource(in);
		source.setEncoding(encoding.name().replace('_', '-'));
		parse(source, handler);
	}
}

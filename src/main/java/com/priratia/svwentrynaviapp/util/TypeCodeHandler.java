/*
 * Builds the type-code map while a SAX parser walks the file. startElement notes the code
 * attribute and clears the text buffer, characters collects text only inside a typecode element,
 * and endElement stores the trimmed text. Read getTypeCodeMap only after parsing ends.
 */
package com.priratia.svwentrynaviapp.util;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for assets/typecode.txt: each &lt;typecode code="50000"&gt;1&lt;/typecode&gt; maps a
 * POI type code, written without its leading 0, to the category number the car expects.
 */
public class TypeCodeHandler extends DefaultHandler {
    private HashMap<String, Object> typeCodeMap = new HashMap<>();
    private String code;
    private StringBuilder value = new StringBuilder();

    public HashMap<String, Object> getTypeCodeMap() {
        return typeCodeMap;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if ("typecode".equals(qName)) {
            // An element without a code attribute yields null here, so its text is skipped and
            // nothing is stored for it.
            code = attributes.getValue("code");
            value.setLength(0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (code != null) {
            value.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if ("typecode".equals(qName) && code != null) {
            // Trimming drops whitespace around the number, e.g. " 1 " becomes "1"; a repeated code
            // keeps the last value.
            typeCodeMap.put(code, value.toString().trim());
            code = null;
        }
    }
}

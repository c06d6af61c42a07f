/*
 * Stand-in for org.json.XML of the JSON-java library (org.json:json), which the Android platform's
 * org.json package does not have. Only toJSONObject(String), the one call the chat library's XmlTool
 * makes, written here on dom4j.
 */
package org.json;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XML {

    /**
     * Converts an XML text to a JSONObject: an element becomes a key; its attributes and child
     * elements become keys of a nested object (repeated names become an array); an element with
     * only text becomes that text, and text beside attributes or children goes under "content".
     * Texts that are integers become numbers.
     */
    public static JSONObject toJSONObject(String xml) throws JSONException {
        Document document;
        try {
            document = DocumentHelper.parseText(xml);
        } catch (DocumentException e) {
            throw new JSONException(e.getMessage());
        }
        JSONObject result = new JSONObject();
        put(result, document.getRootElement().getName(), toValue(document.getRootElement()));
        return result;
    }

    private static Object toValue(Element element) throws JSONException {
        String text = element.getTextTrim();
        if (element.attributeCount() == 0 && element.elements().isEmpty()) {
            return stringToValue(text);
        }
        JSONObject object = new JSONObject();
        for (Attribute attribute : element.attributes()) {
            object.put(attribute.getName(), stringToValue(attribute.getValue()));
        }
        for (Element child : element.elements()) {
            put(object, child.getName(), toValue(child));
        }
        if (text.length() > 0) {
            object.put("content", stringToValue(text));
        }
        return object;
    }

    private static void put(JSONObject object, String key, Object value) throws JSONException {
        Object old = object.opt(key);
        if (old == null) {
            object.put(key, value);
        } else if (old instanceof JSONArray) {
            ((JSONArray) old).put(value);
        } else {
            object.put(key, new JSONArray().put(old).put(value));
        }
    }

    private static Object stringToValue(String text) {
        if (text.matches("-?[1-9][0-9]{0,17}|0")) {
            return Long.valueOf(text);
        }
        return text;
    }
}

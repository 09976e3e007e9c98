/*
 * DOM helpers that SystemConfigManager uses to find a direct child by tag, to read or replace an
 * element's text, and to write a document out as UTF-8.
 */
package quararix.util;

import java.io.File;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DomUtil {

	/**
	 * The first direct child of that tag, or null.
	 */
	public static Element getChildElementByTagName(Element parent, String tagName) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Only direct children are scanned, and text or comment nodes are passed over; when a
			// tag repeats, the first match wins.
			if (child instanceof Element && tagName.equals(child.getNodeName())) {
				return (Element) child;
			}
		}
		return null;
	}

	public static String getElementValue(Element element) {
		return element.getTextContent();
	}

	public static void updateElementValue(Document doc, Element element, String value) {
		// setTextContent removes every existing child of the element, not only its text.
		element.setTextContent(value);
	}

	public static void save(Document doc, String fileName) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(doc), new StreamResult(new File(fileName)));
	}
}

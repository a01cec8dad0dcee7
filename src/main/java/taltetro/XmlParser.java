/*
 * Parses an XML string into a DOM once, in the constructor, with the default
 * DocumentBuilderFactory; malformed input throws there. Later calls look up element text by tag
 * name.
 */
package taltetro;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParser {
	private Document document = null;
	
	public XmlParser(String xml) throws ParserConfigurationException, SAXException, IOException {
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
	
	///////////////////////////////
	//getNodeValue
	///////////////////////////////
	//Returns the text of the first element
	//of that name, or null when there is none
	///////////////////////////////
	public String getNodeValue(String name) {
		NodeList nodes = document.getElementsByTagName(name);
		if (nodes.getLength() == 0)
			return null;
		// getTextContent joins all descendant text, so <a><b>1</b>2</a> gives "12".
		return nodes.item(0).getTextContent();
	}
}

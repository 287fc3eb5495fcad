/*
 * Loads a string resource XML file from the classpath, chosen by a language code, and looks up
 * entries by key. "FR" selects the French file and any other code falls back to English. The
 * constants are the key names read through getValue. If loading fails, the error is printed and
 * every lookup returns null.
 */
package jalbeVo.modele;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Translation {
	
	private Document translationDocument;
	
	public static final String TOP_MESSAGE_OK_STRING = "topMessageOK";
	public static final String TOP_MESSAGE_KO_STRING = "topMessageKO";
	public static final String BOT_MESSAGE_OK_STRING = "botMessageOK";
	public static final String BOT_MESSAGE_KO_STRING = "botMessageKO";
	public static final String GAUGE_MESSAGE_STRING = "gaugeMessage0";
	public static final String VERSION_STRING = "version";

	public Translation(String language) {
		String path = "/res/values/strings_";
		
		// The match is case-sensitive, so "fr" gets the English file.
		switch (language) {
		case "FR":
			path += "fr.xml";
			break;
		default:
			path += "en.xml";
			break;
		}
		
		System.out.println(path);
		
		// Loading selected resource translation file
		try (InputStream inputStream = getClass().getResourceAsStream(path)) {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			translationDocument = dBuilder.parse(inputStream);
			// Merges adjacent text nodes so getTextContent returns one contiguous string.
			translationDocument.getDocumentElement().normalize();
		} catch (ParserConfigurationException parserException) {
			parserException.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Scans the direct children of the first resources element, keeps only nodes named element,
	 * and compares the value of each one's first attribute in its attribute map with the key. It
	 * returns the text of the first match, or null when nothing matches.
	 */
	public String getValue(String key) {
		if (translationDocument != null) {
			NodeList nodeList = translationDocument.getElementsByTagName("resources").item(0).getChildNodes();
			
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if (node.getNodeName().equals("element")) {
					NamedNodeMap namedNodeMap = node.getAttributes();
					if (namedNodeMap != null && namedNodeMap.getLength() > 0) {
						Node nameNode = namedNodeMap.item(0);
						if (nameNode != null && nameNode.getNodeValue().equals(key)) {
							return node.getTextContent();
						}
					}
				}
			}
		} else {
			return null;
		}
		return null;
	}

}

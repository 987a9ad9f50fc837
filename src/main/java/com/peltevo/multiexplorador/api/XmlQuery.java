/*
 * Runs an XPath expression over an XML string and returns the value of each matched node as a list
 * of strings. query first turns the text into a DOM through parse. It then compiles the expression
 * with a new XPath from the shared factory and evaluates it as a node set, collecting the node
 * values in document order.
 */
package com.peltevo.multiexplorador.api;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlQuery {
	
	private static final TransformerFactory transformerFactory = TransformerFactory.newInstance();
	private static final XPathFactory xPathFactory = XPathFactory.newInstance();
	
	/**
	 * Node values follow DOM rules: text and attribute nodes give their text, while element nodes
	 * give null. An expression like //ref/text() therefore yields strings, and //ref yields nulls.
	 * No match gives an empty list, and a malformed expression throws XPathExpressionException.
	 */
	public static List<String> query(
          String xml, 
          String xpathQuery) throws XPathExpressionException {
        
     
        List<String> links= new ArrayList<String>();
        
        // Malformed XML comes out of parse as an unchecked RuntimeException, not as a checked
        // exception.
        Document xmlDocument = parse(xml);
        XPath xpath = xPathFactory.newXPath();
        XPathExpression expr = xpath.compile(xpathQuery);
        NodeList result = (NodeList) expr.evaluate(xmlDocument, XPathConstants.NODESET);
        for (int i = 0; i < result.getLength(); i++) {
        	links.add(result.item(i).getNodeValue());
        }

		return links;
    }
	
	/**
	 * Builds a new factory and builder on each call and wraps every checked parsing failure in
	 * RuntimeException.
	 */
	private static Document parse(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// do not resolve external entities in received documents
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features
			}
			DocumentBuilder db = factory.newDocumentBuilder();
			InputSource inStr = new InputSource(new StringReader(xml));
			return db.parse(inStr); 
			
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}

/*
 * Reads an XML list of CAS applications into CasAppInfo records. A constructor opens the source,
 * either an in-memory buffer or a file path, and parse consumes it. Each casapp element becomes
 * one record with status NOT_START_DL and, when present, a download path. The stream is closed and
 * dropped after the first parse, so a later call, or a source that failed to open, leaves the list
 * empty.
 */
package com.galnovan.DCASManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CasAppInfoParser {
	private static final String CAS_APP_TAG_CASAPP			= "casapp";
	private static final String CAS_APP_ATTR_NAME			= "name";
	private static final String CAS_APP_ATTR_VERSION			= "version";
	private static final String CAS_APP_ATTR_PROVIDER		= "provider";
	private static final String CAS_APP_TAG_DOWNLOAD			= "download";

	/**
	 * Null when the source could not be opened or has already been parsed; parse treats both cases
	 * as an empty source.
	 */
	private InputStream input = null;
	
	public CasAppInfoParser(StringBuffer xmlBuf) 
	{
		try {
			input = new StringBufferInputStream(xmlBuf.toString());
		}
		catch(NullPointerException e) {
			input = null;
			e.printStackTrace();
		}
	}
	
	public CasAppInfoParser(String fileName)
	{
		try {
			input = new FileInputStream(fileName);
		} 
		catch(FileNotFoundException e) {
			input = null;
			e.printStackTrace();
		}
	}
	
	public void parse(Vector<CasAppInfo> list)
	{
		// Cleared before the null check so the caller gets an empty list when there is nothing to
		// read, not stale entries.
		list.clear();
		
		if ( input == null )
			return;
		
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// keep external entities out of the parsed document where the parser allows it
		try {
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch(ParserConfigurationException e) { }
        DocumentBuilder dbBuilder;
        
        try {
        	dbBuilder = dbFactory.newDocumentBuilder();
            Document doc = dbBuilder.parse(input);
        	Element root = doc.getDocumentElement();
        	
        	// Matches casapp elements at any depth below the root, in document order; a missing
        	// attribute reads as an empty string.
        	NodeList nodes = root.getElementsByTagName(CAS_APP_TAG_CASAPP);
        	for( int i=0; i<nodes.getLength(); i++ )
        	{
        		Element appElem = (Element)nodes.item(i);
        		String appName	= appElem.getAttribute(CAS_APP_ATTR_NAME);
        		String version	= appElem.getAttribute(CAS_APP_ATTR_VERSION);
        		String provider	= appElem.getAttribute(CAS_APP_ATTR_PROVIDER);
        		
        		CasAppInfo app = new CasAppInfo(appName, version, provider, CasAppInfo.NOT_START_DL);
        		NodeList downloadNode = appElem.getChildNodes();
        		for( int j=0; j<downloadNode.getLength(); j++ )
        		{
        			Node workingNode = downloadNode.item(j);
        			if ( workingNode.getNodeType() == Node.ELEMENT_NODE ) 
        			{
                		Element eElement = (Element) workingNode;
                		// Only direct element children are checked, and with several download
                		// children the last one's text wins.
                		if ( CAS_APP_TAG_DOWNLOAD.equals(eElement.getNodeName()) )
                		{
                			// Merges adjacent text nodes so the first child carries the whole path
                			// text.
                			eElement.normalize();
                			app.setDLPath(eElement.getFirstChild().getNodeValue());
                		}	
        			}
        		}
        		
        		list.add(app);
        	}

        	input.close();
        	input = null;
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
        finally {
        	try {
        		if ( input != null ) {
        			input.close();
        			input = null;
        		}
        		
        	} 
        	catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
}

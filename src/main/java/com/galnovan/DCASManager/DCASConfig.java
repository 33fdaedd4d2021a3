/*
 * Holds the download server address, port and CAS application list path as one lazily created
 * instance. The first getInstance call reads overrides from an XML file under the middleware data
 * directory, and later changes to that file are not seen. Without the file, the built-in defaults
 * stay.
 */
package com.galnovan.DCASManager;

import com.galnovan.idtv.MWConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DCASConfig {
	private static DCASConfig config = null;
	private static String configFile = "/dcasmanager/dlconfig.xml";

	private String SERVER_ADDR	= "172.18.8.126";
	private String SERVER_PORT	= "";
	private String CASINFO_PATH	= "/dcasapp/dcasapps.xml";
	
	public static DCASConfig getInstance()
	{
		if ( config == null )
			config = new DCASConfig();
		return config;
	}
	
	private DCASConfig() {
		this.init();
	}
	
	public String getServerAddr()
	{
		return this.SERVER_ADDR;
	}
	
	public String getServerPort()
	{
		return this.SERVER_PORT;
	}
	
	public String getCasInfoPath()
	{
		return this.CASINFO_PATH;
	}
	
	private void init()
	{
		InputStream input = null;
		File ff = new File(MWConfig.MW_DATA_DIR+configFile);
		
		
		try {
			if ( ff.exists() )
				input = new FileInputStream(ff);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// A missing or unopenable file keeps all three defaults.
		if ( input == null )
			return;

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dbBuilder;
        
        try {
        	dbBuilder = dbFactory.newDocumentBuilder();
            Document doc = dbBuilder.parse(input);
        	Element root = doc.getDocumentElement();
    		
    		// Only the first server and the first sync element anywhere below the root count; a
    		// missing attribute overwrites its default with an empty string.
    		NodeList nodes = root.getElementsByTagName("server");
    		if ( nodes != null && nodes.getLength() > 0 ) {
    			Element serverElem = (Element)nodes.item(0);
    			this.SERVER_ADDR = serverElem.getAttribute("addr");
    			this.SERVER_PORT = serverElem.getAttribute("port");
    		}
    		
    		nodes = root.getElementsByTagName("sync");
    		if ( nodes != null && nodes.getLength() > 0 ) {
    			Element syncElem = (Element)nodes.item(0);
    			this.CASINFO_PATH = syncElem.getAttribute("path");
    		}
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
        finally {
        	try {
				input.close();
				input = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
}

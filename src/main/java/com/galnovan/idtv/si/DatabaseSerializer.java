/*
 * Saves, restores and deletes an IdtvDatabase as an XML file in the middleware data directory. The
 * file is named from the database's index and delivery type, for example idtv-1-3.xml for index 1
 * and type 3. Writing and reading the content are delegated to IdtvDatabase.write and recover;
 * this class handles file names, streams and errors, which are printed rather than thrown. For
 * index 0 on cable delivery, a fixed name idtv.xml is used when the indexed file is missing, and
 * it is deleted along with it.
 */
package com.galnovan.idtv.si;

import com.galnovan.idtv.MWConfig;
import com.galnovan.idtv.tuner.Tuner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DatabaseSerializer {
	private static final String idtvpath = MWConfig.MW_DATA_DIR;
	
	public static boolean saveIdtv(IdtvDatabase idtv) {
		FileOutputStream fout = null;
		String name = String.format("idtv-%d-%d.xml", 
						idtv.getIndex(), idtv.getDeliveryType());
		String filepath = idtvpath+name;
		
		try {
			fout = new FileOutputStream(filepath);
			// This XML declaration comes before whatever idtv.write emits to the same stream.
			String head = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n";
			fout.write(head.getBytes());
			idtv.write(fout);
			fout.flush();
			fout.close();
		}catch (Exception e) {
			e.printStackTrace();
			try {
				if (fout != null)
					fout.close();
			}catch (Exception ce) {
			}
			// Returns false after any failure, possibly leaving a partly written file behind.
			return false;
		}
		return true;
	}
	
	public static void recoverIdtv(IdtvDatabase idtv) {
		String name = String.format("idtv-%d-%d.xml", idtv.getIndex(), idtv.getDeliveryType());
		String filepath = idtvpath+name;
		FileInputStream fin = null;
		
		try {
			File xfile = new File(filepath);
			// Falls back to idtv.xml only when the indexed file is absent. If neither file exists,
			// opening the stream fails and the error is printed.
			if (!xfile.exists()) {
				if (idtv.getIndex() == 0 && idtv.getDeliveryType() == Tuner.DMD_TYPE_DVBC) {
					filepath = idtvpath+"idtv.xml";
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// refuse DOCTYPE declarations and entity expansion where the parser supports it
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}catch (Exception e) {
		}
		factory.setExpandEntityReferences(false);
		try {
			fin = new FileInputStream(filepath);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(fin);
			Element root = dom.getDocumentElement();
			root.normalize();
			// recover runs only after the whole file has parsed, so a parse failure leaves idtv
			// untouched by this method.
			idtv.recover(root);
			fin.close();
		}catch (Exception e) {
			e.printStackTrace();
			try {
				if (fin != null)
					fin.close();
			}catch (Exception ce) {
			}
		}
	}
	
	public static void removeIdtv(IdtvDatabase idtv) {
		String name = String.format("idtv-%d-%d.xml", idtv.getIndex(), idtv.getDeliveryType());
		String filepath = idtvpath+name;
		File f = new File(filepath);
		
		try {
			if (f.exists()) f.delete();
			f = null;
		}catch(Exception e) {
			e.printStackTrace();
		}

		// Deletes the fixed-name file for the same index and type that recovery falls back to.
		if (idtv.getIndex() == 0 && idtv.getDeliveryType() == Tuner.DMD_TYPE_DVBC) {
			String oldFileName = idtvpath+"idtv.xml";
			File oldF = new File(oldFileName);
			try {
				if (oldF.exists()) oldF.delete();
				oldF = null;
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

}

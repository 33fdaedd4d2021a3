package com.galnovan.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Saves an object to a file with Java serialization and reads it back.
 */
public class SerializableHelper {

	/**
	 * Writes obj to path. Returns false when it could not be written.
	 */
	public static boolean save(Serializable obj, String path) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
			out.writeObject(obj);
			return true;
		} catch (Exception e) {
			TXLog.logln(TXLog.LOG_LEVEL_ERROR, "save " + path + " failed: " + e);
			return false;
		}
	}

	/**
	 * Reads the object saved at path. Returns null when the file is missing or unreadable.
	 */
	public static Object restore(String path) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			return in.readObject();
		} catch (Exception e) {
			return null;
		}
	}
}

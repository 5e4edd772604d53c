/*
 * Reads a channel string from an APK by scanning its zip entries for a name with a given prefix
 * and returning the rest of that name, and writes or reads a small text file at the root of
 * external storage. The three getChannelStr overloads share one scan: open the archive, walk the
 * entries, take the first match and close the archive in finally. They differ in where the archive
 * path and prefix come from, and in what a missing match returns: "" for the Context-only
 * overload, null for the others. An IOException yields null in all three. saveLMcodeLocal writes
 * the file that checkLocal reads back when the name passed is ".lmcode".
 */
package com.elnezo.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelUtil {
	/**
	 * Prefix of the marker entry; the channel is whatever follows it in the entry name, so an
	 * entry named with this prefix plus "abc" gives "abc".
	 */
	private static final String FILE_NAME="META-INF/zs2345_";

	/** 从apk的META-INF条目名中读取渠道号 */
	public static String  getChannelStr(Context context) {
		// Starting from "" lets callers tell "no marker entry" ("") from "archive could not be
		// read" (null from the catch).
		String channel = "";
		ApplicationInfo ai = context.getApplicationInfo();
        // sourceDir is the path of the installed APK, which is opened as a plain zip file.
        String sourceDir = ai.sourceDir;
        ZipFile zipFile = null;
        try {
			zipFile = new ZipFile(sourceDir);
			Enumeration<?> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = ((ZipEntry) entries.nextElement());
				String entryNames = entry.getName();
				
				// Only the first matching entry in enumeration order counts, because the break
				// stops the scan.
				if (entryNames.startsWith(FILE_NAME)) {
					channel = entry.getName().substring(
							FILE_NAME.length());
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			channel = null;
		} finally {
			try {
				if (zipFile != null) {
					zipFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
		}
		}
		return channel;
	}
	
	 public static String checkLocal(){
	    	// The path is the external storage root plus ".lmcode", the same file saveLMcodeLocal
	    	// writes when it is given that name.
	    	String str=Environment.getExternalStorageDirectory()+File.separator;
	    	str=str+".lmcode";
	    	FileInputStream inputStream=null;
	    	String lmcode="";
	    	File file=new File(str);
	    	if(file.exists()){
	    		try {
	    			inputStream=new FileInputStream(file);
	    			// The buffer is sized to the file length, so the whole file is decoded as one
	    			// string with the platform default charset.
	    			byte[] buffer=new byte[(int)file.length()];
	    			inputStream.read(buffer, 0, buffer.length);
	    			lmcode=new String(buffer);
	    		} catch (FileNotFoundException e) {
	    			e.printStackTrace();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}finally{
	    			if(inputStream!=null){
	    				try {
	    					inputStream.close();
	    				} catch (IOException e) {
	    					e.printStackTrace();
	    				}
	    			}
	    		
	    		}
	    	}
	    	// Returns "" when the file does not exist or reading it fails.
	    	return lmcode;
	    }
	
	/**
	 * Same scan as above with a prefix supplied by the caller; unlike the Context-only overload it
	 * returns null when no entry matches.
	 */
	public static String getChannelStr(Context context,final String fileName) {
		String channel = null;
		ApplicationInfo ai = context.getApplicationInfo();
        String sourceDir = ai.sourceDir;
        ZipFile zipFile = null;
        try {
			zipFile = new ZipFile(sourceDir);
			Enumeration<?> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = ((ZipEntry) entries.nextElement());
				final String entryNames = entry.getName();
				
				if (entryNames.startsWith(fileName)) {				
					channel = entry.getName().substring(
							fileName.length());					
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			channel = null;
		} finally {
			try {
				if (zipFile != null) {
					zipFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
		}
		}
		return channel;
	}
	
	/**
	 * Scans any zip path with the fixed prefix and needs no Context; returns null both on no match
	 * and on an error.
	 */
	public static String getChannelStr(String zipPath) {
	    String channel = null;
	    ZipFile zipFile = null;
	    try {
			zipFile = new ZipFile(zipPath);
			Enumeration<?> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = ((ZipEntry) entries.nextElement());
				String entryName = entry.getName();
				if (entryName.startsWith(FILE_NAME)) {
					channel = entry.getName().substring(
							FILE_NAME.length());
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			channel = null;
		} finally{
			if(zipFile!=null){
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	    return channel;
	}
	
/**
 * Overwrites the named file at the external storage root (append is false) with the string's bytes
 * in the default charset; errors are printed and swallowed.
 */
public static void saveLMcodeLocal(String values,final String fileName){
		
		File file=new File(Environment.getExternalStorageDirectory()+File.separator,fileName);
		FileOutputStream outputStream=null;
		try {
			outputStream=new FileOutputStream(file,false);
			outputStream.write(values.getBytes());
			outputStream.flush();
			// The close in finally runs again afterwards and has no effect on a stream that is
			// already closed.
			outputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

}

/*
 * Holds one update description from the server; it is serializable so it can travel in intents
 * between the update activities. parseObject copies each field by JSON key using the opt
 * accessors, so a missing key gives an empty string, or 0 for versionCode, instead of throwing.
 */
package com.elnezo.update;

import java.io.Serializable;

import org.json.JSONObject;

public class UpdateInfo  implements Serializable{

	private static final long serialVersionUID = 1644288915728536709L;
	
	public String version;
    public int versionCode;
    public String packageName;
    public String url;
    public String fileLength;
    public String certMd5;
    public String fileMd5;
    public String filename;
    
    
    public void parseObject(JSONObject infoObj) {
    	version = infoObj.optString("version");
    	versionCode = infoObj.optInt("versionCode");
    	packageName = infoObj.optString("packageName");
    	url = infoObj.optString("url");
    	fileLength = infoObj.optString("fileLength");
    	certMd5 = infoObj.optString("certMd5");
    	fileMd5 = infoObj.optString("fileMd5");
    	filename = infoObj.optString("filename");
    }
	
}

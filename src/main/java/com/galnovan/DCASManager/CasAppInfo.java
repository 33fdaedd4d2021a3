package com.galnovan.DCASManager;

public class CasAppInfo {
	// status definition
	public static final int NOT_START_DL	= 1; // not start download
	public static final int NOT_NEEDED_DL	= 2; // not need download, already exist
	public static final int FAILED_DL		= 3; // failed download or install
	public static final int SUCCESS_DL		= 4; // successful download and install

	public String appName;
	public String version;
	public String provider;
	public String dlPath;
	
	public int status = 0;
	
	public CasAppInfo(String name, String verNum, String provide)
	{
		this.appName = name;
		this.version = verNum;
		this.provider = provide;
	}
	
	public CasAppInfo(String name, String verNum, String provide, int status)
	{
		this.appName = name;
		this.version = verNum;
		this.provider = provide;
		this.status = status;
	}
	
	public void setDLPath(String path)
	{
		this.dlPath = path;
	}
}

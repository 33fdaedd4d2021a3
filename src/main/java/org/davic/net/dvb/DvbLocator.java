package org.davic.net.dvb;

import org.davic.net.InvalidLocatorException;
import org.davic.net.Locator;

/**
 * 定义查找产生MPEG 传送流的方式的一个定位器.
类名目录:   
1. 构造器:

DvbLocator(): 
使用DVB 定位器构造函数构造DVB 定位器.

2. 方法:

getOriginalNetworkId(): 
返回定位器包含的原始网络ID.

getTransportStreamId(): 
返回定位器包含的传送流ID.

getServiceId(): 
返回定位器包含的节目ID(program number).

getTextualServiceIdentifier(): 
返回定位器包含的（文本）节目ID信息．

getComponentTags(): 
返回定位器的基本流分量标签值．

getEventId(): 
返回定位器包含的事件ID．

getFilePath(): 
返回定位器包含的文件路径信息．

3.构造器的详细说明
DvbLocator
public  DvbLocator(java.lang.String url)
使用DVB 定位器构造函数构造DVB 定位器.

参数:
url - 描述MPEG 传送流的DVB 定位器(URL),形如 dvb://onid.tsid[.serviceid[;eventid]][.tag&tag...][/文件路径],数值为十六进制.
抛出: 
InvalidLocatorException - 如果url 无效或者不能被解释成DvbLocator.

4.方法的详细说明
getOriginalNetworkId
public  int getOriginalNetworkId()
返回定位器包含的原始网络ID.如果定位器不包含原始网络ID,返回-1.

getTransportStreamId
public  int getTransportStreamId()
返回定位器包含的传送流ID.如果定位器不包含传送流ID,返回-1.

getServiceId
public  int getServiceId()
返回定位器包含的节目ID(program number).如果定位器不包含任何节目ID,返回-1．

getComponentTags
public  int[] getComponentTags()
返回定位器的基本流分量标签值．如果定位器不包含任何基本流分量标签,返回null．

getEventId
public  int getEventId()
返回定位器包含的事件ID．如果定位器不包含任何事件ID,返回-1．

getFilePath
public  java.lang.String getFilePath()
返回定位器包含的文件路径信息．如果定位器不包含文件路径信息,返回null．

getTextualServiceIdentifier
public  java.lang.String getTextualServiceIdentifier()
返回定位器包含的（文本）节目ID信息．目前总是返回null．
 */
public class DvbLocator extends Locator{
	
	//DVB 定位器的原始网络ID.
	int onid=-1;
//	DVB 定位器的传送流ID
	int tsid=-1;
//	DVB 定位器的节目ID
	int serviceId=-1;
//	DVB传送流内部事件ID.
	int eventId=-1;
//	DVB流组合标签
	int[] componenttags=null;
//	流容器文件路径
	String filePath=null;
	
	private DvbLocator(){super(null);};
	
//	根据url构造函数
	public DvbLocator(String url)
	throws InvalidLocatorException
	{
		super(url);
		String dvbscheme="dvb://";
		if(!url.toLowerCase().startsWith(dvbscheme))
			throw new InvalidLocatorException("Invalid url:"+url);
		
		String u=url.substring(dvbscheme.length());		
		// The path is cut off before splitting on dots, so dots inside the path are not taken as
		// separators; the path keeps its leading slash.
		int slash=u.indexOf('/');
		//第一个/之后的部分为文件路径
		if(slash>=0){
			filePath=u.substring(slash);
			u=u.substring(0,slash);
		}
		
		
		String[] splits;
		try{
			splits=u.split("\\.");
		}catch(NullPointerException npe){
			throw new InvalidLocatorException("Invalid url:"+url);
		}
		// Two to four dot-separated parts are allowed: onid.tsid, then service[;event], then the
		// tag list.
		if(splits.length<2||splits.length>4)
			throw new InvalidLocatorException("Invalid url:"+url);
		
		try{
			onid=Integer.parseInt(splits[0],16);
			// A transport stream id longer than seven hex digits is read as two halves: "12345678"
			// gives 0x1234<<16 | 0x5678 = 0x12345678.
			if(splits[1].length()>7){
				String s1=splits[1].substring(0,4);
				String s2=splits[1].substring(4,splits[1].length());
				int v1=Integer.parseInt(s1,16);
				int v2=Integer.parseInt(s2,16);
				tsid=(v1<<16)|v2;
			}else{
				tsid=Integer.parseInt(splits[1],16);
			}		
	
			if(splits.length>=3){
				int i0=splits[2].indexOf(';');
				// Requiring i0>0 means a leading ';' leaves the whole part to parseInt, which
				// fails and is reported as an invalid locator.
				if(i0>0){
					String strservice=splits[2].substring(0,i0);
					String strevent=splits[2].substring(i0+1);
					serviceId=Integer.parseInt(strservice,16);
					eventId=Integer.parseInt(strevent,16);
				}else{
					serviceId=Integer.parseInt(splits[2],16);
				}			
			}
		}catch(Exception e){
			// Any parse failure, such as a non-hex digit, becomes an InvalidLocatorException
			// without the url in its message.
			throw new InvalidLocatorException();
		}
		
		if(splits.length==4){
			try{
				// Tags are '&'-separated hex values: "1&2a" gives {0x1, 0x2a}.
				String[] components=splits[3].split("&");
				componenttags=new int[components.length];
				for(int ii=0;ii<components.length;ii++)
					componenttags[ii]=Integer.parseInt(components[ii],16);
			}catch(Exception e){
				throw new InvalidLocatorException();
			}
		}
	}
	
//	创建一个dvblocator
	public DvbLocator(int onid,int tsid)
	throws InvalidLocatorException
	{
		super(null);
		this.onid=onid;
		this.tsid=tsid;
		setURL();
		
	}
	
	public DvbLocator(int onid,int tsid,int serviceid)
	throws InvalidLocatorException{
		super(null);
		this.onid=onid;
		this.tsid=tsid;
		this.serviceId=serviceid;
		setURL();
	}
	
	public DvbLocator(int onid,int tsid,int serviceid,int eventid)
	throws	InvalidLocatorException
	{
		super(null);
		this.onid=onid;
		this.tsid=tsid;
		this.serviceId=serviceid;
		this.eventId=eventid;
		setURL();
	}
	
	public DvbLocator(int onid,int tsid,int serviceid,int eventid,int componenttag)
	throws InvalidLocatorException
	{
		super(null);
		this.onid=onid;
		this.tsid=tsid;
		this.serviceId=serviceid;
		this.eventId=eventid;
		// The single tag is wrapped in a one-element array so setURL handles it like the array
		// constructors.
		this.componenttags=new int[1];this.componenttags[0]=componenttag;
		setURL();
	}
	
	public DvbLocator(int onid,int tsid,int serviceid,int eventid,int[] componenttags)
	throws InvalidLocatorException
	{
		super(null);
		this.onid=onid;
		this.tsid=tsid;
		this.serviceId=serviceid;
		this.eventId=eventid;
		// The caller's array is stored as given, and getComponentTags hands that same array back.
		this.componenttags=componenttags;
		setURL();
	}
	
	public DvbLocator(int onid,int tsid,int serviceid,int eventid,int[] componenttags,String filePath)
	throws InvalidLocatorException
	{
		super(null);
		this.onid=onid;
		this.tsid=tsid;
		this.serviceId=serviceid;
		this.eventId=eventid;
		this.componenttags=componenttags;
		this.filePath=filePath;
		setURL();
	}
	
//	返回原始网络ID
	public int getOriginalNetworkId(){
		return onid;
	}
	
//	返回传送流ID	
	public int getTransportStreamId(){
		return tsid;
	}
	
//	返回定位器包含的节目ID(program number).
	public int getServiceId(){
		return serviceId;
	}

//	返回定位器的基本流分量标签值．
	public int[] getComponentTags(){
		return componenttags;
	}
	
//	返回定位器包含的事件ID．
	public int getEventId(){
		return eventId;
	}
//	返回文件路径
	public String getFilePath(){
		return filePath;
	}
	
//	返回定位器包含的节目ID文本信息．
	public String getTextualServiceIdentifier(){
		return null;
	}
	
	void setURL()throws InvalidLocatorException{
		// Both ids must be set; every other field is optional.
		if(onid==-1||tsid==-1)
			throw new InvalidLocatorException("DvbLocator must include orignal network id, tsid");
		
		url="dvb://"+Integer.toHexString(onid)+"."+Integer.toHexString(tsid);
		// Without a service id the url ends here, so an event id, tags or path set without a
		// service do not appear in it.
		if(serviceId==-1)return;
		url+="."+Integer.toHexString(serviceId);
		if(eventId!=-1){
			url+=";"+Integer.toHexString(eventId);
		}
		if(componenttags!=null){
			for(int i=0;i<componenttags.length;i++){
				// The first tag is preceded by '.' and the rest by '&', matching how the string
				// constructor parses them.
				if(i==0)
					url+=".";
				else
					url+="&";
				url+=Integer.toHexString(componenttags[i]);
			}
		}
		// The path is appended as stored, so the leading slash kept by the parser is written back
		// unchanged.
		if(filePath!=null)
			url+=filePath;
	}
	
}

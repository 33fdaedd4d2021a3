/*
 * Carries the stream PIDs, the ECM PID and the CA private data of one program so they can cross a
 * Binder call as a Parcelable. writeToParcel emits the pid count, each pid, the data length, each
 * byte and then ecmPid. createFromParcelBody reads them back in exactly that order, so the two
 * methods must change together. The constructor copies both arrays, while getPid and getPrivData
 * return the stored arrays themselves. addPid grows the pid array, and dump and toString render
 * the same fields for logging.
 */
package org.ixnelix.net.cas.module.interfaces;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.galnovan.util.StringUtil;

/**
 * TXDesInfo.
 * libdcas.so通过此类把描述信息传递给ICASModule。
 * 各个字段含义如下：
 * pid[]：传入所有可能的音视频pid。目前无法确认有限个数。
 * ecmPid：传入相应的节目中ECM流对应的PID值。
 * privData[]：相应的节目中CA系统需要的私有信息数据。
 * CA模块通过解析此类来获取ECM流的PID和其他描述信息，传递到CA设备中。
 * 
 * */
public class TXDesInfo implements Parcelable {
   private static final String TAG = "TXDesInfo";

/**
    * 节目PID流
    * */
    private int pid[];

/**
    *  ECM PID 
    * */
    private int ecmPid;

/**
    * 私有数据
    * */
    private byte privData[];

    
    /**
     * Rebuilds an object from the layout written by writeToParcel. For example, the sequence 2,
     * 0x101, 0x102, 3, three bytes, 0x1FF gives pids {0x101, 0x102}, three data bytes and ecmPid
     * 0x1FF. A negative count read here makes the array allocation throw.
     */
    public static TXDesInfo createFromParcelBody(Parcel in) {
    	
    	int numOfPids = in.readInt();    	
    	int[] pid = new int[numOfPids];
    	for (int i = 0; i < numOfPids; ++i) {
    		pid[i] = in.readInt();
    	}
    	
        int numOfData = in.readInt();        
    	byte[] privData = new byte[numOfData];
        for(int i = 0; i < numOfData; ++i) {
    		privData[i] = in.readByte();
    	}
        
        int ecmPid = in.readInt();        
        return new TXDesInfo(pid, ecmPid, privData);
    }
    
    public static final Creator<TXDesInfo> CREATOR = new Creator<TXDesInfo>() {

        @Override
        public TXDesInfo createFromParcel(Parcel in) {
            return createFromParcelBody(in);
        }

        @Override
        public TXDesInfo[] newArray(int size) {
            return new TXDesInfo[size];
        }
    };
    
    /**
    * 设置当前描述对象信息
    * 
    * @param pid  节目PID流
    * 
    * @param ecmPid  ECM PID
    * 
    * @param privData  私有数据
    * 
    */    
    public TXDesInfo(int[] pid, int ecmPid, byte[] privData) {    	
    	// Both arrays are copied, so later changes to the caller's arrays do not reach this
    	// object. A null array throws NullPointerException here.
    	this.pid = new int[pid.length];
    	System.arraycopy(pid, 0, this.pid, 0, pid.length);    	       
        this.ecmPid = ecmPid;
        
    	this.privData = new byte[privData.length];
    	System.arraycopy(privData, 0, this.privData, 0, privData.length);
    }
    
    public void writeToParcel(Parcel out, int flags) {
    	int numOfPids = pid.length;
    	int numOfData = privData.length;
    	
    	// With no pids nothing at all is written, not even the counts.
    	if(numOfPids == 0) {
    		return; 
    	}
    	out.writeInt(numOfPids);
    	for(int i = 0; i < numOfPids; ++i) {
    		out.writeInt(pid[i]);
    	}
    	out.writeInt(numOfData);
    	for(int i = 0; i < numOfData; ++i) {
    		out.writeByte(privData[i]);
    	}
    	// ecmPid goes last, after both variable-length blocks, matching the read order in
    	// createFromParcelBody.
    	out.writeInt(ecmPid);
    }
    
    /**
    * 提供节目PID流集合
    * 
    * @return
    *            返回节目PID流集合数组 
    */
    public int[] getPid() {
    	return this.pid;    	    			
    }
    public int getPidCount() {
    	 if(this.pid == null) {
    		 return 0;
    	 } else {
    		 return this.pid.length;
    	 }
     }
    /**
     * Appends newPid only if it is absent: with pids {10, 20}, adding 20 changes nothing and
     * adding 30 yields a new array {10, 20, 30}.
     */
    public void addPid(int newPid) {
    	for(int i = 0; i < pid.length; ++i) {
    		if(pid[i] == newPid) {    			
    			return;
    		}
    	}
    	int[] newPids = new int[pid.length + 1];
    	int i = 0;
    	for(i = 0; i < pid.length; ++i) {
    		newPids[i] = pid[i]; 
    	}
    	newPids[i] = newPid;
    	pid = newPids;
    }
    /**
    * 提供ECM  PID，子类由该接口获取设置ECM  PID
    * 
    * @return
    *         返回ECM PID 
    */
    public int getEcmPid() {    	    	
    	return this.ecmPid;
    }

    /**
    * 提供私有描述数据,子类由该接口可获取相应的私有数据。
    * 
    *  @return
    *         返回字节数组数据
    */
    public byte[] getPrivData() {  
    	return this.privData; 
    }
    
    
    public int describeContents() {        
        return 0;
    }

	public void dump(){
		String msg=new String("pids:");
		for (int i=0 ; i<pid.length ; i++){
			msg+=pid[i]+",";
		}
		Log.d(TAG, msg);
		
		msg=new String("emcpid:");		
		msg+=ecmPid;
		Log.d(TAG, msg);
		
		msg=new String("privdata:");
		msg += StringUtil.printHexString(privData);
		Log.d(TAG, msg);
		
	}
    /**
     * Each pid is followed by a comma, so pids {10, 20} with ecmPid 5 give "pids: 10,20, ecmpid: 5
     * , privdata: " followed by the hex text of the data.
     */
    public String toString(){
		String s=new String("pids: ");
		for (int i=0 ; i<pid.length ; i++){
			s+=pid[i]+",";
		}
		s+=" ecmpid: "+ecmPid;
		s+=" , privdata: "+ StringUtil.printHexString(privData);
		return s;
	}
}

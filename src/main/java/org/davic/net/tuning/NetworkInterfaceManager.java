package org.davic.net.tuning;

import com.galnovan.idtv.IdtvManager;
import com.galnovan.idtv.tuner.Tuner;
import com.galnovan.idtv.tuner.TunerManager;

import org.davic.mpeg.TransportStream;
import org.davic.resources.ResourceServer;
import org.davic.resources.ResourceStatusListener;

/**
 * The Network Interface Manager implements the concept of a factory. 
 * It is responsible for retrieval of Objects representing a NetworkInterface within the host system in a fashion independable from the actual implementation. 
 * It provides two methods, one to retrieve the NetworkInterface whose tuner matches a given TransportStream 
 * and one to retrieve all the NetworkInterfaces available in the host system. 
 *
 * 网络接口管理器
 *
 *
 */
public class NetworkInterfaceManager implements ResourceServer{
	IdtvManager idtv=IdtvManager.getInstance();
	static NetworkInterfaceManager manager=null;
//	每个tuner对应一个网络接口
	NetworkInterface[] networkInterfaces=null;
	
	/**
	 * One NetworkInterface is made per tuner, in the order TunerManager lists them.
	 */
	private NetworkInterfaceManager(){
		Tuner[] tuners=TunerManager.getInstance().getTuners();
		networkInterfaces=new NetworkInterface[tuners.length];
		for(int i=0;i<tuners.length;i++)
			networkInterfaces[i]=new NetworkInterface(tuners[i]);
	}
	
	public static NetworkInterfaceManager getInstance(){
		// The manager is created on the first call and reused afterwards.
		if(manager==null)manager=new NetworkInterfaceManager();
		return manager;
	};

	public NetworkInterface[] getNetworkInterfaces(){
		return networkInterfaces;
	};

	public NetworkInterface getNetworkInterface(TransportStream ts){
		// The stream's tuner mask is compared directly with each tuner index. null is returned
		// when no interface matches.
		int tunerIndex=ts.getTunerMask();
		for(int i=0;i<networkInterfaces.length;i++){
			if(networkInterfaces[i].getTunerIndex()==tunerIndex)return networkInterfaces[i];
		}
		return null;
	}

	/**
	 * Listeners are not kept, so no resource status events are ever delivered.
	 */
	@Override
	public void addResourceStatusEventListener(ResourceStatusListener listener){
		
	};

	@Override
	public void removeResourceStatusEventListener(ResourceStatusListener listener){
		
	};
}

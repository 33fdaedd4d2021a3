package org.davic.net.tuning;

import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.tuner.Tuner;
import com.galnovan.idtv.tuner.TunerStatusListener;

import java.util.ArrayList;

import org.davic.mpeg.TransportStream;
import org.davic.mpeg.dvb.DvbTransportStream;
import org.davic.net.Locator;
import org.davic.net.dvb.DvbLocator;
import org.ixnelix.broadcast.dvb.tuning.DvbDeliverySystemType;

/**
 * Network Interface is an abstraction of a real interface that provides an access to a digital television network.
 * According to DAVIC specification resource concept is applicable to any resource requiring having an owner,
 * represents e.g. a network interface or a modem, that requires client - server access and possibly priority based ranking 
 * to ensure the integrity of the service.
 *
 * 根据DAVIC 规范,这个概念是适用于任何有主权的资源要求,代表网络接口或调制解调器,要求客户机—服务器访问和可能排序基于优先级确保服务的完整性。
 */
public class NetworkInterface{
	/**
	 * Changed and walked only while holding this instance's lock.
	 */
	ArrayList<NetworkInterfaceListener> listeners=new ArrayList<NetworkInterfaceListener>();
	//	调谐器索引
	int tunerIndex;
//	当前发送类型
	int deliveryType;
//	所有者
	private NetworkInterfaceController owner=null;
	
//	底层硬件Tuner
	protected Tuner tuner;
	
	/**
	 * This constructor sets nothing: tuner stays null, and tunerIndex and deliveryType stay 0.
	 */
	protected NetworkInterface(int tunerIndex,int deliveryType){
		
	}
	
	protected NetworkInterface(Tuner tuner){
		this.tuner=tuner;
		tunerIndex=tuner.getDeviceId();
	}
	
	
	/**
	 * Accesses the current transport stream of the interface.
	 * According to DAVIC specification for the NetworkInterface, all resources of the NetworkInterface must be
	 * used or released as a 'package'.
	 * 
	 * 访问当前传送流的接口.
	 * @return 返回一个TransportStream，表示当前被设置的传输流或当调谐器没有被设置时，null值则返回为空
	 * 
	 */
	public TransportStream getCurrentTransportStream(){
		// The database is chosen by this tuner's index, and the stream is looked up by the tuner's
		// current tuning parameters.
		IdtvDatabase idtv=IdtvDatabase.get(this.tunerIndex);
		return idtv.getTransportStreamByTuningParameters(tuner.getTuningParameters());
	};

	/**
	 * Accesses the locator for the current transport stream of the NetworkInterface.
	 * @return 返回一个Locator，表示与当前被设置的传输流相联系的定位器。出错时返回null。 
	 */
	public Locator getLocator(){
		// Any failure while building the locator is printed and null is returned. This includes a
		// null current stream, which throws inside the try.
		DvbTransportStream ts=(DvbTransportStream)getCurrentTransportStream();
		try {
			return new DvbLocator(ts.getOriginalNetworkId(),ts.getTransportStreamId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	};

	/**
	 * Determines whether the NetworkInterface is reserved (resource is owned and can't be used by others)
	 * 确定网络接口是否（保留资源由一个应用占有）
	 *
	 * @return boolean 当网络接口是保留状态返回值为真, 当网络接口能被共享时返回值为假
	 *
	 */
	public synchronized boolean isReserved(){
		if(owner!=null)return true;
		return false;
	}

	/**
	 * Sets the owner without checking. Callers check isReserved first, as
	 * NetworkInterfaceController.reserve does.
	 */
	synchronized void reserve(NetworkInterfaceController niController){
		owner=niController;
	}
	
	synchronized boolean release(NetworkInterfaceController niController){
		// Only the current owner, compared by identity, can release the interface.
		if(niController!=this.owner)return false;
		owner=null;
		return true;
	}
	
	/**
	 * Determines whether the NetworkInterface is associated with a local or directly attached resource (e.g. disk)
	 * as opposed to a remote network based service available on other side of the network (e.g. MPEG-2).<br><br>
	 * 确定或如果网络接口是否与本地或直接读取/写入资源有关联（例如磁盘）
	 * 与基于网络的远程服务相反.
 * 
	 * @return boolean 目前总是返回false
	 */
	public boolean isLocal(){
		return false;
	};

	/**
	 * Accesses current accessible transport streams available on the networkInterface
	 *可以访问网络上当前得到的传送流
	 * @return TransportStream[]返回TransportStream数组，其中有可提取的表示Transport streams的 真实信息
	 * @see org.davic.mpeg.TransportStream
	 */
	public TransportStream[] listAccessibleTransportStreams(){
		IdtvDatabase idtv=IdtvDatabase.get(tunerIndex);
		return idtv.listTransportStreams();
	};

	/**
	 *  Accesses the value of the delivery system type of the underlying resource that is associated 
	 *  with the given interface (e.g. MPEG-2). 
	 *访问和提交给予接口的底层资源的交付系统类型的值（如MPEG-2）
	 *
	 * @return int/Locator接口类型的数值表示Locator的交付系统属性
	 *
	 * @see Locator
	 */
	public int getDeliverySystemType(){
		// The tuner's current demodulator type, mapped when asked, so a type switch is followed.
		int dmdtype=tuner.getCurrentDmdType();
		// 解调类型映射为交付系统类型
		switch(dmdtype){
		case Tuner.DMD_TYPE_DVBC:deliveryType=1;break;
		case Tuner.DMD_TYPE_DVBT:deliveryType=2;break;
		case Tuner.DMD_TYPE_DVBS:deliveryType=0;break;
		case Tuner.DMD_TYPE_DTMB:deliveryType=DvbDeliverySystemType.DTMB_DELIVERY_SYSTEM;break;
		default:deliveryType=-1;
		}
		return deliveryType;
	}
	
	/**
	 * 调谐设备侦听接口
	 * @param listener
	 */
	
	public synchronized void addNetworkInterfaceListener(NetworkInterfaceListener listener){
		// The tuner listener is added when the first listener arrives and removed when the list
		// becomes empty. This keeps at most one registration on the tuner.
		listeners.add(listener);
		if(listeners.size()==1)
			tuner.addStatusListener(signalListener);
	}

	public synchronized void removeNetworkInterfaceListener(NetworkInterfaceListener listener){
		listeners.remove(listener);
		if(listeners.size()==0)
			tuner.removeStatusListener(signalListener);
	}
	
	@Override
	public boolean equals(Object other){
		// Equality and hashCode rest only on tunerIndex, so two instances on the same tuner are
		// equal.
		if(!(other instanceof NetworkInterface))return false;
		NetworkInterface ot=(NetworkInterface)other;
		if(tunerIndex==ot.getTunerIndex())return true;
		return false;
	}
	
	public int getTunerIndex(){
		return tunerIndex;
	}
	
	
	@Override
	public int hashCode(){
		return tunerIndex;
	}

	/**
	 * 判断传送流是否存在
	 * @param locator
	 * @return
	 * @throws StreamNotFoundException 非正式,非规范中规定的
	 */
	public DvbTransportStream checkAndGetTS(DvbLocator locator)
	throws StreamNotFoundException
	{
		IdtvDatabase idtv=IdtvDatabase.get(tunerIndex);
		// Only onid and tsid are used; the locator's service, event and tags play no part.
		DvbTransportStream ts=idtv.getTransportStream(locator.getOriginalNetworkId(), locator.getTransportStreamId());
		if(ts==null)throw new StreamNotFoundException();
		return ts;
	}

	/**
	 * Listeners are called in order on the calling thread while this lock is held, from a copy of
	 * the list, so one that removes itself does not hide the event from those after it.
	 */
	public synchronized void casterEvent(NetworkInterfaceEvent event){
		for(NetworkInterfaceListener listener:new ArrayList<NetworkInterfaceListener>(listeners)){
			listener.receiveNIEvent(event);
		}
	}
	
	TunerStatusListener signalListener=new TunerStatusListener(){
		@Override
		public void OnSignalStatusChanged(Tuner tuner, int status) {
			// 1:信号锁定,调谐成功(0); 0:信号失锁,调谐失败(1)
			if(status==Tuner.STATUS_LOCKED){
				casterEvent(new NetworkInterfaceTuningOverEvent(NetworkInterface.this,0));
			}else if(status==Tuner.STATUS_UNLOCKED){
				casterEvent(new NetworkInterfaceTuningOverEvent(NetworkInterface.this,1));
			}			
		}		
	};
}

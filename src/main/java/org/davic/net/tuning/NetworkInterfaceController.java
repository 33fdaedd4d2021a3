package org.davic.net.tuning;

import com.galnovan.idtv.si.IdtvDatabase;

import org.davic.mpeg.TransportStream;
import org.davic.mpeg.dvb.DvbTransportStream;
import org.davic.net.Locator;
import org.davic.net.dvb.DvbLocator;
import org.davic.resources.ResourceClient;
import org.davic.resources.ResourceProxy;

/**
 * A GO client proxy is an entity that is granted access (ownership) to a resource (NetworkInterface) and is
 * authorized to use it until being released by the resource owner or until a higher priority resource proxy
 * requests its ownership. Method of reservation and/or release could be for example invoked by a
 * reserve()/release() class methods or other invocation based on resource class context.
 * According to DAVIC specification an NetworkInterfaceController is used in order to reserve and release a given
 * TunerProxy. In order to get access to the NetworkInterface via a TunerProxy, it shall be reserved first.
 * Reservation of a TunerProxy is made using the reserve() method. 
 *  
 * @see org.davic.resources.ResourceProxy
 *
 */
public class NetworkInterfaceController implements ResourceProxy{
	protected ResourceClient client;
	protected NetworkInterface netInterface;
	protected NetworkInterfaceManager manager;
	
	/**
	 * 新构造的Network interface控制器与指定的客户端关联。在此点，无网络界面是与控制器联系的。
	 * @param rc
	 */
	public NetworkInterfaceController(ResourceClient rc){
		client=rc;
		netInterface=null;
		manager=NetworkInterfaceManager.getInstance();
	};

	/**
	 * 将已保留的网络接口调谐到定位器所指的传送流
	 * @param locator
	 * @throws NetworkInterfaceException
	 */
	public synchronized void tune(Locator locator)
	throws NetworkInterfaceException
	{
		// An interface must be reserved before it can be tuned.
		if(netInterface==null)throw new NotOwnerException();
		
		if(locator==null)throw new IncorrectLocatorException("locator can't be null");
		
		try {
			// Only a DvbLocator is accepted. The stream is looked up by onid and tsid in this
			// interface's tuner database.
			tune(netInterface.checkAndGetTS((DvbLocator)locator));
		} catch (StreamNotFoundException e) {
			e.printStackTrace();
			throw new StreamNotFoundException();
		}
		
	};

	/**
	 * Tunes the Network interface to the given transport stream.<br>
	 * <br>
	 * How the tuning is done, depends on the type of the network interface and must be described in the network specific part of the specification (e.g. DVB section).<br>
	 * Description of the transport stream is called tuning parameters and the format of the parameters is specific to each implementation.<br>
	 * <br>
	 * The tuning can also cause other systemspecific resources like a demultiplexer to be indirectly acquired.<br>
	 * @param ts 要调谐的传送流
	 * @throws NetworkInterfaceException 如果未保留网络接口而抛出
	 * @throws StreamNotFoundException 如果 transport stream 为null而抛出
	 */
	public synchronized void tune(TransportStream _ts)
	throws NetworkInterfaceException
	{
		DvbTransportStream ts=(DvbTransportStream)_ts;
		// Casting null succeeds, so a null argument reaches this check.
		if(ts==null)throw new StreamNotFoundException();
		
		if(netInterface==null)throw new NotOwnerException();
		
		// Tuning parameters come from this tuner's database. The tuning event is sent right after
		// the call, before any lock or unlock status arrives.
		netInterface.tuner.tune(IdtvDatabase.get(netInterface.getTunerIndex()).getTransportStreamTuningParameters(ts),0);
		netInterface.casterEvent(new NetworkInterfaceTuningEvent(netInterface));
	};

	public synchronized void reserve(NetworkInterface ni,Object requestData)
	throws NetworkInterfaceException
	{
		if(ni==null)throw new NullPointerException();
		
		// Asking again for the interface already held does nothing.
		if(ni==netInterface)return;
		if(ni.isReserved())throw new NoFreeInterfaceException("NetworkInterface was reserved.");
		
		// Any interface held before is released before the new one is taken.
		if(netInterface!=null){
			try{
				release();
			}catch(NotOwnerException e){};
		}
		netInterface=ni;
		ni.reserve(this);
	};

	public synchronized void reserveFor(Locator locator,Object requestData)
	throws NetworkInterfaceException
	{
		if(locator==null||!(locator instanceof DvbLocator)){
			throw new IncorrectLocatorException("locator can't be null");
		}
		
		TransportStream[] ts;
		try{
			ts=StreamTable.getTransportStreams(locator);
		}catch(Exception e){
			throw new IncorrectLocatorException();
		}
		
		
		// The interface is chosen by the tuner mask of the stream from database 0. If none
		// matches, null reaches reserve and throws NullPointerException.
		this.reserve(manager.getNetworkInterface(ts[0]),requestData);
		
	};
	
	/**
	 * 要释放指定的NetworkInterfaceController
	 * @exception NotOwnerException  如果当前网络接口不属于此NetworkInterfaceController 时出现此异常
	 */
	public synchronized void release()
	throws NetworkInterfaceException
	{
		if(netInterface==null)throw new NotOwnerException();
		netInterface.release(this);
		netInterface=null;
	};

	public NetworkInterface getNetworkInterface(){
		return netInterface;
	}
	
	@Override
	public ResourceClient getClient(){
		return client;
	};
}

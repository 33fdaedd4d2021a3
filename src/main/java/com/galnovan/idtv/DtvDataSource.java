package com.galnovan.idtv;

import com.galnovan.idtv.si.ElementaryStreamImp;
import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.si.ServiceImp;
import com.galnovan.idtv.si.TransportStreamImp;

import org.davic.net.dvb.DvbLocator;
import org.ixnelix.broadcast.dvb.si.SIDatabase;

/**
 * Resolves a locator to a service in an IdtvDatabase. The video and audio stream lists are built
 * on first use.
 */
public class DtvDataSource {

	DvbLocator locator;
	TransportStreamImp tsimp;
	ServiceImp srvimp;
	IdtvDatabase idtv;
	
	VideoStream[] vss;
	AudioStream[] ass;
	
	int vselected = 0;
	int aselected = 0;
	
	/**
	 * by default, create a DtvDataSource from database 0
	 * @param locator
	 * @throws InvalidDataSourceException
	 */
	public DtvDataSource(DvbLocator locator) throws InvalidDataSourceException {	
		// With service id -1 the locator, idtv and srvimp fields stay null. The stream, PID and
		// database getters need a matched service.
		if(locator.getServiceId() == -1){
			// just a stream
			return;
		}
		
		this.locator = locator;
		
		idtv = IdtvDatabase.get(0);
		
		// The transport stream is found by original network id and transport stream id. If it is
		// missing, srvimp stays null and the constructor throws.
		tsimp = idtv.getTransportStream(locator.getOriginalNetworkId(), locator.getTransportStreamId());
		if (tsimp != null) {
			srvimp = idtv.getService(tsimp, locator.getServiceId());
		}
		if (srvimp == null) {
			throw new InvalidDataSourceException("the locator:"+locator+", cannot be matched.");
		}
	}
	
	/**
   	 * @param dataBaseId The id of IdtvDatabase in which the dvb stream should be done.
	 * 
	 * @param locator
	 * @throws InvalidDataSourceException
	 */
	public DtvDataSource(int dataBaseId, DvbLocator locator) throws InvalidDataSourceException {	
	    if (dataBaseId >= IdtvDatabase.getCount() || dataBaseId < 0) {
	        throw new InvalidDataSourceException("invalid database id:" + dataBaseId);
	    }
	    
		if(locator.getServiceId() == -1){
			// just a stream
			return;
		}
		
		this.locator = locator;
		
		idtv = IdtvDatabase.get(dataBaseId);
		
		tsimp = idtv.getTransportStream(locator.getOriginalNetworkId(), locator.getTransportStreamId());
		if (tsimp != null) {
			srvimp = idtv.getService(tsimp, locator.getServiceId());
		}
		if (srvimp == null) {
			throw new InvalidDataSourceException("the locator:"+locator+", cannot be matched.");
		}
	}
	
    /**
     * Gets the DvbLocator structure that specifies this DtvDataSource.
     * @return the DvbLocator that specifies this DtvDataSource
     */
    public DvbLocator getDvbLocator() {
    	return locator;
    }
	
    /**
     * Gets an array of Stream references for available Streams of various types from this DtvDataSource. The following object types are supported:
     *      VideoStream
     *      AudioStream
     * @return an array of Stream for available Streams of various types from this DtvDataSource or null if there are no available Streams
     */
    public Stream[] listAvailableStreams() {
    	checkStream();
    	
    	// Returns null rather than an empty array when no streams exist. Video streams come first,
    	// then audio.
    	int cnt = 0;
    	if(vss != null){
    		cnt += vss.length;
    	}
    	if(ass != null){
    		cnt += ass.length;
    	}
    	if(cnt == 0){
    		return null;
    	}
    	Stream[] streams = new Stream[cnt];
    	cnt = 0;
    	if(vss != null){
	    	for(int i = 0; i < vss.length; i++){
	    		streams[cnt] = vss[i];
	    		cnt++;
	    	}
    	}
    	if(ass != null){
	    	for(int i = 0; i < ass.length; i++){
	    		streams[cnt] = ass[i];
	    		cnt++;
	    	}
    	}
    	return streams;
    }

    /**
     * Gets an array of AudioStream references for available audio Streams from this DtvDataSource.
     * @return an array of AudioStream for available audio Streams from this DtvDataSource or null if there are no available audio Streams
     */
    public AudioStream[] listAvailableAudioStreams(){
    	checkStream();
    	return ass;
    }
    
    /**
     * Gets the current AudioStream of this DtvDataSource
     * @return the current AudioStream of this DtvDataSource.
     */
    public AudioStream getCurrentAudioStream(){
    	checkStream();
    	if(ass == null){
    		return null;
    	}
    	// aselected starts at 0, so the first audio stream is current until selectStream changes
    	// it.
    	return ass[aselected];
    }
    
    /**
     * Gets an array of VideoStream references for available video Streams from this DtvDataSource.
     * @return an array of VideoStream for available video Streams from this DtvDataSource or null if there are no available video Streams
     */
    public VideoStream[] listAvailableVideoStreams(){
    	checkStream();
    	return vss;
    }
    
    /**
     * Gets the current VideoStream of this DtvDataSource
     * @return the current VideoStream of this DtvDataSource.
     */
    public VideoStream getCurrentVideoStream(){
    	checkStream();
    	if(vss == null){
    		return null;
    	}
    	return vss[vselected];
    }
    
    /**
     * selects a Stream ( VideoStream or AudioStream or other Streams obtained with listAvailableStreams()) to be used by this DataSource
     * @param stream the Stream to be set as the default
     * @return if the selection was succeeded. 
     *         If the supplied param stream is not part of the list of supported streams this method will return false.
     */
    public boolean selectStream(Stream stream){
    	
    	// 0x01000000: video stream class, 0x02000000: audio stream class
    	if(stream.getStreamClass() == Stream.STREAM_CLASS_VIDEO && vss != null){
	    	// Matches by reference, so only Stream objects taken from this source can be selected.
	    	for(int i = 0; i < vss.length; i++){
	    		if(stream == vss[i]){
	    			vselected = i;
	    			return true;
	    		}
	    	}
	    	return false;
    	}
    	else if(stream.getStreamClass() == Stream.STREAM_CLASS_AUDIO && ass != null){
	    	for(int i = 0; i < ass.length; i++){
	    		if(stream == ass[i]){
	    			aselected = i;
	    			return true;
	    		}
	    	}
	    	return false;
    	}
    	// A stream of any other class, or of a class with no list, is rejected.
    	return false;
    }
    
    /**
     * @return the db instance
     */
    public SIDatabase getSIDatabase(){
    	// The IdtvDatabase index doubles as the slot in the SIDatabase array.
    	return SIDatabase.getDatabase()[idtv.getIndex()];
    }
    
    public int getPcrPid(){
    	return srvimp.getPcrPID();
    }
    
    public int getPmtPid(){
    	return srvimp.getPmtPID();
    }
    
    public int getServiceId(){
    	return locator.getServiceId();
    }
    
    boolean checked = false;
    
    /**
     * Runs once per instance; checked is set even when no streams were found, so the lists then
     * stay null.
     */
    private synchronized void checkStream(){
    	if(checked){
    		return;
    	}
    	ElementaryStreamImp[] esimps = null;
    	if(vss == null){
    		// The elementary stream list is fetched at most once and shared by the video and audio
    		// passes.
    		esimps = idtv.listElementaryStreams(srvimp);
        	int vcnt = srvimp.getVideoEsCount();
    		if(vcnt > 0){
    			vss = new VideoStream[vcnt];
    	    	int cnt = 0;
    	    	for(int i = 0; i < esimps.length; i++){
    	    		// The high byte of the raw type gives the class, the same codes selectStream
    	    		// checks. For example, 0x01000002 is video.
    	    		if((esimps[i].getStreamRawType() & Stream.STREAM_CLASS_MASK) == Stream.STREAM_CLASS_VIDEO){
    	    			vss[cnt] = new VideoStream(esimps[i], null);
    	    			cnt++;
    	    		}
    	    	}
    		}
    	}
		if(ass == null){
    		if(esimps == null){
    			esimps = idtv.listElementaryStreams(srvimp);
    		}
        	int acnt = srvimp.getAudioEsCount();
        	if(acnt > 0){
    			ass = new AudioStream[acnt];
    	    	int cnt = 0;
    	    	for(int i = 0; i < esimps.length; i++){
    	    		if((esimps[i].getStreamRawType() & Stream.STREAM_CLASS_MASK) == Stream.STREAM_CLASS_AUDIO){
    	    			ass[cnt] = new AudioStream(esimps[i], null);
    	    			cnt++;
    	    		}
    	    	}
        	}
    	}
		checked = true;
    }
}

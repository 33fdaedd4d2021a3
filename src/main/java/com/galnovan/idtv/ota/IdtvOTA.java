/*
 * Watches a digital TV stream for conditional-access EMM sections that carry mails and commands,
 * and turns upgrade mails into OTA events or a download config file. Once startOTA attaches to the
 * player, each player start filters the CAT, picks one CA descriptor's EMM PID by CA system
 * priority, and opens four section filters on it for all-user, region, group and personal
 * addresses; a player stop releases them. EMM sections are decrypted natively, checked against the
 * box number and region code, then split into user-info updates, which can rebuild the region
 * filter, and mail commands. Single-page mails are handled at once, while multi-page mails wait in
 * TempPageBuf until every page has arrived. IDs of handled upgrade mails persist in an XML file so
 * that repeats are ignored.
 */
package com.galnovan.idtv.ota;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.galnovan.idtv.DtvDataSource;
import com.galnovan.idtv.DtvPlayer;
import com.galnovan.idtv.DtvPlayerEvent;
import com.galnovan.idtv.DtvPlayerListener;
import com.galnovan.idtv.IdtvManager;
import com.galnovan.idtv.MWConfig;
import com.galnovan.idtv.dmx.Demux;
import com.galnovan.idtv.dmx.DemuxEvent;
import com.galnovan.idtv.dmx.DemuxFactory;
import com.galnovan.idtv.dmx.DemuxListener;
import com.galnovan.idtv.si.SI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.ixnelix.net.cas.controller.CADriverException;
import org.ixnelix.net.cas.controller.ChipController;
import org.ixnelix.net.cas.module.CASModuleManager;
import org.ixnelix.system.ota.OTAEvent;
import org.ixnelix.system.ota.OTAEventListener;
import org.xmlpull.v1.XmlSerializer;

/**
 * Registers as a listener on both the player and every demux filter it allocates, so one object
 * gets stream start and stop events and all section data.
 */
public class IdtvOTA implements DtvPlayerListener, DemuxListener {
	/**
	 * Message codes for otaHandler: STARTRECVEMM runs reqCatSection and STOPRECVEMM runs
	 * stopOTAResource on the otaThread looper.
	 */
	private final int STARTRECVEMM = 1;
	private final int STOPRECVEMM = 2;
	/**
	 * Capacity of astCAEmmPidInfo; CAT parsing stops recording descriptors once this many distinct
	 * PIDs are stored.
	 */
	private static final int MAX_DCAS_EMM_COUNT = 8;
	/**
	 * Singleton set by getInstance and cleared by release, so the next getInstance builds a fresh
	 * instance, rereads the XML file and starts a new handler thread.
	 */
	static IdtvOTA ota;
	//提供OTA查询、下载的事件通知服务
	private ArrayList<OTAEventListener> listeners = new ArrayList<OTAEventListener>();
	/**
	 * Allocates every CAT and EMM section filter used here.
	 */
	private DemuxFactory factory = null;
	/**
	 * Player whose start and stop events drive filtering; startOTA swaps it, and its data source
	 * chooses the tuner.
	 */
	DtvPlayer player;
	/**
	 * CAT filter; it is nonnull only while a CAT is awaited, because OnEvent releases it after the
	 * first CAT section.
	 */
	private Demux dmxCat = null;
	/**
	 * Number of valid leading entries in astCAEmmPidInfo; it is reset to zero on each CAT parse.
	 */
	private int iCAEmmPidCount = 0;
	private Handler otaHandler;
	/**
	 * Persisted list of handled upgrade mail IDs plus the region code; saveXMLEmail rewrites it
	 * whole.
	 */
	private static final String idtvpath = MWConfig.MW_DATA_DIR + "idtvOTA.xml";
	/**
	 * Destination for the content of priority 5 upgrade mails, written by UpdateDCASConfig.
	 */
	private static final String TXCAS_DCAS_CONFIGFILE = MWConfig.MW_DATA_DIR + "dcasmanager/dlconfig.xml";
	/**
	 * Set to 1 for group-addressed sections and 0 otherwise; parseEmailCmd reads it to choose 29
	 * or 45 bytes of mail data per page.
	 */
	private byte Group_Different = 0; //分组邮件
	private byte LimitKind_Different = 0; //区域邮件还是个人邮件 0-个人1-区域邮件
	private byte OTAEmailTag = 0;  //该邮件需要处理标志该邮件
	private final int EMMDMXNUM = 4; //发送邮件过滤个数
	/**
	 * Slots 0 to 3 hold the all-user, region, group and personal filters in that order;
	 * changRegionCodeFilter replaces only slot 1.
	 */
	private Demux[] dmxEmm = new Demux[EMMDMXNUM]; //发送邮件Demux
	private CasPidInfo[] astCAEmmPidInfo = new CasPidInfo[MAX_DCAS_EMM_COUNT]; //所有发送邮件Pid
	/**
	 * Card number compared with EMM addresses; the constructor builds it from chip ID bytes 4 to
	 * 7, big-endian, so bytes 00 01 23 85 give 0x00012385, and setBoxNo can replace it.
	 */
	private int BoxNO = 0; //机顶盒卡号,需要上层修改
	/**
	 * Static, so all instances share it; the region filter and the region check match against it,
	 * and a type 1 user-info command replaces it.
	 */
	public static int RegionCode = 3;  //区域号码,需要上层修改,缺省为3
	
	/**
	 * Index into astCAEmmPidInfo of the descriptor chosen by the last CAT, or -1 when no
	 * descriptor had a supported CA system ID.
	 */
	private int reqCAIndex = -1; //请求邮件Pid下标
	/**
	 * Rank of the chosen CA system, 0 to 3; a later descriptor replaces the choice only if its
	 * rank is not lower.
	 */
	private byte reqCAType = 0; //0-if no emm, 其余值越大优先级越高
	
	//邮件暂时放置的业务逻辑类
	public static final int MAX_EMAIL_CONTENT = 512;  //邮件内容最大长度
	/**
	 * Title limit; titleChar has one extra byte for a terminating zero, as contentChar does for
	 * the content limit.
	 */
	public static final int MAX_EMAIL_TITLE = 40; //邮件title最大长度
	/**
	 * Capacity of TempPageBuf; once TempPageCount reaches it, new mail pages are dropped.
	 */
	private static final int MAX_TEMP_PAGE = 256;//缓冲区最大容量	
	private static final short MAX_MAIL_COUNT = 51;
	private static final String TAG = "IdtvOTA";
	/**
	 * Kept equal to emailIds.size() by every add and remove here; it drives the 102-entry cap and
	 * the insert loop.
	 */
	private static int emailIdCount = 0; //邮件id个数
	/**
	 * Handled upgrade mail IDs, sorted by ascending message ID, loaded from and saved to the XML
	 * file.
	 */
	public static List<OTAEmailId> emailIds; //OTA邮件id信息
	/**
	 * Pages of partly received multi-page mails; only entries below TempPageCount are live, and
	 * deletPageInfo keeps them packed at the front.
	 */
	private MsgPageInfo[] TempPageBuf = new MsgPageInfo[MAX_TEMP_PAGE]; //缓冲邮件内容
	/**
	 * Count of live pages at the front of TempPageBuf; storing a page raises it and deletPageInfo
	 * lowers it.
	 */
	private int TempPageCount = 0; //缓冲邮件是缓冲区邮件页的个数
	
	/**
	 * One CA descriptor from the CAT; only the CA system ID and PID are filled, and the ID is
	 * stored as a sign-extended short, so readers mask it with 0xffff.
	 */
	class CasPidInfo{
		public int uDataPid; //Pid
        public byte uDataType;
        public int uCASystemId; //CA系统ID
        public byte uWorkable; /**< 0 - False, 1 - True */
        public int uTableId;
	}
	
	/**
	 * Linear search over the valid entries; it returns the slot holding this PID or -1, which lets
	 * CAT parsing skip duplicate PIDs.
	 */
	private int getEmmIndexByPid(int uPid)
    {
            int i = 0;
                    
            for (i = 0; i < iCAEmmPidCount; i++)
            {
                    if(astCAEmmPidInfo[i].uDataPid == uPid)
                            return i;
            }

            return -1;
    }
	
	
	//添加jni函数
	private native int ParseNITLoaderByBuffer(byte[] buffer);
	/**
	 * Native decryption of an EMM section; the EMM parser accepts the section only when this
	 * returns 1, and then reads header fields from the same array.
	 */
	private native int decryptPrivateEMM(byte[] buf);

	static {
		// Loads the native library behind both native methods before any instance exists.
		System.loadLibrary("txporting");
	}
	
	/**
	 * Prepares the files, box number and stored mail IDs, then starts the handler thread; the XML
	 * must be read before emailIdCount is set from the list.
	 */
	private IdtvOTA() {
		Log.d(TAG, "IdtvOTA create");
		factory = new DemuxFactory();
		File file = null;
		file = new File(idtvpath);
		// createNewFile does nothing when the file exists, so stored data survives; it only
		// ensures that later reads and writes find a file.
		try {
			file.createNewFile();
		} catch (IOException e) {
			Log.e(TAG, "createNewFile /data/system/idtvOTA.xml error");
			e.printStackTrace();
		}
		
		File fileConfig = null;
		fileConfig = new File(TXCAS_DCAS_CONFIGFILE);
		try {
			fileConfig.createNewFile();
		} catch (IOException e) {
			Log.e(TAG, "createNewFile /data/dcasmanager/dlconfig.xml error");
			e.printStackTrace();
		}
		
		
		// Only the first chip controller is used; if getPublicId throws, BoxNO stays 0 until
		// setBoxNo is called.
		ChipController[] chipController=CASModuleManager.getInstance().getChipControllers();
		try {
			byte[] chipID=chipController[0].getPublicId();
			BoxNO = ((chipID[4] & 0xff) << 24) + ((chipID[5] & 0xff) << 16) + ((chipID[6] & 0xff) << 8) + (chipID[7] & 0xff);
		} catch (CADriverException e) {
			Log.e(TAG, "getPublicId error");
			e.printStackTrace();
		}
		// If the XML file cannot be opened, emailIds keeps its earlier static value, and a null
		// list is replaced by an empty one below.
		parseXMLEmail();
		if(emailIds==null)
			emailIds = new ArrayList<OTAEmailId>();
		emailIdCount = emailIds.size();
		//初始化缓冲区结构体
		for (int i = 0; i < MAX_TEMP_PAGE; i++) {
			MsgPageInfo m = new MsgPageInfo();
			m.setDefault();
			TempPageBuf[i] = m;
		}
		// Handler messages run on this dedicated thread, not on the caller's.
		HandlerThread otaThread = new HandlerThread("otaThread");
		otaThread.start();
		otaHandler = new Handler(otaThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case STARTRECVEMM:
					reqCatSection();
					break;
					
				case STOPRECVEMM:
					stopOTAResource();
					break;
					
				default:
					break;
				}
			}
		};
	}

	/**
	 * Lazily creates the singleton on the first call and again after release.
	 */
	public static IdtvOTA getInstance() {
		if (ota == null) {
			ota = new IdtvOTA();
		}
		return ota;
	}

	/**
	 * Always returns false; OTA notices reach callers only through listener events.
	 */
	public boolean checkOTA() {
		return false;
	}

	/**
	 * Always returns null.
	 */
	public String getOTAName() {	
		return null;
	}

	/**
	 * Moves the listener registration from any earlier player to the current one from IdtvManager;
	 * it always returns true and starts no filter until the player reports a start.
	 */
	public boolean startOTA() {
		Log.d(TAG, "!!!startOTA!!!!");
		IdtvManager idtv = IdtvManager.getInstance();
		DtvPlayer tmpPlayer = idtv.getDtvPlayer();
		if (player != null) {
			player.removeListener(this);
		}
		player = tmpPlayer;
		player.addListener(this);
		return true;   
	}

	/**
	 * Listeners are notified under the same lock when an upgrade mail yields an event type.
	 */
	public void addOTAEventListener(OTAEventListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeOTAListener(OTAEventListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Detaches from the player, frees all filters, drops all listeners and clears the singleton.
	 */
	public void release() {
		if (player != null)
			player.removeListener(this);
		stopOTAResource();
		synchronized (listeners) {
			listeners.clear();
		}
		ota = null;
	}

	/**
	 * A player start re-reads the CAT for the new stream, which in turn reopens the EMM filters; a
	 * stop frees all filters.
	 */
	@Override
	public void OnDtvPlayerEvent(DtvPlayerEvent playerEvent) {
		int type = playerEvent.getType();
		if (type == DtvPlayerEvent.TYPE_START) {
			reqCatSection();
		} else if (type == DtvPlayerEvent.TYPE_STOP) {
			stopOTAResource();
		}
	}
	///以下函数处理邮件相关功能
	private void stopOTAResource() {
		// Releases the CAT filter and all four EMM filters and nulls their slots, so later calls
		// see them free; the parsed PID table and reqCAIndex stay in place.
		int i = 0;
		if (dmxCat != null) {
			dmxCat.release();
			dmxCat = null;
		}
		for(i = 0; i < EMMDMXNUM; i++)
		{
			if(dmxEmm[i] != null)
			{
				dmxEmm[i].release();
				dmxEmm[i] = null;
			}
		}
	}
	
	/**
	 * The tuner of the player's data source, or of its network interface when it plays an
	 * external source, which sets no data source.
	 */
	private int tunerIndex() {
		DtvDataSource source = player.getDataSource();
		if (source == null)
			return IdtvManager.getInstance().getSystemNIC().getNetworkInterface().getTunerIndex();
		return source.getSIDatabase().getID();
	}

	/**
	 * Replaces any pending CAT filter with one for the CAT PID and table ID on the current tuner;
	 * the result arrives in OnEvent.
	 */
	private void reqCatSection() {
		if (dmxCat != null) {
			dmxCat.release();
			dmxCat = null;
		}
		dmxCat = factory.allocDemux(tunerIndex(), SI.CAT_PID, SI.CAT_TABLE_ID);
		dmxCat.registerListener(null, this);
		dmxCat.control(Demux.ACTION_START);
	}

     /**
      * Closes all EMM filters, then, for the three supported CA system IDs, opens four filters on
      * the chosen PID, each matching five bytes exactly: the table ID and a four-byte address.
      * Other CA systems leave no EMM filter open.
      */
     private void reqEmmSection(byte uPidIndex) {	
             byte[] aucMask = new byte[5];
             byte[] aucMatch = new byte[5];
             boolean bSlotUsed = false;

             for(int i = 0; i < EMMDMXNUM; i++)
             {
                     if(dmxEmm[i] != null)
                     {
                             dmxEmm[i].release();
                             dmxEmm[i] = null;
                     }
             }
             int uPid = astCAEmmPidInfo[uPidIndex].uDataPid;
             switch(astCAEmmPidInfo[uPidIndex].uCASystemId & 0xffff)
             {
                     case 0x4ADB:
                     case 0x4B00:
                     case 0x4C00:
                     	    bSlotUsed = true;	
                     	    Arrays.fill(aucMatch, (byte) 0);
                             Arrays.fill(aucMask, (byte) 0);

                             //全部用户邮件
                             int UserAddress;
                             // 0xffffffff fills every address byte with 0xff, so filter 0 takes
                             // table 0x85 sections with the all-ones address.
                             UserAddress = 0xffffffff;
                             
                             aucMatch[0] = (byte) 0x85;
                             aucMatch[1] = (byte) ((UserAddress >> 24) & 0xff); 
                             aucMatch[2] = (byte) ((UserAddress >> 16) & 0xff);              
             		   aucMatch[3] = (byte) ((UserAddress >> 8) & 0xff);              
                             aucMatch[4] = (byte) ((UserAddress) & 0xff);

                             aucMask[0] = (byte) 0xff; 
                             aucMask[1] = (byte) 0xff; 
                             aucMask[2] = (byte) 0xff;              
                             aucMask[3] = (byte) 0xff;              
                             aucMask[4] = (byte) 0xff;       
                             dmxEmm[0] = factory.allocDemux(tunerIndex(), uPid, false, aucMatch[0], aucMask[0], 
                            		 aucMatch[1], aucMask[1], aucMatch[2], aucMask[2], 
                            		 aucMatch[3], aucMask[3], aucMatch[4], aucMask[4]);
                             dmxEmm[0].registerListener(null, this);
                             dmxEmm[0].control(Demux.ACTION_START);
                             
                             //区域间邮件
                             Arrays.fill(aucMatch, (byte) 0);
                             Arrays.fill(aucMask, (byte) 0);
                             // Upper address bytes are 0xff 0xff and the lower two are the low 16
                             // bits of RegionCode; with RegionCode 3 the match bytes are 85 FF FF
                             // 00 03.
                             UserAddress = 0xffff0000;
                             aucMatch[0] = (byte) 0x85;
                             aucMatch[1] = (byte) ((UserAddress >> 24) & 0xff); 
                             aucMatch[2] = (byte) ((UserAddress >> 16) & 0xff);              
             		   aucMatch[3] = (byte) ((RegionCode >> 8) & 0xff);              
                             aucMatch[4] = (byte) ((RegionCode) & 0xff);

                             aucMask[0] = (byte) 0xff; 
                             aucMask[1] = (byte) 0xff; 
                             aucMask[2] = (byte) 0xff;              
                             aucMask[3] = (byte) 0xff;              
                             aucMask[4] = (byte) 0xff;       
                             dmxEmm[1] = factory.allocDemux(tunerIndex(), uPid, false, aucMatch[0], aucMask[0], 
                            		 aucMatch[1], aucMask[1], aucMatch[2], aucMask[2], 
                            		 aucMatch[3], aucMask[3], aucMatch[4], aucMask[4]);
                             dmxEmm[1].registerListener(null, this);
                             dmxEmm[1].control(Demux.ACTION_START);
                             
                             //组间邮件
                             Arrays.fill(aucMatch, (byte) 0);
                             Arrays.fill(aucMask, (byte) 0);
                             
                             // Group address is the box number with its low byte replaced by 1
                             // when that byte exceeds 127, else by 0; BoxNO 0x00012385 gives
                             // 0x00012301, the same groupNO that isInGroupAddress computes.
                             UserAddress = (BoxNO/256)*256;
                             if ((BoxNO % 256) > 127)
                             {
                            	     UserAddress += (0x00000001);
                             }
                             aucMatch[0] = (byte) 0x86;
                             aucMatch[1] = (byte) ((UserAddress >> 24) & 0xff); 
                             aucMatch[2] = (byte) ((UserAddress >> 16) & 0xff);              
             		   aucMatch[3] = (byte) ((UserAddress >> 8) & 0xff);              
                             aucMatch[4] = (byte) ((UserAddress >> 0) & 0xff);

                             aucMask[0] = (byte) 0xff; 
                             aucMask[1] = (byte) 0xff; 
                             aucMask[2] = (byte) 0xff;              
                             aucMask[3] = (byte) 0xff;              
                             aucMask[4] = (byte) 0xff;
                             dmxEmm[2] = factory.allocDemux(tunerIndex(), uPid, false, aucMatch[0], aucMask[0], 
                            		 aucMatch[1], aucMask[1], aucMatch[2], aucMask[2], 
                            		 aucMatch[3], aucMask[3], aucMatch[4], aucMask[4]);
                             dmxEmm[2].registerListener(null, this);
                             dmxEmm[2].control(Demux.ACTION_START);

                             //个人间邮件更为严格的过滤条件
                             Arrays.fill(aucMatch, (byte) 0);
                             Arrays.fill(aucMask, (byte) 0);
                             // The personal filter matches table 0x8C with the full box number.
                             aucMatch[0] = (byte) 0x8c;
                             aucMatch[1] = (byte) ((BoxNO >> 24) & 0xff); 
                             aucMatch[2] = (byte) ((BoxNO >> 16) & 0xff);              
             		    aucMatch[3] = (byte) ((BoxNO >> 8) & 0xff);              
                             aucMatch[4] = (byte) ((BoxNO >> 0) & 0xff);

                             aucMask[0] = (byte) 0xff; 
                             aucMask[1] = (byte) 0xff; 
                             aucMask[2] = (byte) 0xff;              
                             aucMask[3] = (byte) 0xff;              
                             aucMask[4] = (byte) 0xff;             
                             dmxEmm[3] = factory.allocDemux(tunerIndex(), uPid, false, aucMatch[0], aucMask[0], 
                            		 aucMatch[1], aucMask[1], aucMatch[2], aucMask[2], 
                            		 aucMatch[3], aucMask[3], aucMatch[4], aucMask[4]);
                             dmxEmm[3].registerListener(null, this);
                             dmxEmm[3].control(Demux.ACTION_START);

                             break;

                     default:
                             break;
             }
     }
     
 	/**
 	 * Dispatches each ready section by table ID: a CAT closes the CAT filter and opens the EMM
 	 * filters, and the three EMM tables go to parseEMMSection with the chosen descriptor.
 	 */
 	@Override
	public void OnEvent(Object appData, DemuxEvent event) {
		int uLength = 0;
		int i = 0;
		if (event.getType() != Demux.EVENT_DATA_READY) {
			return;
		}
		byte[] data = event.getData();
		if (data == null || data.length < 3) {
			return;
		}
		// Section length comes from the low 12 bits of bytes 1 and 2; bytes 0xB0 0x1D give 29, so
		// 32 bytes including the header are kept and any trailing bytes are cut off.
		uLength = ((data[1] & 0x0f) << 8) + (data[2] & 0xff);
		if (uLength + 3 > data.length) {
			return;
		}
		byte[] auSectionBuffer = new byte[uLength + 3];
		System.arraycopy(data, 0, auSectionBuffer, 0, uLength + 3);
		if (auSectionBuffer[0] == SI.CAT_TABLE_ID) {  //CAT
			parseCATSection(auSectionBuffer);
			// The CAT is read once per start; releasing the filter here stops repeated CAT
			// sections from rebuilding the EMM filters.
			if (dmxCat != null) {
				dmxCat.release();
				dmxCat = null;
			}

			// No supported CA descriptor means no EMM filters.
			if (reqCAIndex >= 0)
			{
				reqEmmSection((byte) reqCAIndex);
			}
			
		}else if((auSectionBuffer[0] & 0xff) == 0x85 ||
			(auSectionBuffer[0] & 0xff) == 0x86||
			(auSectionBuffer[0] & 0xff) == 0x8C){//EMM
			//处理EMM邮件
			if(reqCAIndex < 0 ||reqCAIndex >= MAX_DCAS_EMM_COUNT)
			{
				// Without a valid chosen descriptor there is no CA system to check, so the section
				// is dropped.
				return;
			}
			parseEMMSection(auSectionBuffer, (byte) reqCAIndex);
		}
	}
    /**
     * Decrypts one EMM section and routes it by table ID and address; it returns false on a short
     * buffer, a failed decrypt or a short group section, and true otherwise, even when the address
     * did not match.
     */
    public boolean parseGalnovanEMM(byte[] buf)
    {
    	int ret;
    	int length=0;
    	byte tableID;
    	int UserAddress=0;
    	int providerId=0;
    	byte CommandLength;
    	byte[] reference=new byte[16];
    	
    	if (buf == null || buf.length < 12)
    	{
    		return false;
    	}
    	
    	// Decryption runs before any header field is read, so all offsets below refer to the array
    	// after the native call.
    	ret = decryptPrivateEMM(buf); 
    	if (ret != 1)
    	{
    		Log.e(TAG, "decryptPrivateEMM error");
        	return false;
    	}
    	
    	// The address is bytes 3 to 6, big-endian, and the provider ID is bytes 8 and 9; from byte
    	// 10 on comes the command, whose type and length bytes parseCommand reads.
    	length=((buf[1] & 0xf) << 8) + (buf[2] & 0xff);
        tableID = buf[0]; 
        UserAddress = ((buf[3] & 0xff) << 24) | ((buf[4] & 0xff) << 16) |((buf[5] & 0xff) << 8) | (buf[6] & 0xff);               
        providerId=((buf[8] & 0xff) << 8) + (buf[9] & 0xff);
        
        if((tableID & 0xff) == 0x85)  //全部、区域或个人邮件
        {
        	CommandLength = buf[11];
            Group_Different = 0;
        	// A 0x85 section whose top address half is 0xffff is a broadcast: a low half of 0xffff
        	// means all users, and any other low half is a region address.
        	if ((UserAddress >> 16 & 0xffff) == 0xffff)
        	{
        		if((UserAddress & 0xffff) == 0xffff)
        		{
        			LimitKind_Different = 1;
                	OTAEmailTag = 1;
                	
                	byte[] tmpbuf = new byte[buf.length - 10];
                    System.arraycopy(buf, 10, tmpbuf, 0, buf.length - 10);
        			parseCommand(providerId, tmpbuf, CommandLength);
                    LimitKind_Different = 0;
                	OTAEmailTag = 0;
        		}
        		// A region matches exactly, or as a whole block when the high byte equals that of
        		// RegionCode and the low byte is 0; RegionCode 0x0305 accepts low halves 0x0305
        		// and 0x0300.
        		if ((UserAddress & 0xffff) == RegionCode || ((UserAddress & 0xff00) == (RegionCode & 0xff00) && (UserAddress & 0xff) == 0))
        		{
                	LimitKind_Different = 1;
                	OTAEmailTag = 1;
                	
                	byte[] tmpbuf = new byte[buf.length - 10];
                    System.arraycopy(buf, 10, tmpbuf, 0, buf.length - 10);
        			parseCommand(providerId, tmpbuf, CommandLength);
                    LimitKind_Different = 0;
                	OTAEmailTag = 0;
        		}
        	}
    		else if (UserAddress == (BoxNO)) //个人邮件
    		{
            	// Any other 0x85 address must equal the box number.
            	LimitKind_Different = 0;
            	
            	byte[] tmpbuf = new byte[buf.length - 10];
                System.arraycopy(buf, 10, tmpbuf, 0, buf.length - 10);
                parseCommand(providerId, tmpbuf, CommandLength);
    		}
        }else if((tableID & 0xff) == 0x86) //Group Number Email
        {
        	// Group sections need 10 header bytes, a 16-byte member bitmap and the two command
        	// header bytes, 28 bytes in all.
        	if (buf.length < 28)
        	{
        		return false;
        	}
        	Group_Different = 1;
        	// Bytes 10 to 25 form the bitmap, one bit per user number 0 to 127; the command starts
        	// at byte 26.
        	System.arraycopy(buf, 10, reference, 0, 16);
        	if(isInGroupAddress(UserAddress,reference))
        	{
        		
            	CommandLength = buf[27];
            	
            	// Only buf.length - 26 bytes are copied, so the rest of this buffer stays zero.
            	byte[] tmpbuf = new byte[buf.length - 10];
                System.arraycopy(buf, 26, tmpbuf, 0, buf.length - 26);
                parseCommand(providerId, tmpbuf, CommandLength);
        	}
        }
        else if((tableID & 0xff) == 0x8c)
        {
        	CommandLength = buf[11];
            Group_Different = 0;
            
        	// Personal sections are accepted only for this box's exact number.
        	if (UserAddress == BoxNO)
        	{
        		byte[] tmpbuf = new byte[buf.length - 10];
                System.arraycopy(buf, 10, tmpbuf, 0, buf.length - 10);
            	parseCommand(providerId, tmpbuf, CommandLength);  //个人间邮件
        	}
        }

        return true;
    }
    
    /**
     * Routes a command by its first byte, 3 to the user-info update and 6 to mail handling; other
     * types are ignored.
     */
    private void parseCommand(int providerId, byte[] pbuf, int len){
	    //email = 6,updateuserinfo = 3
	    switch(pbuf[0])
	    {
	    case 3:
    		parseUpdateUserInfoCmd(providerId, pbuf);
    		break;
    	case 6:
    		parseEmailCmd(providerId, pbuf);
    		break;
    	default:
    		break;
	    }
    }

	/**
	 * Checks that the address is this box's group and that this box's bit is set in the bitmap.
	 * For BoxNO 0x00012385 the low byte 133 exceeds 127, so groupNO is 0x00012301; userNo is 133 %
	 * 128 = 5, giving byteNo 0 and bitNo 2, so bit 2 of byte 0 decides.
	 */
	private boolean isInGroupAddress(int  address,byte[] usereference)
    {
		int boxNo=0,frontBack=0, groupNO=0, userNo=0, byteNo=0, bitNo=0;
		
        boxNo = this.BoxNO;
        frontBack = (boxNo % 256)>127?1:0;        
        groupNO = ((boxNo / 256) << 8) + frontBack;
        userNo = boxNo % 128;
        byteNo = userNo / 8;
        // Bits count from the most significant one, so user 0 is bit 7 of byte 0.
        bitNo = 7 - userNo % 8;
        
        if(address == groupNO)
        {
        	if (((usereference[byteNo] >> bitNo) & 0x01) != 0)
       			return true;
        	else
        		return false;
        }
        else
        {
        	return false;
        }
    }

	//解析CAT
	private void parseCATSection(byte[] pucSection) {
		// headerLength 8 skips the three-byte section header and the five fixed bytes that
		// section_length also counts; those five and the four CRC bytes are why 9 is subtracted. A
		// length of 29 leaves 20 descriptor bytes, copied from offset 8.
		int i = 0, length = 0, descLength = 0, parsedLength = 0, headerLength = 8;
		int pid = 0;
		descLength = 0;

		length = ((pucSection[1] & 0xf) << 8) + (pucSection[2] & 0xff); // section
																// lenth
		// drop header and CRC_32
		if (length < 4 + 5 || headerLength + length - 4 - 5 > pucSection.length) {
			return;
		}
		byte[] pbuf = new byte[length - 4 - 5];
		System.arraycopy(pucSection, headerLength, pbuf, 0, length - 4 - 5);
		length = length - 4 - 5; // get descriptor length

		parsedLength = 0;
		// Each CAT rebuilds the PID table and the choice from scratch.
		iCAEmmPidCount = 0;
		
		reqCAIndex = -1;
		reqCAType = 0;
		
		while (parsedLength < length) {
			byte[] tmp = pbuf;
			// After the first pass, pbuf is rebuilt without the previous descriptor's tag, length
			// and body, so the current descriptor always starts at index 0.
			if (parsedLength > 0) {
				pbuf = new byte[pbuf.length - descLength - 2]; 
				for (i = 0; i < pbuf.length; i++) {
					pbuf[i] = tmp[i + descLength + 2];
				}
			}
			if (pbuf.length < 2) {
				break;
			}
			descLength = pbuf[1] & 0xff;
			// A descriptor running past the data ends parsing with what has been gathered so far.
			if (descLength + 2 > pbuf.length) {
				break;
			}

			// CA descriptors need four body bytes: the CA system ID and a 13-bit PID taken from
			// bytes 4 and 5.
			if (pbuf[0] == SI.CA_DESC && descLength >= 4) {
				if (iCAEmmPidCount >= MAX_DCAS_EMM_COUNT) {
					break;
				}
				
				pid = ((pbuf[4] & 0x1f) << 8) + (pbuf[5] & 0xff);
				// A PID already stored is skipped and takes no slot.
				if ((getEmmIndexByPid(pid) == -1)) {
					//only use pid information
					astCAEmmPidInfo[iCAEmmPidCount] = new CasPidInfo();
					astCAEmmPidInfo[iCAEmmPidCount].uCASystemId = (short) (((pbuf[2] & 0xff) << 8) + (pbuf[3] & 0xff));
					astCAEmmPidInfo[iCAEmmPidCount].uDataPid = (short) (((pbuf[4] & 0x1f) << 8) + (pbuf[5] & 0xff));
					//优先级: 0x4ADB > 0x4C00 > 0x4B00
					switch (astCAEmmPidInfo[iCAEmmPidCount].uCASystemId
							& 0xffff) {
					// 0x4ADB always takes the choice, 0x4C00 takes it unless 0x4ADB holds it, and
					// 0x4B00 only when nothing higher does. Equal ranks let the later descriptor
					// win, so 0x4B00 in slot 0, 0x4C00 in slot 1 and 0x4B00 in slot 2 leave
					// reqCAIndex at 1.
					case 0x4ADB:
						reqCAType = 3;
						reqCAIndex = iCAEmmPidCount;
						break;
					case 0x4B00:
						if (reqCAType > 1) {
							break;
						}
						reqCAType = 1;
						reqCAIndex = iCAEmmPidCount;
						break;
					case 0x4C00:
						if (reqCAType > 2) {
							break;
						}
						reqCAType = 2;
						reqCAIndex = iCAEmmPidCount;
						break;
					default:
						break;
					}
					
					iCAEmmPidCount++;

				}
			}
			// Advances past the tag, length and body; descLength also sizes the trimming at the
			// top of the loop.
			parsedLength += (descLength + 2);
		}
		
		Log.d(TAG, "reqCAType: " + reqCAType + "reqCAIndex: " + reqCAIndex);
		return;
	}

	/**
	 * True when the last CAT stored no CA PID.
	 */
	private boolean isEmmStrEmpty() {
		if (iCAEmmPidCount == 0) {
			return true;
		}

		return false;
	}
	
	/**
	 * Passes the section to the EMM parser only when the chosen descriptor has one of the three
	 * supported CA system IDs.
	 */
	private void parseEMMSection(byte[] pucSection, byte uPidIndex) {
		if(pucSection == null)
		{
			return;
		}
		if(isEmmStrEmpty())
		{
			return;
		}
	
		switch (astCAEmmPidInfo[uPidIndex].uCASystemId & 0xffff) {
		case 0x4ADB:
		case 0x4B00:
		case 0x4C00:
			parseGalnovanEMM(pucSection);
			break;
		default:
			break;
		}
	}
	/**
	 * Changes the box number used by later address checks; filters already open keep the old value
	 * until reqEmmSection runs again.
	 */
	public void setBoxNo(int lBoxNo)
    {
            BoxNO = lBoxNo;

    }
	/**
	 * Sets the shared region code for later checks; neither the open region filter nor the XML
	 * file is updated here.
	 */
	public void setRegionCode(int lRegionCode)
    {
		RegionCode = lRegionCode;
    }
	/**
	 * Walks type-length-value entries from offset 2 until the length in byte 1 is used up or an
	 * entry would overrun the buffer. Values of 2 or 4 bytes are read big-endian, and type 1 sets
	 * a new region code.
	 */
	private void parseUpdateUserInfoCmd(int providerId, byte[] buf)
	{
	    int commandlength=0,iparsedlength=0,data_type=0,data_length=0,data_bytes=0,pbuf=0;
	    iparsedlength=0;
	    data_type=0;
	    data_length=0;
	    data_bytes=0;	
	    pbuf=2;	
	    commandlength=buf[1];
	    while(iparsedlength<commandlength)
	    {
	        if(pbuf+2>buf.length)
	        {
	            break;
	        }
	        data_type=buf[pbuf+0];
	        data_length=buf[pbuf+1]&0xff;
	        if(pbuf+2+data_length>buf.length)
	        {
	            break;
	        }
	    	
	        if(data_length==4)
	        {
	            data_bytes=((buf[pbuf+2]&0xff)<<24)+((buf[pbuf+3]&0xff)<<16)+((buf[pbuf+4]&0xff)<<8)+((buf[pbuf+5])&0xff);
	        }
	        if(data_length==2)
	        {
	            data_bytes=((buf[pbuf+2]&0xff)<<8)+(buf[pbuf+3]&0xff);
	        }
	    	
	        // A changed region code is saved first, then the region filter is rebuilt so that it
	        // matches the new value; an equal value changes nothing.
	        if(data_type==0x1)//写入区域码
	        {
	            if( RegionCode == data_bytes)
	            	Log.d(TAG,"已经修改过区域码!!!---GalnovanCASInfo.userInfo.uRegionCode=0"+RegionCode);
	            else
	            {
	            	Log.d(TAG, "修改区域号码=====>");
					RegionCode = data_bytes;
					saveXMLEmail();
	            	changRegionCodeFilter();
	            }
	        }
	    	
	        iparsedlength+=data_length+2;
	        pbuf+=data_length+2;

	    }


	}
	
/*******************************************************************************临时EMM过滤器函数组***************************************************************************/	
	private void changRegionCodeFilter()
	{
		// Rebuilds only filter slot 1 with the current RegionCode, using the same five match bytes
		// as reqEmmSection; the other three filters keep running.
		byte[] aucMask = new byte[5];
	    byte[] aucMatch = new byte[5];
	    boolean bSlotUsed = false;
	    int uPid;

	    // Needs a descriptor chosen by a CAT; without one it returns before touching the existing
	    // filter.
	    if(0 > reqCAIndex || MAX_DCAS_EMM_COUNT <= reqCAIndex)
	    {
	        Log.e(TAG, "in changRegionCodeFilter reqCAIndex: " + reqCAIndex);
	        return;
	    }
		
	    if(dmxEmm[1] != null)
	    {
	        dmxEmm[1].release();
	        dmxEmm[1] = null;
	    }
		
	    uPid = astCAEmmPidInfo[reqCAIndex].uDataPid;
	    switch(astCAEmmPidInfo[reqCAIndex].uCASystemId & 0xffff)
	    {
	        case 0x4ADB:
	        case 0x4B00:
	        case 0x4C00:
	            //处理邮件
	            Arrays.fill(aucMatch, (byte) 0);
	            Arrays.fill(aucMask, (byte) 0);
	            
	            //区域间
	    		int UserAddress;
	    		UserAddress = 0xffff0000;
	            aucMatch[0] = (byte) 0x85;
	            aucMatch[1] = (byte) ((UserAddress >> 24) & 0xff); 
	            aucMatch[2] = (byte) ((UserAddress >> 16) & 0xff);              
	    	    aucMatch[3] = (byte) ((RegionCode >> 8) & 0xff);              
	            aucMatch[4] = (byte) ((RegionCode) & 0xff);          
	            aucMask[0] = (byte) 0xff; 
	            aucMask[1] = (byte) 0xff; 
	            aucMask[2] = (byte) 0xff;              
	            aucMask[3] = (byte) 0xff;              
	            aucMask[4] = (byte) 0xff;  
	            dmxEmm[1] = factory.allocDemux(tunerIndex(), uPid, false, aucMatch[0], aucMask[0], 
	            		aucMatch[1], aucMask[1], aucMatch[2], aucMask[2], 
	            		aucMatch[3], aucMask[3], aucMatch[4], aucMask[4]);
	            dmxEmm[1].registerListener(null, this);

	            dmxEmm[1].control(Demux.ACTION_START);
	            
	            break;

	        default:
	            break;
	    }	
	}
	
	/**
	 * Handles one mail command laid out as type, length, message ID (2 bytes), time (2), priority,
	 * page count, page number, then mail data that starts with a title length. Only mails whose
	 * title starts with ../../ are acted on, and a mail whose provider and message ID are already
	 * stored is skipped.
	 */
	private void parseEmailCmd(int providerId, byte[] buf)
	{ 
		byte[] pbuf = buf;  
	 	// Holds the joined pages; pageCount times the per-page size must fit its 1024 bytes.
	 	byte[] TempEmail = new byte[1024];//存储邮件完整内容
	 	int msgid = 0;
	 	int time = 0;
	 	byte priority = 0;
	 	byte pageCount = 0;
	 	byte pageNO = 0;
	 	int pageIndex = -1;
	 	int i = 0;
	 	byte[] titleChar = new byte[41];
	 	byte[] contentChar = new byte[513];
	 	byte[] tmpPageData = new byte[128];
	    String OTAtitle = "升级信息";
	    String OTAcontent = "尊敬的用户,\n    您已收到升级信息,请及时更新您的软件版本,以进一步方便您的使用和收看!";
	    	    
	    if(pbuf.length < 10)
	    {
	    	return;
	    }
	    msgid = ((pbuf[2]&0xff) << 8) + (pbuf[3] & 0xff);
	    time = ((pbuf[4]&0xff) << 8) + (pbuf[5] & 0xff);
	    priority = pbuf[6];
	    pageCount = pbuf[7];
	    pageNO = pbuf[8];
	    
	    if(!isEmailIdExist(providerId,msgid))  //邮件不存在
	    {
	    	Log.d(TAG, "[info-700]邮件不存在provid =  msgid = !!!!" + providerId + msgid);
	        // A single-page mail has pageCount 1 and pageNO 0, and its title and content sit
	        // directly in this section.
	        if(pageCount == pageNO + 1 && pageCount == 1) //邮件不分帧只有一页
	        {
	        	Log.d(TAG, "只有一页!!!");
	            
	        	int titleLength = pbuf[9] & 0xff;
	        	// The title must be at most 40 bytes and the content length byte at index 10 +
	        	// titleLength must exist; a content length of at most 255 always fits contentChar.
	        	if(titleLength > MAX_EMAIL_TITLE || 11 + titleLength > pbuf.length)
	        	{
	        		return;
	        	}
	            int contentLength = pbuf[10 + titleLength] & 0xff;
	            if(11 + titleLength + contentLength > pbuf.length)
	            {
	            	return;
	            }
	            
	            // At 102 stored IDs, the five lowest message IDs are dropped and the file is
	            // rewritten before the new ID is added.
	            if(emailIdCount >= 102) //保存的邮件数达到上限
	            {
	                for(i = 0;i < 5;i++) //删除前5封邮件
	                {
	                	emailIds.remove(0);
	                	emailIdCount--;
	                }
	                saveXMLEmail();
	            }
	            System.arraycopy(pbuf, 10, titleChar, 0, titleLength);
	            titleChar[titleLength] = 0;
	            
	            System.arraycopy(pbuf, 11 + titleLength, contentChar, 0, contentLength);
	            contentChar[contentLength] = 0;
	            OTAEmailId id = new OTAEmailId();
	            id.setuProvID(providerId);
	            id.setuMsgID(msgid);
	            
	            // arrayCompare returns 0 only when all six bytes match, so only titles starting
	            // with ../../ count; the ID is stored before processing, so a failed or unneeded
	            // upgrade is not processed again.
	            if (arrayCompare(titleChar, 0, "../../".getBytes(), 0, 6) == 0)  //升级邮件
	            {
	                insertPointIntoEmailIdListLink(id);
	                // Priority 5 writes the content as the download config file; any other
	                // priority goes to the native NIT loader parser.
	                if (priority != 5) //分级升级
	                {
	                	Log.d(TAG, "处理升级邮件");	
	                	int type = 0;
	                	// Native result 2 gives event type 1 and result 3 gives 0; -1 and 6 send
	                	// no event, and any other result keeps type 0.
	                	int ret = ParseNITLoaderByBuffer(contentChar);
	                	switch(ret)
	                	{
	                	case -1:
	                		Log.e(TAG, "升级邮件解析失败");
	                		type = -1;
	                		break;
	                	case 2:
	                		type = 1; //次级升级
	                		break;
	                	case 3:
	                		type = 0; //分级升级
	                		break;
	                	case 6:
	                		Log.e(TAG, "软件版本相同，不需要升级");
	                		//只处理升级，其它的消息不予处理
	                		type = -1;
	                		break;
	                	default:
	                		break;
	                	}
	                	if(type == -1)
	                	{
	                		Log.e(TAG, "不需要升级");
	                		return;
	                	}
	                	
	                	// Each listener gets its own OTAEvent with the same type.
	                	synchronized (listeners) {
		                	for(int k = 0;k < listeners.size(); k++) //提供OTA查询事件通知
		            		{
		            			OTAEvent event=new OTAEvent(this,type);
		            			listeners.get(k).processEvent(event);  
		            		}
	                	}
	                }
	                else  //系统更新
	                {
	                	Log.d(TAG, "处理下载信息");
						UpdateDCASConfig(contentChar, contentLength);
	                }
	            }
	            
	        }
	        
	        // Multi-page mails buffer each page, keyed by provider, message and page number, until
	        // all pageCount pages are held.
	        if (pageCount > 1) //多页
	        {
	        	// Group pages carry 29 mail bytes and other pages 45, so TempEmail fits at most 22
	        	// pages of 45 bytes or 35 pages of 29 bytes.
	        	int pageDataSize = (Group_Different == 1) ? 29 : 45;
	        	if(pageNO < 0 || pageNO >= pageCount || pageCount * pageDataSize > TempEmail.length)
	        	{
	        		return;
	        	}
	        	// A repeated page is not stored again, but it still triggers the completeness
	        	// check below.
	        	if(getEmailPageIndex(providerId,msgid,pageNO) < 0)
	            {
	                if(TempPageCount == MAX_TEMP_PAGE)
	                {
	                	Log.d(TAG, "缓冲区满了！！！");
	                    return;
	                }
	                // The stored page data is everything from offset 9 except the last four bytes,
	                // and it must fit the 128-byte page buffer.
	                int pageDataLength = pbuf.length - 9 - 4;
	                if(pageDataLength < 0 || pageDataLength > tmpPageData.length)
	                {
	                	return;
	                }
	                Log.d(TAG, "存储页面!TempPageCount: " + TempPageCount);
	                TempPageBuf[TempPageCount].setMsgType(1);
	                TempPageBuf[TempPageCount].setuProvID(providerId);
	                TempPageBuf[TempPageCount].setuMsgID(msgid);
	                TempPageBuf[TempPageCount].setPageNo(pageNO);
	                TempPageBuf[TempPageCount].setPageCount(pageCount);
	                
	                if(Group_Different == 0) //非分组邮件
	                {
	                	Log.d(TAG, "email page data length 1 " + (pbuf.length - 9 - 4));
	                	System.arraycopy(pbuf, 9, tmpPageData, 0, pbuf.length - 9 - 4);
	                	TempPageBuf[TempPageCount].setContent(tmpPageData, pbuf.length - 9 - 4);
	                }
	                
	                if(Group_Different == 1) //分组邮件
	                {
	                	Log.d(TAG, "email page data length 2 " + (pbuf.length - 9 - 4));
	                	System.arraycopy(pbuf, 9, tmpPageData, 0, pbuf.length - 9 - 4);
	                	TempPageBuf[TempPageCount].setContent(tmpPageData, pbuf.length - 9 - 4);
	                }
	                
	                TempPageCount++;
	            }
	        	
	        	// The mail is complete when the buffer holds as many of its pages as pageCount.
	        	if(isEmailPageFull(providerId,msgid,pageCount)) //页面已全
	        	{
	        		Log.d(TAG, "页面已全!!!!pageCount:" + pageCount);
	                if(emailIdCount >= 102) //保存的邮件数达到上限
	                {
	                    for(i = 0;i < 5;i++) //删除前5封邮件
	                    {
	                    	emailIds.remove(0);
	                    	emailIdCount--;
	                    }
	                    saveXMLEmail();
	                }
	                
	                byte[] mainbuf = TempEmail;
	                int mainbufIndex = 0;
	                // Copies pages 0 to pageCount - 1 in order, taking a fixed 29 or 45 bytes from
	                // each, and removes each page once copied; looking the index up afresh on each
	                // pass keeps it correct after deletPageInfo shifts the buffer.
	                for(i = 0;i < pageCount;i++) //step 1
	                {
	                	pageIndex = getEmailPageIndex(providerId, msgid, i);
	                	System.out.println("email index="+pageIndex);
	                	if(pageIndex < 0)
	                	{
	                		return;
	                	}
	                	if(Group_Different == 0)
	                	{
	                		Log.d(TAG, " 邮件合并!!");
	                		TempPageBuf[pageIndex].getPageData(tmpPageData);
	                		System.arraycopy(tmpPageData, 0, mainbuf, mainbufIndex,45);
	                		mainbufIndex += 45;
	                	}
	                	if(Group_Different == 1)
	                	{
	                		try{
		                		TempPageBuf[pageIndex].getPageData(tmpPageData);
	                		}catch(ArrayIndexOutOfBoundsException ex){
	                			System.out.println("&&&&&&&&,index="+pageIndex);
	                		}
	                		System.arraycopy(tmpPageData, 0, mainbuf, mainbufIndex, 29);
	                		mainbufIndex += 29;
	                		
	                	}
	        			deletPageInfo(pageIndex);
	                	
	                }
	        
	                mainbuf = TempEmail;
	                // The joined data starts with the title length and title, then one content
	                // length byte, then the content.
	                int titleLength = mainbuf[0] & 0xff;
	                int contentLength = mainbuf[1 + titleLength] & 0xff;
	                
	        		// One length byte holds only 0 to 255, so for six or more 45-byte pages, or
	        		// nine or more 29-byte pages, a small value is treated as wrapped and 256 is
	        		// added: a byte of 20 with six pages becomes 276.
	        		if((Group_Different == 0) && (pageCount >= 6) && (contentLength < 225))
	        		{
	        			contentLength += 256;
	        		}
	        		if((Group_Different == 1) && (pageCount >= 9) && (contentLength < 232))
	        		{
	        			contentLength += 256;
	        		}
	        		// These limits keep the copies within titleChar and contentChar.
	        		if(titleLength > MAX_EMAIL_TITLE || contentLength > MAX_EMAIL_CONTENT)
	        		{
	        			return;
	        		}
	        		System.arraycopy(mainbuf, 1, titleChar, 0, titleLength);
	                titleChar[titleLength] = 0;
	                
	                System.arraycopy(mainbuf, 2 + titleLength, contentChar, 0, contentLength);
	                contentChar[contentLength] = 0;
	                
	                OTAEmailId id = new OTAEmailId();
	                id.setuProvID(providerId);
	                id.setuMsgID(msgid);
	                
	                // The same upgrade handling as in the single-page case, with the two priority
	                // branches in reverse order.
	                if (arrayCompare(titleChar, 0, "../../".getBytes(), 0, 6) == 0)  //升级邮件
	                {
	                    insertPointIntoEmailIdListLink(id);
	                    if (priority == 5) //系统更新
	                    {
	                    	Log.d(TAG, "处理下载信息");
							UpdateDCASConfig(contentChar, contentLength);
	                    }
	                    else  //分级升级
	                    {
	                    	Log.d(TAG, "处理升级邮件");	
	                    	int type = 0;
	                    	int ret = ParseNITLoaderByBuffer(contentChar);
	                    	switch(ret)
	                    	{
	                    	case -1:
	                    		Log.e(TAG, "升级邮件解析失败");
	                    		type = -1;
	                    		break;
	                    	case 2:
	                    		type = 1; //次级升级
	                    		break;
	                    	case 3:
	                    		type = 0; //分级升级
	                    		break;
	                    	case 6:
	                    		Log.e(TAG, "软件版本相同，不需要升级");
	                    		//只处理升级，其它的消息不予处理
	                    		type = -1;
	                    		break;
	                    	default:
	                    		break;
	                    	}
		                	if(type == -1)
		                	{
		                		Log.e(TAG, "不需要升级");
		                		return;
		                	}
	                    	
	                    	synchronized (listeners) {
		                    	for(int k = 0;k < listeners.size(); k++) //提供OTA查询事件通知
		                		{
		                			OTAEvent event=new OTAEvent(this,type);
		                			listeners.get(k).processEvent(event);  
		                		}
	                    	}
	                    	return;
	                    }
	                }
	        	}
	        	else  //页面不足
	        	{
	                Log.d(TAG, "当前页号:页面总数::" + pageNO + pageCount);
	                Log.d(TAG, "页面不全!!!!");
	        	}
	        }
	    }
	    else  //邮件已经存在
	    {
	    	Log.d(TAG, "msgid: " + msgid + "priority: " + priority);
	        Log.d(TAG, " MSG_ID此邮件已经存在!!!");
	    }
	
	    return;        	
	}
	

	/************************************************************************************
	 * 池数据比较
	 ************************************************************************************/
	 public int arrayCompare(byte[] src, int srcPos, byte[] dest, int destPos,int len)
	 {
		 // Returns 0 when len bytes match, otherwise the 1-based position of the first mismatch,
		 // and -1 if either array is null; callers must make sure both ranges exist.
		 if(src == null || dest == null)
			 return -1;
		 for(int i = 0; i < len; i ++ )
		 {
			 if(src[srcPos + i] != dest[destPos + i])
				 return i+1;
		 }
		 
		 return 0;
	 }
		 
	/************************************************************************************
	 * 按消息ID顺序插入邮件id
	 ************************************************************************************/
	 private void insertPointIntoEmailIdListLink(OTAEmailId uemailId)
	 {
		 // Inserts before the first entry with a larger message ID, so equal IDs go after existing
		 // ones and the list stays ascending; it appends when no entry is larger, then raises the
		 // count and saves.
		 int count = 0;
		 int i = 0;
		 count = emailIdCount;
		 for(i = 0; i <count; i++)
		 {
			 if(uemailId.getuMsgID() < (emailIds.get(i)).getuMsgID())
			 {
				 emailIds.add(i,uemailId);
				break;
			 }
		 }
		 
		 if(i >= count)
		 {
			 emailIds.add(uemailId);
		 }
		 emailIdCount++;
		 saveXMLEmail(); //add email point to file
	 }
	/************************************************************************************
	 * 判断邮件id是否已经存储
	 ************************************************************************************/
	 private boolean isEmailIdExist(int providerId,int messageid) 
	 {
		 // An ID is the pair of provider and message ID, so the same message ID from another
		 // provider counts as new.
		 for (OTAEmailId uOTAEmailId : emailIds) {
			if(uOTAEmailId.getuProvID() == providerId && uOTAEmailId.getuMsgID() == messageid)
			{
				return true;
			}
		 }
		 return false;
	 }
	/************************************************************************************
	 * 查找缓冲页面索引
	 ************************************************************************************/
	private int getEmailPageIndex(int providerId, int msgId, int pageNo)
	{
		// Returns the buffer slot holding this page of this mail, or -1.
		int i = 0;       
		for(i = 0; i < TempPageCount; i++)
		{
			if((TempPageBuf[i].getuProvID() == providerId) && (TempPageBuf[i].getuMsgID() == msgId) 
					&& (TempPageBuf[i].getPageNo() == pageNo) && (TempPageBuf[i].getMsgType() == 1))
				return i;        
		}
		return -1;
	}
	
	/**
	 * Counts the buffered pages of one mail; the store step skips page numbers already held, so
	 * every counted page has a distinct number.
	 */
	private boolean isEmailPageFull(int providerId, int messageId, int pageCount)
	{
		int i = 0;
		int count = 0;
		for(i = 0; i < TempPageCount; i++)
		{
			if((TempPageBuf[i].getuProvID() == providerId) && (TempPageBuf[i].getuMsgID() == messageId) && (TempPageBuf[i].getMsgType() == 1))
			{
				count++;        
			}
		}
		
		if(count == pageCount)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Shifts every later slot down by one over the removed slot and puts a fresh MsgPageInfo in
	 * the last slot, so the array never holds a null.
	 */
	private void deletPageInfo(int index)
	{
	    int i = 0;
	    for(i = index; i <= TempPageBuf.length - 2; i++)
	    {
	    	TempPageBuf[i] = TempPageBuf[i+1];
	    }
	    
		TempPageBuf[TempPageBuf.length - 1] = new MsgPageInfo(); //最后一个为空
		TempPageCount--;
	}
	
	/**
	 * Overwrites the file with the region code as a root attribute and one element per stored ID
	 * holding the provider and message ID; if the file cannot be opened, nothing is written.
	 */
	private void saveXMLEmail() {
		FileOutputStream fileos = null;
		try {
			fileos = new FileOutputStream(idtvpath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "OTAEmailIds"); // 文档元素
			serializer.attribute("", "RegionCode", String.valueOf(RegionCode));
			for (OTAEmailId uCasEmailList : emailIds) {
				serializer.startTag("", "OTAEmailId");

				serializer.startTag("", "uProvID");
				serializer.text(String.valueOf(uCasEmailList.getuProvID()));
				serializer.endTag("", "uProvID");

				serializer.startTag("", "uMsgID");
				serializer.text(String.valueOf(uCasEmailList.getuMsgID()));
				serializer.endTag("", "uMsgID");

				serializer.endTag("", "OTAEmailId");
			}

			serializer.endTag("", "OTAEmailIds");
			serializer.endDocument();
			serializer.flush();

		} catch (Exception e) {
			Log.e("Exception", "error occurred while creating xml file", e);
		} finally {
			try {
				fileos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	
	/**
	 * Reads the file with XMLContentHandler and replaces emailIds with its result; if the file
	 * cannot be opened, emailIds is left unchanged.
	 */
	private void parseXMLEmail() {
		FileInputStream fileis = null;
		XMLContentHandler handler = null;
		try {
			fileis = new FileInputStream(idtvpath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}

		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			SAXParser parser = factory.newSAXParser();
			handler = new XMLContentHandler();
			parser.parse(fileis, handler);
		} catch (Exception e) {
			Log.e(TAG, "解析XML文件失败");
			e.printStackTrace();
		}

		try {
			fileis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (handler != null) {
			emailIds = handler.getOTAEmailIds();
			Log.i(TAG, "RegionCode: " + RegionCode);
			for (OTAEmailId uOTAEmailId : emailIds) {
				Log.i(TAG, uOTAEmailId.toString());
			}
		}
	}
	
	/**
	 * Overwrites the config file with the first len bytes of content.
	 */
	private void UpdateDCASConfig(byte[] content, int len)
	{
		FileOutputStream fileos = null;
		try {
			fileos = new FileOutputStream(TXCAS_DCAS_CONFIGFILE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		try {
			fileos.write(content, 0, len);
		} catch (IOException e) {
			Log.e(TAG, "向/data/dcasmanager/dlconfig.xml写入数据失败");
			e.printStackTrace();
		}
		try {
			fileos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

package com.galnovan.idtv.dmx;

import com.galnovan.idtv.tuner.Tuner;

/**
 * Filter channel on one tuner's stream; filters are 16-byte match/mask pairs like those built by
 * DemuxFactory.
 */
public interface Demux {
	public static final int SOURCE_TUNER = 0;
	public static final int SOURCE_FILE = 1;
	public static final int SOURCE_MEM = 2;
	
	/**
	 * Payload kind: PES packets or table sections.
	 */
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_PES = 1;
	public static final int TYPE_SECTION = 2;
	
	/**
	 * The table-filter overloads of DemuxFactory all open with REPEAT_MODE_REPEATED.
	 */
	public static final int REPEAT_MODE_UNKNOWN = 0x00;
	public static final int REPEAT_MODE_REPEATED = 0x01;
	public static final int REPEAT_MODE_ONE_SHOT = 0x02;
	
	public static final int EVENT_UNKNOWN = 0x00;
	public static final int EVENT_DATA_READY = 0x01;
	public static final int EVENT_TIMEOUT = 0x02;
	
	public static final int ACTION_START = 0x00;
	public static final int ACTION_STOP = 0x01;
	public static final int ACTION_RESET = 0x02;
	
	public static final int STATUS_UNKNOWN = 0x00;
	public static final int STATUS_IDLE = 0x01;
	public static final int STATUS_ALLOCATED = 0x02;
	public static final int STATUS_RUNNING = 0x03;
	public static final int STATUS_STOPED = 0x04;
	
	/**
	 * action takes an ACTION_* value.
	 */
	boolean control(int action);
	
	/**
	 * Returns a STATUS_* value.
	 */
	int getStatus();
	
	boolean setPid(int pid);
	
	/**
	 * DemuxFactory turns CRC checking on for its table-id overloads and passes the caller's choice
	 * otherwise.
	 */
	boolean setCrcCheck(boolean enable);
	
	boolean setRepeatMode(int repeatMode);
	
	/**
	 * 读取数据
	 * @param buffer 提供缓冲区
	 * @return 实际读取的字节数
	 */
	int readData(byte[] buffer);
	
	/**
	 * 获取信息
	 * @param buf
	 * @return 是否成功
	 */
	boolean getInfo(int[] buf);
	
	/**
	 * 分配过滤器
	 * @param match 匹配值 缓冲区大小应为16
	 * @param mask 屏蔽值 缓冲区大小应为16
	 * @return 过滤器
	 */
	DemuxFilter allocFilter(byte[] match, byte[] mask);
	
	/**
	 * 释放过滤器
	 * @param filter
	 * @return 是否释放成功
	 */
	boolean releaseFilter(DemuxFilter filter);
	
	/**
	 * 附加过滤器
	 * @param filters
	 * @return 是否成功
	 */
	boolean attachFilters(DemuxFilter[] filters);
	
	/**
	 * 附加表过滤器
	 * @param match 
	 * @param mask
	 * @return 是否成功
	 */
	boolean attachFilter(byte[] match, byte[] mask);
	
	/**
	 * 附加过滤器
	 * @param filter
	 * @return 是否成功
	 */
	boolean attachFilter(DemuxFilter filter);
	
	/**
	 * 移除过滤器
	 * @param filters
	 * @return 是否成功
	 */
	boolean removeFilters(DemuxFilter[] filters);
	
	/**
	 * 控制过滤器
	 * @param filter
	 * @param action
	 * @return
	 */
	boolean controlFilter(DemuxFilter filter, int action);
	boolean registerListener(Object sender, DemuxListener listener);
	
	/**
	 * 获取所属的Tuner对象
	 * @return
	 */
	Tuner getTuner();
	
	void release();
	/**
	 * 获取Demux的Id
	 * @return
	 */
	int getId();
	
	/**
	 * 确认过滤器是否有效
	 * @param filter
	 * @return
	 */
	boolean isValid(DemuxFilter filter);
}

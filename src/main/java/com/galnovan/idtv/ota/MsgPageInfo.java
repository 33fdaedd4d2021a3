/*
 * Holds one page of a message with its type, provider id, message id, page count and page number.
 * It copies up to 128 content bytes into and out of a fixed buffer. setDefault zeroes the numbers
 * and the length but leaves the old bytes in the buffer.
 */
package com.galnovan.idtv.ota;

public class MsgPageInfo {
	private int msgType;
	private int providerId;
	private int msgId;
	private int pageCount;
	private int pageNo;
	/**
	 * Fixed 128-byte buffer; setContent with len over 128 makes System.arraycopy throw.
	 */
	private byte[] pageData = new byte[128];
	private int pageDataLen;

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getuProvID() {
		return providerId;
	}

	public void setuProvID(int uProvID) {
		providerId = uProvID;
	}

	public int getuMsgID() {
		return msgId;
	}

	public void setuMsgID(int uMsgID) {
		msgId = uMsgID;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	/**
	 * The caller's array must hold at least pageDataLen bytes; returns how many were copied.
	 */
	public int getPageData(byte[] pageData) {
		System.arraycopy(this.pageData, 0, pageData, 0, pageDataLen);
		return pageDataLen;
	}

	public void setContent(byte[] content, int len) {
		System.arraycopy(content, 0, pageData, 0, len);
		pageDataLen = len;
	}
	
	public void setDefault(){
		msgType = 0;
		providerId = 0;
		msgId = 0;
		pageCount = 0;
		pageNo = 0;
		pageDataLen = 0;
	}
};

/*
 * Shows CA notices on screen: a mail indicator and scrolling on-screen text. The public receive
 * methods may run on any thread and only post Messages to a Handler on the "CAMsgUI"
 * HandlerThread. The queue and both views are therefore touched only there, in handleMessage. Mail
 * entries are keyed by casId, and the first queued entry drives one shared mail view, which is
 * created when the queue becomes non-empty and hidden when it empties. The roll view is created on
 * first use and reused.
 */
package org.ixnelix.net.cas.module;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.util.LinkedList;
import java.util.ListIterator;

public class CASNotifyMessage implements View.OnClickListener, Handler.Callback
{
	private static final String	TAG				= "CASNotifyMessage";

	private static final int	MSG_MAIL_CHANGED		= 1;
	private static final int	MSG_ROLL_ADDED			= 2;

	private Context				context			= null;
	private WindowManager		wm				= null;
	private Handler				h				= null;
	private HandlerThread		th				= null;
	private CAMsgView			mailView			= null;
	private CAMsgView			rollView			= null;
	/**
	 * Holds at most one entry per casId, because an entry is appended only when no match exists;
	 * entries whose counts total zero are removed or never added.
	 */
	private LinkedList<TvMailInfo>				tvMails		= new LinkedList();

	public CASNotifyMessage(Context context)
	{
		this.context = context;
		th = new HandlerThread("CAMsgUI");
		th.start();
		h = new Handler(th.getLooper(), this);

		// wm is used only as a readiness check: if it is null, both receive methods drop their
		// input.
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

	}

	/**
	 * Example: casId 5 is queued with mailCount0=3, then priority 1 with count 2 arrives, giving
	 * priority 1, mailCount1=2, mailCount0 still 3. A later count of 0 at either priority makes
	 * the new info total 0, so the whole entry is removed. A count of -1 sets both counts to -1,
	 * totals -2, and is kept.
	 */
	private void handleTvMailChange(TvMailInfo mi)
	{
		TvMailInfo queuedMail = findMailByCasId(mi.casId);
		
		if (queuedMail != null) {
			if (mi.mailCount0 + mi.mailCount1 == 0) {
				tvMails.remove(queuedMail);
			} else {
				//update if level change or count changed
				if (mi.priority == 1) {
					queuedMail.priority = mi.priority;
					queuedMail.mailCount1 = mi.mailCount1;
				} else {
					queuedMail.priority = 0;
					queuedMail.mailCount0 = mi.mailCount0;
				}
			}
		} else {
			if (mi.mailCount0 + mi.mailCount1 != 0) {
				tvMails.addLast(mi);
			}
		}
		
		//hide the mail view when no mail is queued, otherwise show the first one
		if (tvMails.size() == 0) {
			if (mailView != null) {
				mailView.hide();
				mailView = null;
			}
		} else {
			if (mailView == null) {
				mailView = new CAMsgView(this.context, CAMsgView.TYPE_TV_MAIL);
				mailView.setOnClickListener(this);
				mailView.show();
			}
			// Only the head entry is displayed; later entries show once the earlier ones are
			// removed.
			TvMailInfo i = tvMails.getFirst();
			if (i.priority == 1) {
				mailView.setTvMail(i.mailCount1, 1);	
			} else {
				mailView.setTvMail(i.mailCount0, 0);	
			}
		}
	}
    
	/**
	 * Returning true marks every message as consumed, including unknown what values.
	 */
	public boolean handleMessage(Message msg)
	{
		if (msg.what == MSG_MAIL_CHANGED)
		{
			handleTvMailChange((TvMailInfo) msg.obj);
		}
		else if (msg.what == MSG_ROLL_ADDED)
		{
			if (rollView == null)
			{
				rollView = new CAMsgView(this.context, CAMsgView.TYPE_ROLL_MSG);
			}

			// show is called for every roll message, not only when the view is created.
			rollView.show();

			rollView.addRollMessage((String) msg.obj);
		}

		return true;
	}

	public void receiveOsdMsg(byte[] msg, int[] action)
	{
		Log.i(TAG, "receiveOsdMsg");
		if (wm == null)
		{
			Log.i(TAG, "receiveOsdMsg, resource have not initialize");
			return;
		}

		try
		{
			// Bytes are decoded as GBK on the caller's thread; a decoding failure is printed and
			// the message is dropped.
			String osdMsg = new String(msg, "GBK");
			Message m = Message.obtain(h, MSG_ROLL_ADDED, osdMsg);
			h.sendMessage(m);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * count applies to the priority-1 counter when priority is 1 and to the other counter
	 * otherwise.
	 */
	public void receiveTvMail(int casId, int priority, String pkgName, String className, int count)
	{
		Log.i(TAG, "receiveTvMail, mailCount=" + count + " from (" + pkgName + ", " + className + ")");

		if (wm == null)
		{
			Log.i(TAG, "receiveTvMail, resource have not initialize");
			return;
		}
		TvMailInfo mi = new TvMailInfo(casId, priority, pkgName, className, count);
		Message m = Message.obtain(h, MSG_MAIL_CHANGED, mi);
		h.sendMessage(m);
	}

	/**
	 * Clicks on the mail view are only logged.
	 */
	public void onClick(View v)
	{
		Log.i(TAG, "onClick at view: " + v);
	}
	
	/**
	 * Linear scan that returns the first entry with that casId, or null.
	 */
	private TvMailInfo findMailByCasId(int casId) {
		ListIterator iter = tvMails.listIterator();
		TvMailInfo i;
		
		while (iter.hasNext()) {
			i = (TvMailInfo) iter.next();
			if (i.casId == casId) 
				return i;
		}
		return null;
	}
	
	/**
	 * Per-casId mail state with separate counters for priority 1 and for every other priority.
	 */
	class TvMailInfo
	{	
		public int casId;
		public int priority;
		public int mailCount0 = 0;
		public int mailCount1 = 0;
		String	packageName;
		String	className;	
		
		public TvMailInfo(int casId, int priority, String pkg, String cls, int count)
		{
			this.casId = casId;
			this.priority = priority;
			this.packageName = pkg;
			this.className = cls;
			if (priority == 1)
				this.mailCount1 = count;
			else
				this.mailCount0 = count;
			
			// -1 overrides the priority split and sets both counters.
			if (count == -1)
				this.mailCount0 = this.mailCount1 = count;
		}
	}
}

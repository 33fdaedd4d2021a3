/*
 * Drives a detachable smart card through the native txporting library: opening and closing the
 * device, sending and reading data, resetting the card, and reading or writing its interface
 * parameters. Native calls return status codes, and open, close, send and read turn failures into
 * CADriverException. After open succeeds, a background thread polls the card status every two
 * seconds and tells registered status listeners about each change between inserted and removed. It
 * keeps doing so until close clears the run flag and interrupts it.
 */
package org.ixnelix.net.cas.detachable;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.ixnelix.net.cas.controller.CADriverException;

public class DetachableSecurityDevice
{
    /**
     * Receive listeners added by registerListener; removeListener clears all of them at once.
     */
    private List SMCListenerList = null;
    /**
     * The most recent receive listener registered, or null after removeListener.
     */
    private DetachableSecurityDeviceListener SMCReceiveListener = null;
    /**
     * Card status listeners; every access synchronizes on this list, so the poller's notifications
     * never overlap with register, remove or close.
     */
    ArrayList<SMCStatusChangListener> SMCStatusChangeListerList = new ArrayList<SMCStatusChangListener>();
    /**
     * The constructor creates this thread but only open starts it, replacing it with a fresh
     * thread when the current one is not alive, because a Thread cannot be started twice.
     */
    private Thread SMCStatusChangeThread = null;
    // 2 means no card status has been read yet
    private static int bakStatus = 2;
    /**
     * Set true by open before it starts the poller and false by close.
     */
    private volatile boolean threadNeedRunning = false;

    static
    {
        // This is the same native library that TXChipController loads.
        System.loadLibrary("txporting");
    }

    public DetachableSecurityDevice()
    {
        SMCStatusChangeThread = new smcStatusThread();

        SMCListenerList = new ArrayList();
    }

    public void open() throws CADriverException
    {
        // Native open must return 0 before the poller starts; on failure the exception is thrown
        // and the poller is left untouched.
        int ret = jniOpen();
        if (ret != 0)
        {
            throw new CADriverException("open DetachableSecurityDevice error: " + ret);
        }

        /* 启动智能卡插拔检测 */
        threadNeedRunning = true;
        if (!SMCStatusChangeThread.isAlive())
        {
            SMCStatusChangeThread = new smcStatusThread();
            SMCStatusChangeThread.start();
        }
    }

    public void close() throws CADriverException
    {
        /* 停止智能卡插拔检测 */
        threadNeedRunning = false;
        // The run flag is cleared before the interrupt, so the interrupted sleep lets the loop see
        // false and exit at once instead of after the full pause.
        if (null != SMCStatusChangeThread)
        {
            SMCStatusChangeThread.interrupt();
        }

        synchronized (SMCStatusChangeListerList)
        {
            // Status listeners are dropped on close, so they must register again after the next
            // open.
            SMCStatusChangeListerList.clear();
        }

        // Native close runs after the listeners are cleared and without waiting for the poller to
        // end; a nonzero result is thrown only after that cleanup.
        int ret = jniClose();
        if (ret != 0)
        {
            throw new CADriverException("close DetachableSecurityDevice error: : " + ret);
        }

    }

    public void sendData(byte[] data) throws CADriverException
    {
        // This overload sends the whole array; a null array throws NullPointerException here.
        int ret = jniSend(data, data.length);
        if (ret != 0)
        {
            throw new CADriverException("send data to DetachableSecurityDevice error: " + ret);
        }
    }

    public void sendData(byte[] data, int len) throws CADriverException
    {
        int ret = jniSend(data, len);
        if (ret != 0)
        {
            throw new CADriverException("send data to DetachableSecurityDevice error: " + ret);
        }
    }

    public void readData(byte[] data, int len) throws CADriverException
    {
        int ret = jniRead(data, len);
        // Unlike send, read also treats zero as failure: any result of 0 or less throws, and a
        // positive count is not returned to the caller.
        if (ret <= 0)
        {
            throw new CADriverException("read data from DetachableSecurityDevice error: " + ret);
        }
    }

    public void registerListener(DetachableSecurityDeviceListener aListener) throws CADriverException
    {
        if (null == aListener)
        {
            throw new CADriverException("register DetachableSecurityDevice listener error1");
        }
        // Each call replaces SMCReceiveListener but adds to the list, so the list can hold several
        // listeners, including the same one twice.
        SMCReceiveListener = aListener;
        SMCListenerList.add(aListener);
    }

    public void removeListener()
    {
        SMCReceiveListener = null;
        SMCListenerList.clear();
    }

    public void registerSMCStausChangeListener(SMCStatusChangListener aListener) throws CADriverException
    {
        if (null == aListener)
        {
            throw new CADriverException("registerSMCStausChangeListener error, SMCStatusChangListener is null");
        }

        synchronized (SMCStatusChangeListerList)
        {
            SMCStatusChangeListerList.add(aListener);
        }
    }

    public void removeSMCStausChangeListener(SMCStatusChangListener aListener)
    {
        synchronized (SMCStatusChangeListerList)
        {
            // Removes the first matching entry; a listener that was never registered is ignored.
            SMCStatusChangeListerList.remove(aListener);
        }

    }

    public int getCardStatus()
    {
        // Returns the raw native status; the poller treats 1 as inserted and 0 as removed.
        return jniGetCardStatus();
    }

    public CardParameter getCardParameter()
    {
        // Sixteen slots are given to native code, but only indexes 0 to 13 are read back.
        int[] paraBuf = new int[16];
        jniGetPara(paraBuf);
        CardParameter mCardPara = new CardParameter();
        mCardPara.f = paraBuf[0];
        mCardPara.d = paraBuf[1];
        mCardPara.n = paraBuf[2];
        mCardPara.bwi = paraBuf[3];
        mCardPara.cwi = paraBuf[4];
        mCardPara.bgt = paraBuf[5];
        mCardPara.freq = paraBuf[6];
        mCardPara.recv_invert = paraBuf[7];
        mCardPara.recv_lsb_msb = paraBuf[8];
        mCardPara.recv_no_parity = paraBuf[9];
        mCardPara.xmit_invert = paraBuf[10];
        mCardPara.xmit_lsb_msb = paraBuf[11];
        mCardPara.xmit_retries = paraBuf[12];
        mCardPara.xmit_repeat_dis = paraBuf[13];
        return mCardPara;
    }

    public void setCardParameter(CardParameter mCardPara)
    {
        // Slots 14 and 15 stay 0 when the buffer is passed to native code.
        int[] paraBuf = new int[16];
        paraBuf[0] = mCardPara.f;
        paraBuf[1] = mCardPara.d;
        paraBuf[2] = mCardPara.n;
        paraBuf[3] = mCardPara.bwi;
        paraBuf[4] = mCardPara.cwi;
        paraBuf[5] = mCardPara.bgt;
        paraBuf[6] = mCardPara.freq;
        paraBuf[7] = mCardPara.recv_invert;
        paraBuf[8] = mCardPara.recv_lsb_msb;
        paraBuf[9] = mCardPara.recv_no_parity;
        paraBuf[10] = mCardPara.xmit_invert;
        paraBuf[11] = mCardPara.xmit_lsb_msb;
        paraBuf[12] = mCardPara.xmit_retries;
        paraBuf[13] = mCardPara.xmit_repeat_dis;
        jniSetPara(paraBuf);
    }

    public byte resetCard(byte[] atr)
    {
        int len = jniReset(atr);
        // The native int result is narrowed to a byte: values up to 127 are kept as they are,
        // while 200 comes back as -56.
        return (byte) len;
    }

    // ////////////////////////////////////////////////////////////// 本地方法
    public native int jniOpen();

    public native int jniReset(byte[] atr);

    public native int jniGetPara(int[] paraBuf);

    public native int jniSetPara(int[] paraBuf);

    public native int jniGetCardStatus();

    public native int jniSend(byte[] data, int len);

    public native int jniRead(byte[] data, int len);

    public native int jniClose();

    // /////////////////////////////////////////////////////////////////////
    /** SMC状态检测线程 */
    class smcStatusThread extends Thread
    {
        @Override
        public void run()
        {
            // card status: 1 = inserted, 0 = removed
            int newStatus = 0;
            Log.d("DetachableSecurityDevice", "启动智能卡插拔检测");
            while (threadNeedRunning)
            {
                newStatus = DetachableSecurityDevice.this.getCardStatus();
                // bakStatus is static and never set back to 2, so this baseline step happens only
                // on the first poll of any instance; a later open compares against the last status
                // any poller saw.
                if (bakStatus == 2)
                {
                    bakStatus = newStatus;
                }

                if (newStatus != bakStatus)
                {
                    // Statuses other than 0 and 1 notify no one but still become the new baseline;
                    // for example, 3 followed by 1 reports an insertion.
                    if (newStatus == 1)
                    {
                        Log.d("DetachableSecurityDevice", "智能卡插入");
                        synchronized (SMCStatusChangeListerList)
                        {
                            for (int i = 0; i < SMCStatusChangeListerList.size(); i++)
                            {
                                // Listeners run on the poller thread while the list lock is held,
                                // so a listener that blocks also delays polling and any register
                                // or remove call.
                                SMCStatusChangeListerList.get(i).onSMCStatusChange(true);
                            }
                        }
                    }
                    else if (newStatus == 0)
                    {
                        Log.d("DetachableSecurityDevice", "智能卡拔出");

                        synchronized (SMCStatusChangeListerList)
                        {
                            for (int i = 0; i < SMCStatusChangeListerList.size(); i++)
                            {
                                SMCStatusChangeListerList.get(i).onSMCStatusChange(false);
                            }
                        }
                    }
                }
                bakStatus = newStatus;

                try
                {
                    // The 2000 ms pause means a change is noticed about two seconds late at most,
                    // plus the time of the native status call.
                    Thread.sleep(2000);
                }
                catch (InterruptedException e)
                {
                    // An interrupt only prints the trace; the loop then exits only if
                    // threadNeedRunning is already false.
                    e.printStackTrace();
                }
            }
            Log.d("DetachableSecurityDevice", "停止智能卡插拔检测");

        }
    }
}

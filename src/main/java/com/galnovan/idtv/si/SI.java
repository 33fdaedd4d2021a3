/*
 * Base for PSI/SI table collectors: it receives sections from a demux filter, reads the common
 * section header, passes each new section to the subclass's writeData, and signals completion
 * through a semaphore. A caller blocks in wait, which reports success only once OnEvent has seen
 * every expected section and stopped the filter. cancel wakes the waiter with a cancelled status.
 * For multi-section tables, a per-section flag array keeps duplicates and out-of-range numbers out
 * of writeData. inject feeds a section directly, bypassing tracking and signalling.
 */
package com.galnovan.idtv.si;

import com.galnovan.idtv.MWLog;
import com.galnovan.idtv.dmx.Demux;
import com.galnovan.idtv.dmx.DemuxEvent;
import com.galnovan.idtv.dmx.DemuxListener;

import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public abstract class SI implements DemuxListener {
    /* pid */
    public static final int PAT_PID = 0x00;
    public static final int CAT_PID = 0x01;
    public static final int NIT_PID = 0x10;
    public static final int SDT_PID = 0x11;
    /**
     * Same PID as SDT; BAT and SDT sections are told apart by table id.
     */
    public static final int BAT_PID = 0x11;
    public static final int EIT_PID = 0x12;
    public static final int RST_PID = 0x13;
    public static final int TDT_PID = 0x14;

    /* table id */
    public static final byte PAT_TABLE_ID = 0X00;
    public static final byte CAT_TABLE_ID = 0X01;
    public static final byte PMT_TABLE_ID = 0X02;

    public static final byte NIT_ACTUAL_TABLE_ID = 0X40;
    public static final byte NIT_OTHER_TABLE_ID = 0X41;
    public static final byte SDT_ACTUAL_TABLE_ID = 0X42;
    public static final byte SDT_OTHER_TABLE_ID = 0X46;
    public static final byte BAT_TABLE_ID = 0X4A;
    public static final byte EIT_TABLE_ID = 0X4E;
    public static final byte EIT_OTHER_TABLE_ID = 0X4F;

    public static final byte EIT_SKED_TABLE_ID = 0X50;
    public static final byte EIT_SKED_OTHER_TABLE_ID = 0X60;
    public static final byte TDT_TABLE_ID = 0X70;
    public static final byte RUNNING_STATUS_TABLE_ID = 0X71;

    public static final byte VIDEO_STREAM_DESC = 0X02;
    public static final byte AUDIO_STREAM_DESC = 0X03;
    public static final byte CA_DESC = 0X09;
    public static final byte NETWORK_NAME_DESC = 0X40;
    public static final byte SERVICE_LIST_DESC = 0X41;
    public static final byte CABLE_DELIVSYS_DESC = 0X44;
    public static final byte BOUQUET_NAME_DESC = 0X47;
    public static final byte SERVICE_DESC = 0X48;
    public static final byte NVOD_REF_DESC = 0X4B;
    public static final byte TSHIFTED_SERVICE_DESC = 0X4C;
    public static final byte SHORT_EVENT_DESC = 0X4D;
    public static final byte TSHIFTED_EVENT_DESC = 0X4F;
    public static final byte STREAM_IDENTIFIER_DESC = 0X52;
    public static final byte INVALID_DVBPSI_DESC = -1;

    public static final byte MPEG1_VIDEO_STREAM = 0X01;
    public static final byte MPEG2_VIDEO_STREAM = 0X02;
    public static final byte MPEG1_AUDIO_STREAM = 0X03;
    public static final byte MPEG2_AUDIO_STREAM = 0X04;
    public static final byte PRIVATE_DATA_STREAM = 0X06;
    public static final byte DTBC_DATA_STREAM = 0X0B;
    public static final byte AC3_AUDIO_STREAM = (byte) 0X81;

    public static final byte MPEG4_VIDEO_STREAM = 0X10;
    public static final byte H264_VIDEO_STREAM = 0X1B;
    public static final byte AVS_VIDEO_STREAM = 0X42;
    public static final byte VC1_VIDEO_STREAM = (byte) 0XEA;
    public static final byte VC1_SM_VIDEO_STREAM = (byte) 0XEB;

    public static final byte AAC_MPEG2_AUDIO_STREAM = 0X0F;
    public static final byte AAC_MPEG4_AUDIO_STREAM = 0X11;
    public static final byte LPCM_AUDIO_STREAM = (byte) 0X80;
    public static final byte DTS_AUDIO_STREAM = (byte) 0X82;
    public static final byte DOLBY_HD_AUDIO_STREAM = (byte) 0X83;
    public static final byte AC3_PLUS_AUDIO_STREAM = (byte) 0X84;
    public static final byte DTS_HD_AUDIO_STREAM = (byte) 0X85;
    public static final byte DTS_MA_AUDIO_STREAM = (byte) 0X86;

    public static final int SI_STATUS_OK = 0x0000;
    public static final int SI_STATUS_DATA_TIMEOUT = 0x0001;
    public static final int SI_STATUS_DATA_ERROR = 0x0002;
    public static final int SI_STATUS_CANCELED = 0x0003;

    /**
     * When set, no section array is built, so the first accepted section completes the table even
     * if more are announced.
     */
    protected boolean oneshot;
    protected int siStatus;
    /**
     * Starts with no permits; each completion or cancel releases one, and a permit not yet taken
     * makes the next wait return at once.
     */
    private final Semaphore sem;

    protected byte[] rawdata;

    public int index; /* index for parsing data */
    public byte table_id;
    public int section_length;
    public int extension; /* transport_stream_id / service_id */
    public byte version;
    public boolean current_next;

    /**
     * One flag per section number 0..last_number, set to 1 once that section has gone through
     * writeData; null for single-section or oneshot tables.
     */
    public byte[] numbers;

    public int last_number;
    public int section_number;

    protected SI() {
        oneshot = false;
        siStatus = SI_STATUS_DATA_TIMEOUT;
        section_length = 0;
        numbers = null;
        sem = new Semaphore(0, true);
    }

    public void OnEvent(Object appData, DemuxEvent event) {
        /* only section events are handled */
        if (event.getType() != Demux.EVENT_DATA_READY)
            return;

        byte[] data = event.getData();
        if (data == null || data.length < 8)
            return;

        // Twelve-bit section_length, used here only for the log; e.g. bytes 0xB0 0x1D give 29.
        int length = ((data[1] & 0x0F) << 8) | (data[2] & 0xFF);
        MWLog.logf("receive section tableId: 0x%02x length: %d %d secnum: %d lastnum: %d\n", data[0], data.length,
                length, data[6] & 0xFF, data[7] & 0xFF);
        // Header fields come from the first section only. Later sections keep the stored values
        // and are told apart by their own byte 6.
        if (section_length == 0) {
            table_id = data[0];
            section_length = ((data[1] & 0x0F) << 8) | (data[2] & 0xFF);
            extension = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
            // Version sits in bits 5..1 of byte 5 and current_next in bit 0; e.g. 0xC3 gives
            // version 1, current_next true.
            version = (byte) ((data[5] & 0x3E) >>> 1);
            current_next = ((data[5] & 0x01) == 1);
            section_number = data[6] & 0xFF;
            last_number = data[7] & 0xFF;

            // Example: last_number 2 gives a three-entry array, so sections 0, 1 and 2 must each
            // arrive before the table completes.
            if (last_number > 0 && oneshot == false) {
                numbers = new byte[last_number + 1];
                Arrays.fill(numbers, (byte) 0);
            }
        }

        if (numbers != null) {
            // appData must be the Demux that delivered the event, since it is cast to stop the
            // filter.
            Demux dmx = (Demux) appData;
            boolean finish = true;
            for (int i = 0; i < numbers.length; i++)
                if (numbers[i] != 1) {
                    finish = false;
                    break;
                }

            // A further event after every slot was marked (before the filter stopped) completes
            // the table again.
            if (finish) {
                /* stop the demux filter */
                dmx.control(Demux.ACTION_STOP);
                siStatus = SI_STATUS_OK;
                sem.release();
                return;
            }
            if ((data[6] & 0xFF) >= numbers.length) {
                MWLog.log("section number out of range.");
                return;
            }
            if (numbers[data[6] & 0xFF] == 1) {
                MWLog.log("this section number has been processed.");
                return;
            }
        }

        // Subclasses parse the payload from just past the eight-byte header.
        index = 8;
        writeData(appData, data);

        if (numbers != null) {
            numbers[data[6] & 0xFF] = 1;
            // The last missing section completes the table.
            for (int i = 0; i < numbers.length; i++)
                if (numbers[i] != 1)
                    return;
        }
        // Reached when there is no array (a single-section or oneshot table) or after the final
        // section was marked.
        Demux dmx = (Demux) appData;
        /* stop the demux filter */
        dmx.control(Demux.ACTION_STOP);
        siStatus = SI_STATUS_OK;
        sem.release();
    }

    public abstract void writeData(Object appData, byte[] data);

    /**
     * Waits up to i milliseconds. The tryAcquire result is not used; the outcome comes from
     * siStatus, so a timeout, cancel or interrupt all yield false unless the table had completed.
     */
    public boolean wait(int i) {
        try {
            sem.tryAcquire(i, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (siStatus != SI_STATUS_OK)
            return false;
        return true;
    }

    public void cancel() {
        siStatus = SI_STATUS_CANCELED;
        sem.release();
    }

    public void setOneshot(boolean b) {
        oneshot = b;
    }

    /**
     * Resets status, cursor and section_length so the next event reads a fresh header. numbers is
     * rebuilt only if that header announces several sections and oneshot is off.
     */
    public void setForContinue() {
        siStatus = SI_STATUS_DATA_TIMEOUT;
        index = 0;
        section_length = 0;
    }

    public int getStatus() {
        return siStatus;
    }

    /**
     * Parses the header of a section given directly and hands it to writeData with null appData.
     * It touches neither numbers, siStatus nor the semaphore, and data must hold at least eight
     * bytes.
     */
    public void inject(byte[] data) {
        MWLog.logf("inject section tableId: 0x%02x length: %d secnum: %d lastnum: %d\n", data[0], data.length,
                data[6] & 0xFF, data[7] & 0xFF);
        table_id = data[0];
        section_length = ((data[1] & 0x0F) << 8) | (data[2] & 0xFF);
        extension = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
        version = (byte) ((data[5] & 0x3E) >>> 1);
        current_next = ((data[5] & 0x01) == 1);
        section_number = data[6] & 0xFF;
        last_number = data[7] & 0xFF;

        index = 8;
        writeData(null, data);
    }

    public byte[] getRawData() {
        return rawdata;
    }

    public void dump() {
        MWLog.logf("table_id=0x%02x section_length=%d extension=0x%04x last_number=0x%02x\n", table_id,
                section_length, extension, last_number);
    }
}

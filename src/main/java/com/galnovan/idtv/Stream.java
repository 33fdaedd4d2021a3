package com.galnovan.idtv;

import com.galnovan.idtv.si.ElementaryStreamImp;

/**
 * Represents a generic audio/video/data stream either coming from the broadcast
 * network or playable on the device's local drive. It provides some reflective
 * information about the stream.
 */
abstract public class Stream {

    // stream type codes
    public static final int STREAM_CLASS_MASK = 0xff000000;
    /**
     * The top byte holds the class and the low bits the codec within it: AUDIO_STREAM_AC3 is
     * 0x02000001, which masks to 0x02000000.
     */
    public static final int STREAM_CLASS_VIDEO = 0x01000000;
    public static final int STREAM_CLASS_AUDIO = 0x02000000;

    // audio stream type: AC3
    public static final int AUDIO_STREAM_AC3 = STREAM_CLASS_AUDIO | 0x00000001;
    // audio stream type: DTS
    public static final int AUDIO_STREAM_DTS = STREAM_CLASS_AUDIO | 0x00000002;
    // audio stream type: MPEG-1 audio 11172-3
    public static final int AUDIO_STREAM_MPEG1 = STREAM_CLASS_AUDIO | 0x00000003;
    // audio stream type: MPEG-2 audio 13818-3
    public static final int AUDIO_STREAM_MPEG2 = STREAM_CLASS_AUDIO | 0x00000004;
    // audio stream type: CDDA
    public static final int AUDIO_STREAM_CDDA = STREAM_CLASS_AUDIO | 0x00000005;
    // audio stream type: linear PCM type of a multiplexed HD audio 13818-1
    public static final int AUDIO_STREAM_PCM = STREAM_CLASS_AUDIO | 0x00000006;
    // audio stream type: LPCM
    public static final int AUDIO_STREAM_LPCM = STREAM_CLASS_AUDIO | 0x00000007;
    // audio stream type: MP3
    public static final int AUDIO_STREAM_MP3 = STREAM_CLASS_AUDIO | 0x00000008;
    // audio stream type: AAC MPEG2 part 7 13818-7
    public static final int AUDIO_STREAM_MPEG_AAC = STREAM_CLASS_AUDIO | 0x00000009;
    // audio stream type: HE-AAC/HE-AAC v2
    public static final int AUDIO_STREAM_HE_AAC = STREAM_CLASS_AUDIO | 0x0000000a;
    // audio stream type: raw AAC
    public static final int AUDIO_STREAM_RAW_AAC = STREAM_CLASS_AUDIO | 0x0000000b;
    // audio stream type: AAC+ format
    public static final int AUDIO_STREAM_AAC_PLUS_ADTS = STREAM_CLASS_AUDIO | 0x0000000c;
    /**
     * AAC+ in LOAS framing, the counterpart of the ADTS entry above.
     */
    public static final int AUDIO_STREAM_AAC_PLUS_LOAS = STREAM_CLASS_AUDIO | 0x0000000d;
    // audio stream type: AC3+ aka EAC3
    public static final int AUDIO_STREAM_AC3_PLUS = STREAM_CLASS_AUDIO | 0x0000000e;
    // audio stream type: DTS_HD
    public static final int AUDIO_STREAM_DTS_HD = STREAM_CLASS_AUDIO | 0x0000000f;
    // audio stream type: WMA_STD
    public static final int AUDIO_STREAM_WMA_STD = STREAM_CLASS_AUDIO | 0x00000010;
    // audio stream type: WMA_PRO
    public static final int AUDIO_STREAM_WMA_PRO = STREAM_CLASS_AUDIO | 0x00000011;
    // audio stream type: WMA_DRA
    public static final int AUDIO_STREAM_WMA_DRA = STREAM_CLASS_AUDIO | 0x00000012;

    // video stream type: MPEG1 video 11172-2
    public static final int VIDEO_STREAM_MPEG1 = STREAM_CLASS_VIDEO | 0x00000001;
    // video stream type: MPEG2 video 13818-2
    public static final int VIDEO_STREAM_MPEG2 = STREAM_CLASS_VIDEO | 0x00000002;
    // video stream type: MPEG4 video 14496-2
    public static final int VIDEO_STREAM_MPEG4 = STREAM_CLASS_VIDEO | 0x00000003;
    // video stream type: AVC/MPEG4 AVC/H.264 video 14496-10
    public static final int VIDEO_STREAM_H264 = STREAM_CLASS_VIDEO | 0x00000004;
    // video stream type: H.263 video
    public static final int VIDEO_STREAM_H263 = STREAM_CLASS_VIDEO | 0x00000005;
    // video stream type: VC1/WMV9 video
    public static final int VIDEO_STREAM_VC1 = STREAM_CLASS_VIDEO | 0x00000006;
    // video stream type: VC1/WMV9 SM video
    public static final int VIDEO_STREAM_VC1_SM = STREAM_CLASS_VIDEO | 0x00000007;
    // video stream type: DIVX 3.11
    public static final int VIDEO_STREAM_DIVX_311 = STREAM_CLASS_VIDEO | 0x00000008;
    // video stream type: AVS
    public static final int VIDEO_STREAM_AVS = STREAM_CLASS_VIDEO | 0x00000009;

    /**
     * Type and PID are read from esimp on every call, so a null esimp makes those getters throw.
     */
    protected ElementaryStreamImp esimp;
    protected String descriptor;

    protected Stream(ElementaryStreamImp esimp, String descriptor) {
        this.esimp = esimp;
        this.descriptor = descriptor;
    }

    /**
     * Retrieves the MPEG-2 stream type value of this stream
     * 
     * @return the MPEG-2 stream type value of this stream
     */
    public int getStreamType() {
        // Returned unmasked; getStreamClass derives the class from this same value.
        return esimp.getStreamRawType();
    }

    /**
     * Retrieves the stream class (AV/Data) of the stream. Note: The value
     * returned by this method should conform to the specified stream classes of
     * this interface.
     * 
     * @return the stream class of this stream.
     */
    public int getStreamClass() {
        // Example: 0x01000004 (H.264) masks to STREAM_CLASS_VIDEO. A value with an empty top byte
        // masks to 0 and matches neither class.
        return esimp.getStreamRawType() & STREAM_CLASS_MASK;
    }

    /**
     * Retrieves the PID value of the elementary stream indicated by this object
     * 
     * @return the PID value of the elementary stream indicated by this object
     */
    public int getPid() {
        // Read from esimp on every call, not stored in this object.
        return esimp.getElementaryPID();
    }

    /**
     * Gets the textual description given to this stream when it was created.
     * 
     * @return the value of the descriptor string
     */
    public String getDescriptor() {
        return descriptor;
    }
}

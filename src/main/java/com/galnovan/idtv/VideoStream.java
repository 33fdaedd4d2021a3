package com.galnovan.idtv;

import com.galnovan.idtv.si.ElementaryStreamImp;

/**
 * Video stream view. Width, height and rate always return 0, so 0 here means not available, not a
 * measured value.
 */
public class VideoStream extends Stream {

    /**
     * Default constructor. It is left protected so that all subclass
     * constructors which may be more specialized may be used by the creation
     * factory and to prevent this object to be directly accessible externally.
     */
    protected VideoStream(ElementaryStreamImp es, String descriptor) {
        // Leaves both fields to Stream; this class adds no state.
        super(es, descriptor);
    }

    /**
     * Width (in pixels) of the encoded video stream; not available here.
     * 
     * @return always 0
     */
    public int getSourceWidth() {
        return 0;
    }

    /**
     * Height (in pixels) of the encoded video stream; not available here.
     * 
     * @return always 0
     */
    public int getSourceHeight() {
        return 0;
    }

    /**
     * Nominal bitrate of the video stream; not available here.
     * 
     * @return always 0
     */
    public int getSourceRate() {
        return 0;
    }
}

package com.galnovan.idtv;

public interface DtvVideoControl {
    
    /**
     * Stop modes 1 to 3 match the HAL codes in the setStopMode description.
     */
    static final int STOP_MODE_BLACK = 1;
    static final int STOP_MODE_FREEZE = 2;
    static final int STOP_MODE_TRANSITION = 3;
    
    
    /**
     * Ratio modes 0 to 2 for setRatioMode.
     */
    static final int RATIO_MODE_4_BY_3 = 0;
    static final int RATIO_MODE_16_BY_9 = 1;
    static final int RATIO_MODE_AUTO = 2;
    
    
    /**
     * Resize the video output area
     * @hide
     */
    public void setBounds(int x, int y, int w, int h);

    /**
     * Reset the video output area  to full screen
     * @hide
     */
    public void resetBounds();

    /**
     * get the video output area
     * @hide
     */
    public int[] getBounds();
    
    
    /**
     * set the video stop mode
     * @param mode 1:HAL_VIDEO_STOP_MODE_BLACK,2:HAL_VIDEO_STOP_MODE_FREEZE 3:HAL_VIDEO_STOP_MODE_TRANS
     */
    public boolean setStopMode(int mode);
    
    /**
     * Get current stop mode
     * 
     * @return
     *        1:HAL_VIDEO_STOP_MODE_BLACK,2:HAL_VIDEO_STOP_MODE_FREEZE 3:HAL_VIDEO_STOP_MODE_TRANS
     */
    public int getStopMode();
    
    /**
     * open Video decoder output
     */
    public void startOutput();
    
    /**
     * close Video decoder output
     */
    public void stopOutput();
    
    /**
     * set Video Aspect ratio and zoom mode
     * @param ratioMode
     */
    public void setRatioMode(int ratioMode);
    
    /**
     * 
     * @return display video size
     */
    public int[] getVideoDisplaySize();
}

/*
 * Callback for system events; type 0 reports the initialized or released action with an int.
 */
package com.galnovan.idtv;

public interface IdtvListener {
    public final static int TYPE_SYS_EVENT          = 0;
    public final static int ACTION_SYS_INITED       = 0;
    public final static int ACTION_SYS_RELEASED     = 1;
    
    void OnIdtvEvent(int type, int action, int data);
}

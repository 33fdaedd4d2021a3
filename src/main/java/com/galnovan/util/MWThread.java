/*
 * Thread that carries an MWRunnable and three opaque parameters and, when started, passes itself
 * and them to the callback; with a null runnable the thread ends at once.
 */
package com.galnovan.util;

public class MWThread extends Thread {

        MWRunnable runnable = null;
        Object param1, param2, param3;
  public MWThread(MWRunnable runnable, Object param1, Object param2, Object param3) {
      this.runnable = runnable;
      this.param1 = param1;
      this.param2 = param2;
      this.param3 = param3;
  }

  public void run() {
	if(this.runnable != null)
      this.runnable.run(this, param1, param2, param3);
  }

}

/*
 * Declares 3D display control: support check, a mode from the X3D_MODE_ constants (1 to 4), a
 * 3D-to-2D switch using 1 for on and 2 for off, and a depth value.
 */
package com.galnovan.idtv.x3d;

public interface X3DSetting {
	public static final int X3D_MODE_CLOSE = 1;
	public static final int X3D_MODE_LR    = 2;
	public static final int X3D_MODE_TB    = 3;
	public static final int X3D_MODE_AUTO  = 4;

	public static final int X3D_3TO2MODE_ON = 1;
	public static final int X3D_3TO2MODE_OFF = 2;

	// 是否支持3D
	public boolean isSupport3D();
	
	// 获取3D模式
	public int getX3DMode();
	/*
	 * 说明： 
	 * 	给定x3d模式
	 * 参数：
	 * 	见 X3D_MODE_  定义
	 */
	public void setX3DMode(int x3dmode);
	
	// 返回3D转2D开关
	public int getX3DModeOf3To2();
	// 设置3D转2D开关
	public void setX3DModeOf3To2(int x3dmode);
	
	// 模式深度
	public int getX3DDepth();
	// 设置模式深度
	public void setX3DDepth(int percent24);
}

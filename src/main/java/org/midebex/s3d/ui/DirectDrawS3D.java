/*
 * Provides a single stereoscopic drawing object, created at class load only when the system
 * profile reports full or limited stereoscopic support; its drawing methods do not draw.
 */
package org.midebex.s3d.ui;

import com.draratro.bdjstack.core.SysProfile;

import java.awt.Image;
import java.awt.Rectangle;

public class DirectDrawS3D 
{
	static private DirectDrawS3D singleton;
	
	static
	{
		if(SysProfile.supportsStereoBDJ(SysProfile.FULL_3D | SysProfile.LIMITED_3D))
		{
			singleton = new DirectDrawS3D();
		}
		else
		{
			singleton = null;
		}
	}
	
	protected DirectDrawS3D() 
	{
	}
	
	/**
	 * Both drawing methods throw IllegalStateException whatever their arguments.
	 */
	public void drawStereoscopic(Image leftView, int leftx, int lefty, Rectangle leftClip[], Image rightView,int rightx, int righty, Rectangle rightClip[]) 
	{
		throw new IllegalStateException("not supported");
	}
	
	
	public void drawStereoscopicImages(Image leftViews[], int leftx[], int lefty[], Rectangle[] leftClips, Image rightViews[], int rightx[], int righty[], Rectangle[] rightClips)
	{
		throw new IllegalStateException("not supported");
	}	
	
	/**
	 * Returns null when stereoscopic support is absent, so callers must check the result before
	 * use.
	 */
	public static DirectDrawS3D getInstance() 
	{
		return singleton;
	}
}

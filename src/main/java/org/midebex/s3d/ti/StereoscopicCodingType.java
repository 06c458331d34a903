/*
 * Defines the stereoscopic MVC coding type, created once at class load only when the system
 * profile supports full or limited stereoscopic playback.
 */
package org.midebex.s3d.ti;

import com.draratro.bdjstack.core.SysProfile;

public class StereoscopicCodingType 
{
	/**
	 * Null when stereoscopic support is absent, so callers must check it before use.
	 */
	public static org.bluray.ti.CodingType MPEG4_MVC_VIDEO;
	
	static {
		
		if(SysProfile.supportsStereoBDJ(SysProfile.FULL_3D | SysProfile.LIMITED_3D))
		{
			MPEG4_MVC_VIDEO = new CodingType("MPEG4_MVC_VIDEO");
		}
		else
		{
			MPEG4_MVC_VIDEO = null;
		}
		
	}
	
	protected StereoscopicCodingType() 
	{
	}

	static class CodingType
	extends org.bluray.ti.CodingType
	{

		/**
		 * 新しい<code>CodingType</code>を構築します:
		 *
		 * アトリビュート<code>name</code>は新しく作成されたインスタンスの名前へ設定されます。
		 * 発生した<code>getName()</code>の呼び出しは<code>name</code>を返します。
		 *
		 * @param name この<code>CodingType</code>の名前
		 */
		public CodingType(String name) 
		{
			super(name);
		}
	}
}

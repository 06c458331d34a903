/*
 * Boots the disc-player Java stack: a static initializer sets up a shutdown hook, system
 * properties and content-type mapping, and start then brings up the native core and each subsystem
 * in a fixed order. start reads the profile from SysProfile to publish capability properties,
 * installs the security manager, policy and protection-domain builder, prepares a temporary
 * directory and registers the file-system factories before the graphics, event, disc and
 * application singletons are created. Much of the later work reads system properties written
 * earlier, so the order of steps matters. A static flag under the class lock makes start run its
 * body at most once to completion.
 */
package com.draratro.bdjstack.init;

import com.draratro.bdjstack.core.SysProfile;
import com.draratro.bdjstack.javax.media.controls.PlaybackControlEngine;
import com.draratro.bdjstack.javax.media.controls.VideoSystem;
import com.draratro.bdjstack.org.bluray.ti.DiscManagerImpl;
import com.draratro.bdjstack.security.BdjPolicyImpl;
import com.draratro.bdjstack.security.BdjSecurityManager;
import com.draratro.bdjstack.security.cert.RootCertManager;
import com.draratro.bdjstack.security.pdbuilder.PDBuilderImpl;
import com.draratro.gemstack.core.PDBuilder;
import com.draratro.gemstack.org.dvb.application.AppsDatabaseImpl;
import com.draratro.gemstack.org.havi.ui.HBackgroundImageDecoder;
import com.draratro.gemstack.resources.ResourceManager;
import com.draratro.mhpstack.debug.DebugOutput;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Properties;

import org.dvb.event.EventManager;
import org.havi.ui.HSceneFactory;

public class Init {

    static {
        // Runs once, when the class is first initialized, and with this class's own permissions,
        // so callers of start need none of them.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
		initShutdownHook();
		// Properties must be in place before start runs, since start reads them throughout.
		initProperties();
        initFileNameMap();
		return null;
            }
        });
    }

	/**
	 * Set only on the final line of start, so if any step throws, a later call reruns the whole
	 * sequence from the beginning.
	 */
	private static boolean initialized = false;

	public static synchronized void start(boolean verbose, String[]args) {

		if (initialized) {
			return;
		}
			// The native layer is bound first, as startCore and enableStdio below are native.
			initJni();
			// Only the first argument is examined; the verbose parameter is passed to startCore
			// and does not turn on debug output.
			if (args.length > 0 && args[0].equals("-verbose")) {
				DebugOutput.initFromFile(System.getProperty("java.home", "") + "debug.ini");
				enableStdio(true);
			}

			startCore(verbose);
			
			// Every later SysProfile query depends on this call.
			SysProfile.init();
			if(SysProfile.getProfile() == 1)
			{
				// Indices 0, 1 and 2 are published as major, minor and micro.
				int versions[] = SysProfile.getVersion();
				System.setProperty("bluray.p1.version.major", String.valueOf(versions[0]));
				System.setProperty("bluray.p1.version.minor", String.valueOf(versions[1]));
				System.setProperty("bluray.p1.version.micro", String.valueOf(versions[2]));
			}
			else if(SysProfile.getProfile() == 2 || SysProfile.getProfile() == 5)
			{
				System.setProperty("bluray.profile.2", "YES");
				System.setProperty("mhp.profile.interactive_broadcast", "YES");
				System.setProperty("mhp.profile.internet_access", "YES");
				System.setProperty("aacs.bluray.online.capability", "YES");
			}
			
			if(SysProfile.getProfile() == 5)
				System.setProperty("bluray.profile.5", "YES");

			if(SysProfile.supportsStereoBDJ(SysProfile.FULL_3D))
			{
				System.setProperty("bluray.memory.images","128974848");
				System.setProperty("bluray.memory.audio_plus_img","135790592");
			}
			
			// Sets -1 only when no property value has been given otherwise; the parse below then
			// reads it back.
			if(!SysProfile.supportsVFS())
				System.setProperty("bluray.localstorage.level", "-1");

			System.setProperty("java.awt.event.KeyEvent.supportMask", "7");
			
			try
			{
				// A missing property makes parseInt throw NumberFormatException, leaving
				// storageLevel at its prior value.
				SysProfile.storageLevel = Integer.parseInt(System.getProperty("bluray.localstorage.level"));
			}
			catch(NumberFormatException e)
			{
				e.printStackTrace();
			}

	
			// The security manager and policy are installed before any application-facing
			// subsystem is created.
			BdjSecurityManager.init();
			
			if(SysProfile.supportsNewPermission())
			{
				Policy.setPolicy(new BdjPolicyImpl());
			}
			
			PDBuilder.set(new PDBuilderImpl());
			
			ResourceManager.init();
			
			// for benchmark application
			String srcPath = System.getProperty("sony.bdj.benchmark.src");
			String dstPath = System.getProperty("sony.bdj.benchmark.dst");
			
			if(srcPath != null && dstPath != null)
			{
				copyFile(srcPath, dstPath);
			}
			
			/*
			 * temporary directory under the binding unit root or the persistent root
			 */
			String dirName;
			try
			{
				// Binding unit root only with network access and a positive storage level;
				// otherwise the persistent root is used.
				if(SysProfile.supportsNetworkAccess() && SysProfile.storageLevel > 0)
				{
					dirName = RootCertManager.getOriginalBindingunitRoot() + "/javatmp";
					// Each branch calls initTmpDir, which also points java.io.tmpdir at the
					// directory.
					initTmpDir(dirName);
				}
				else
				{
					dirName = RootCertManager.getOriginalPersistentRoot() + "/javatmp";
					initTmpDir(dirName);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			com.draratro.gemstack.io.factories.Init.init();
		
			com.draratro.gemstack.io.factories.ps.Init.init();
			
			if(SysProfile.supportsVFS())
			{
				com.draratro.gemstack.io.factories.bu.Init.init();
			}
			
			// The playback engine is created only when the media prefix property is unset or names
			// this stack's own package.
			if(System.getProperty("sony.jmf.prefix", "com.draratro.bdjstack.javax").equals("com.draratro.bdjstack.javax"))
			{
				PlaybackControlEngine.getInstance();
			}

			// Graphics and event singletons are skipped when sony.gfx is anything other than
			// "true".
			if(System.getProperty("sony.gfx", "true").equals("true"))
			{
				HSceneFactory.getInstance();
				EventManager.getInstance();
				try {
					VideoSystem.getInstance().setBackgroundDeviceColor(0, 0, 0);		
				} catch(Exception e) {
					e.printStackTrace();
				}		
			}
			
			com.draratro.bdjstack.org.dvb.event.Init.init();
	
			DiscManagerImpl.getInstance();

			AppsDatabaseImpl.getInstance();

			// The port is read with Integer.getInteger, so a value that is not a number makes
			// intValue throw inside the new thread, not in start.
			if(System.getProperty("sony.logging.port") != null)
			{
				// Runs on its own thread, so start goes on without waiting for the socket setup.
				new Thread(new Runnable() {
					public void run()
					{
						enableStdio(true);
						initLogSocket(Integer.getInteger("sony.logging.port").intValue());
					}
				}).start();
			}
			
			HBackgroundImageDecoder.getInstance();
		// Reached only if no earlier step threw.
		initialized = true;

	
	}

	public static void start() {
		// Empty arguments, so verbose output stays off.
		start(false, new String[0]);
	}

	static private void initShutdownHook() {
            java.lang.Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    // Calls the native cleanup when the runtime shuts down.
                    cleanup();
                }
            });
        }

	private native static void cleanup();
	private native static void initJni();
	private native static void startCore(boolean drawDefaultWindow);
	private native static void enableStdio(boolean enable);
	private native static void initLogSocket(int listenPort);
	
	private static void initProperties()
	{
		Properties defaultProps = new Properties();
		// An unset property gives an empty path, which then goes to the jar fallback below.
		File file = new File(System.getProperty("sony.bdjstack.properties", ""));
		
		try
		{
			if (file.exists())
			{
				FileInputStream in = new FileInputStream(file);
				defaultProps.load(in);
				in.close();
				checkProperties(defaultProps);
				// A readable file wins; if reading it throws, the bundled resource is tried
				// instead.
				return;
			}
		}
		catch (IOException e)
		{
		}
		
		//Use jar file to get default properties
		URL url = Init.class.getResource("/sony.bdjstack.properties");
		
		if (url != null)
		{
			try
			{
				InputStream in = url.openStream();
				defaultProps.load(in);
				in.close();
				checkProperties(defaultProps);
			}
			catch (IOException e)
			{
			}
		}
	}
	
	private static void checkProperties(Properties defaultProps)
	{
		String key;
		Enumeration e = defaultProps.propertyNames();
		
		while (e.hasMoreElements())
		{
			key = (String) e.nextElement();
			
			// Defaults fill only keys not already set, so values given on the command line take
			// priority.
			if(System.getProperty(key) == null)
				System.setProperty(key, defaultProps.getProperty(key));
		}

		try
		{
			// An unset root resolves to the current directory's canonical path.
			File file = new File(System.getProperty("bluray.vfs.root", ""));
			String p = file.getCanonicalPath();
			// Only the VFS root gets a trailing separator; the persistent and binding unit roots
			// do not.
			if(!p.endsWith(File.separator))
				p += File.separator;
			System.setProperty("bluray.vfs.root", p);
			file = new File(System.getProperty("dvb.persistent.root", ""));
			p = file.getCanonicalPath();
			System.setProperty("dvb.persistent.root", p);
			file = new File(System.getProperty("bluray.bindingunit.root", ""));
			p = file.getCanonicalPath();
			System.setProperty("bluray.bindingunit.root", p);
		}
		catch(IOException ioe) {}

		String proxyHost =System.getProperty("http.proxyHost");
		String proxyPort =System.getProperty("http.proxyPort");
		// HTTP proxy settings are mirrored to HTTPS only when present.
		if(proxyHost != null) {
			System.setProperty("https.proxyHost", proxyHost);
		}
		if(proxyPort != null) {
			System.setProperty("https.proxyPort", proxyPort);
		}
	}

    private static void initFileNameMap(){
            // URLConnection.getContentTypeFor() customization
            URLConnection.setFileNameMap(new FileNameMap() {
                public String getContentTypeFor(String filename) {
                    String content = null;
                    // Suffix matching is case-sensitive, so "A.TXT" is not mapped; any other name
                    // gets null.
                    if(filename.endsWith(".txt"))
                        content = "text/dvb.utf8";
                    else if(filename.endsWith(".drip"))
                        content = "video/dvb.mpeg.drip";
                    else if(filename.endsWith(".gif"))
                        content = "image/gif";
                    else if(filename.endsWith(".jpg"))
                        content = "image/jpeg";
                    else if(filename.endsWith(".png"))
                        content = "image/png";
                    else if(filename.endsWith(".mpg"))
                        content = "video/mpeg";
                    
                    return content;
                }
            });            
         }
    
    private static void copyFile(String srcPath, String dstPath)
    {		
		File bmFile = new File(srcPath);
		
		if(!bmFile.exists())
			return;
		
		// Example: "/a/b/c.bin" gives directory "/a/b" and parent "/a"; a path with fewer than two
		// slashes throws StringIndexOutOfBoundsException.
		String dirPath = dstPath.substring(0, dstPath.lastIndexOf("/"));
		String parentDirPath = dirPath.substring(0, dirPath.lastIndexOf("/"));
		File dirFile = new File(dirPath);
		File parentDirFile = new File(parentDirPath);
		
		if(!parentDirFile.exists())
			parentDirFile.mkdir();
		if(!dirFile.exists())
			dirFile.mkdir();
		
		DataInputStream inputStream = null;
		FileOutputStream outputStream = null;
		
		try
		{
			// The whole source file is read into memory in one buffer sized from its length.
			byte[] buf = new byte[(int)bmFile.length()];
			inputStream = new DataInputStream(new FileInputStream(srcPath));
			inputStream.readFully(buf);
			outputStream = new FileOutputStream(dstPath);
			outputStream.write(buf);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(inputStream != null)
					inputStream.close();
				if(outputStream != null)
					outputStream.close();
			}
			catch(Exception ignore) 
			{ 
			}
		}
    }
    
    private native static void removeFiles(String dirPath);
      
    private static void initTmpDir(String targetDirName)
    {
    	File targetDir = new File(targetDirName);
    	
		if (targetDir.exists()) {
			// An existing directory is emptied natively; a missing one is created.
			removeFiles(targetDirName);
		} else {
			targetDir.mkdir();
		}
		
		System.setProperty("java.io.tmpdir", targetDir.toString());
    }
}

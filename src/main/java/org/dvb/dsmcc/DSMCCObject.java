/*
 * DSMCCObject treats a DSM-CC path as a java.io.File and splits it into a jar path (baseJar) and
 * an entry path inside that jar (pathSeg). synchronousLoad accepts only jars under /dsm/ or the
 * application base path. It maps /dsm/ jars outside /dsm/app_base/ to BDMV/JAR/ under the
 * bluray.vfs.root property, then marks the entry as a stream or stream event from two
 * comma-separated manifest lists. The File queries load first and answer false or null when
 * loading fails, and the mutating File operations return false. asynchronousLoad runs the same
 * load on a queued task and reports one event to the listener; unload releases what the load
 * acquired. getSigners reopens the jar with verification and groups the entry's certificates into
 * chains.
 */
package org.dvb.dsmcc;

import com.draratro.bdjstack.core.URLClassPath;
import com.draratro.mhpstack.mhpsupport.listener.ListenerManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class DSMCCObject 
extends java.io.File
{

	/**
	 * Retrieval Mode として使用し、サービス情報からオブジェクトの種類を決定し、そのあとで下記動作します:
	 * <P>
	 * ストリームとして識別されたファイルの場合、キャッシュ またはストリームのいずれかから取得し、すべてが DSM-CC 準拠の仕様 TR 102 006 として定義されています。
	 * <P>
	 * 非ストリームとして識別されたファイルの場合、<code>loadDirectoryEntry()</code>または <code>loadDirectoryEntry(byte)</code>、もしくは load に列挙されているフラグの一つを使用した場合、File システムに現在あるモジュールにダウンロードします。
	 * file システムにないとすると、オブジェクトキャロセル内の現在進行中の通常のサイクルからダウンロードされます。
	 * 一方、これらのどのロードメソッドも使用しなかった場合、つまりファイルがファイルシステム内でロードされていない状態であった場合は、<code>load()</code>コールがデジタルストレージメディアコマンド (DSM-CC)仕様の *.ts ベースの DSM-CC ユーザ-ユーザメッセージを発行して、メッセージが送信されてくるのを基地局のメッセージ及び/またはディレーラインからのデータを読み込むために待ちます。
	*/
	public static final int FROM_CACHE = 1;

	/**
	 * Retrieval Mode として使用し、サービス情報からオブジェクトの種類を決定し、そのあとで下記動作します:
	 * <P>
	 * ストリームとして識別されたファイルの場合、キャッシュ またはストリームのいずれかから取得し、すべてが DSM-CC 準拠の仕様 TR 102 006 として定義されています。
	 * <P>
	 * 非ストリームとして識別された DSM-CC ファイルの場合、<code>loadDirectoryEntry()</code>または <code>loadDirectoryEntry(byte)</code>、もしく load に列挙されているフラグの一つを使用した場合、DSM-CC ファイルシステムに現在あるモジュールにダウンロードします。
	 * DSM-CC ファイルシステムにないとすると、オブジェクトキャロセル内の現在進行中の通常のサイクルからダウンロードされます。
	 * <P>
	 * ストリームイベントとして識別されたファイルの場合、ストリームから取得します。
	 * <P>
	 * どの場合でも、オブジェクトは該当する extent(導入去)が任意のアプリケーションによりアクセスされていない場合にキャッシュに保持されます。
	 * それ以外の場合はデフォルトの方法に戻ります。
	*/
	public static final int FROM_CACHE_OR_STREAM = 2;

	/**
	 * Retrieval Mode として使用し、サービス情報に基づきオブジェクトタイプを決定し、以下の動作を実行します:
	 * <P>
	 * ストリームファイルとして識別された場合は、ストリームから取得します、
	 * ファイルであることが判っている場合は、オブジェクトキャロセルの該当するエンティティからダウンロードします。
	 * */
	public static final int FROM_STREAM_ONLY = 3;

	/**
	 * Set by synchronousLoad when the entry appears in a manifest list, and cleared by unload.
	 */
	private boolean isStream = false;
	private boolean isStreamEvent = false;
	/**
	 * True only after synchronousLoad finishes without an exception, so later calls return at once
	 * instead of reopening the jar.
	 */
	private boolean loaded = false;
	private boolean loading = false;
	/**
	 * Created on each successful load and unregistered by unload.
	 */
	private Cleanup cleanup;  
	private ListenerManager lm = new ListenerManager(false, 0);
	/**
	 * Read once at class initialisation inside doPrivileged so the property read is not limited by
	 * the calling code's permissions; it is empty when the property is unset.
	 */
	private static String vfsRoot =(String)java.security.AccessController.doPrivileged( new PrivilegedAction(){
		public Object run() {
			return System.getProperty( "bluray.vfs.root", "" );
		}
	});


	/**
	 * Holds the mapped jar name only when this object's FileCacheManager.load call returned true,
	 * so unload and Cleanup release only what this object acquired.
	 */
	private String cachedJar = null;
	/**
	 * Created lazily by loadDirectoryEntry and also consulted by isObjectKindKnown.
	 */
	private org.dvb.dsmcc.DSMCCObject parent = null;	

	/**
	 * For "/dsm/a.jar/img/x.png", baseJar is "/dsm/a.jar" and pathSeg is "img/x.png"; for a
	 * relative "img/x.png", baseJar is the application base path and pathSeg is the name
	 * unchanged.
	 */
	private String  baseJar, pathSeg;

	//******************************************************************
	public DSMCCObject(String pathname){
		super(pathname);

		// Absolute paths are split at the jar name, while relative ones resolve against the
		// current application context's base path.
		if(pathname.startsWith("/")){
			this.baseJar = getBaseJar(pathname);
			this.pathSeg = getPathSeg(pathname);
		}
		else{
			this.baseJar = com.draratro.gemstack.core.CoreAppContext.getContext().getBasePath();
			this.pathSeg = pathname;
		}
	}

	//******************************************************************
	public DSMCCObject(String parent, String child){
		super(parent, child);

		if(parent.startsWith("/")){
			this.baseJar = getBaseJar(parent);
			// A separator is inserted after a segment that lacks one; for example, parent
			// "/dsm/a.jar/img" and child "x.png" give pathSeg "img/x.png".
			String seg = getPathSeg(parent);
			this.pathSeg = (seg.equals("") || seg.endsWith("/")) ? seg+child : seg+"/"+child;
		}
		else{
			this.baseJar = com.draratro.gemstack.core.CoreAppContext.getContext().getBasePath();
			this.pathSeg = parent+"/"+child;
		}
	}

	//******************************************************************
	public DSMCCObject(org.dvb.dsmcc.DSMCCObject parent, String child){
		// The parent is used only through its path string, so the child's split is computed the
		// same way as in the two-string constructor.
		super(parent.getPath(), child);

		String ppath = parent.getPath();

		if(ppath.startsWith("/")){
			this.baseJar = getBaseJar(ppath);
			String seg = getPathSeg(ppath);
			this.pathSeg = (seg.equals("") || seg.endsWith("/")) ? seg+child : seg+"/"+child;
		}
		else{
			this.baseJar = com.draratro.gemstack.core.CoreAppContext.getContext().getBasePath();
			this.pathSeg = ppath+"/"+child;
		}
	}

	/**
	 * Cuts after the first ".jar" ("/dsm/a.jar/b" gives "/dsm/a.jar"), or appends ".jar" when
	 * there is none ("/dsm/app" gives "/dsm/app.jar").
	 */
	private static String getBaseJar(String fullPath){
		int idx = fullPath.indexOf(".jar");
		if(idx == -1){
			return fullPath+".jar";
		}
		return fullPath.substring(0, idx+4);
	}

	/**
	 * Returns the text after the first ".jar/", or "" when the path names the jar itself, as for
	 * "/dsm/a.jar".
	 */
	private static String getPathSeg(String fullPath){
		int idx = fullPath.indexOf(".jar/");
		if(idx == -1){
			return "";
		}
		return fullPath.substring(idx+5);
	}

	//******************************************************************
	public boolean isLoaded(){
		return loaded;
	}

	//******************************************************************
	public boolean isStream(){
		return isStream;
	}

	//******************************************************************
	public boolean isStreamEvent(){
		return isStreamEvent;
	}

	//******************************************************************
	public boolean isObjectKindKnown(){
		// The kind counts as known once this object or its parent directory has been loaded.
		if(isLoaded()){
			return true;
		}
		if(parent != null && parent.isLoaded()){
			return true;
		}
		return false;
	}

	//******************************************************************
	public void synchronousLoad()
	throws InvalidFormatException, 
	InterruptedIOException, 
	MPEGDeliveryException, 
	ServerDeliveryException, 
	InvalidPathNameException, 
	NotEntitledException, 
	ServiceXFRException, 
	InsufficientResourcesException {

		if(isLoaded()){
			return;
		}
		loading = true;

		// /dsm/ 配下か、アプリのベースパスでなければエラーとする。
		if(!baseJar.startsWith("/dsm/") && !baseJar.equals(com.draratro.gemstack.core.CoreAppContext.getContext().getBasePath())){
			throw new InvalidPathNameException();
		}
		// Calls File.exists directly, because the overridden exists would call synchronousLoad
		// again.
		boolean fileExistence = super.exists();

		if(!fileExistence){
			throw new InvalidPathNameException();
		}

		try{
			String baseName = baseJar;

			// "/dsm/a.jar" becomes vfsRoot + "BDMV/JAR/a.jar", while paths under /dsm/app_base/
			// and the application base path are opened as given.
			if ( baseName.startsWith( "/dsm/" ) && !baseName.startsWith( "/dsm/app_base/" ) ) {
				baseName = new StringBuffer().append( vfsRoot ).append("BDMV/JAR/").append( baseName.substring( 5 ) ).toString();
			}
			
			if ( !com.draratro.bdjstack.core.AppCacheManager.isLoaded( baseName ) ) {	//	アプリ起動中のキャッシュファイルからの読み出しではない場合
				if ( com.draratro.bdjstack.org.dvb.dsmcc.FileCacheManager.load( baseName ) ) {
					cachedJar = baseName;
				}
			}

			// The manifest is only read here, so signature verification is off; getSigners reopens
			// the jar with it on.
			boolean verifying = false;

			java.util.jar.JarFile jf = null;
			// An application base path may continue past its jar, as in "x.jar/res"; only the part
			// up to ".jar" is opened.
			int _endIdx = baseName.indexOf(".jar/");
			if(_endIdx == -1){
				jf = new java.util.jar.JarFile(baseName, verifying);
			}
			else{
				jf = new java.util.jar.JarFile(baseName.substring(0,_endIdx+4), verifying);
			}					

			java.util.jar.Manifest mf = jf.getManifest();
			// A jar without a manifest has no attributes, so its entries are plain files.
			java.util.jar.Attributes ma = (mf != null) ? mf.getMainAttributes() : new java.util.jar.Attributes();

			String signingPathname;
			// Manifest names are matched against the full entry path in the jar, so with base path
			// "/a/b.jar/res" and pathSeg "x.png" the name compared is "res/x.png".
			if(this.baseJar.equals(com.draratro.gemstack.core.CoreAppContext.getContext().getBasePath())){
				String temp = getPathSeg(this.baseJar);
				if(!temp.equals("")){
					temp += "/";
				}
				signingPathname = temp+this.pathSeg;
			}
			else{
				signingPathname = this.pathSeg;
			}

			String desc = ma.getValue("DSMCC-StreamDescription");
			if(desc != null){
				// Tokens are compared exactly, without trimming, so a listed " x.png" with a
				// leading space does not match "x.png".
				java.util.StringTokenizer st = new java.util.StringTokenizer(desc, ",");
				while (st.hasMoreTokens()) {
					if(signingPathname.equals(st.nextToken())){
						isStream = true;
					}
				}
			}

			// An entry listed for trigger signalling is also treated as a stream.
			String sign = ma.getValue("DSMCC-TriggerSignalling");
			if(sign != null){
				java.util.StringTokenizer st = new java.util.StringTokenizer(sign, ",");
				while (st.hasMoreTokens()) {
					if(signingPathname.equals(st.nextToken())){
						isStream = true;
						isStreamEvent = true;
					}
				}
			}
			jf.close();
		}
		catch(IOException ioe){
			// Any I/O failure, such as a missing jar, surfaces as an MPEG delivery failure and
			// leaves loaded false.
			throw new MPEGDeliveryException();
		}

		// Registered under the current application's key; its cleanup releases the cached jar if
		// unload has not already done so.
		cleanup = new Cleanup();

		loading = false;
		loaded = true;
	}

	//******************************************************************
	private class Cleanup extends com.draratro.mhpstack.mhpsupport.appsupport.AppObject {
		Cleanup(){
			this.registerCleanup(com.draratro.gemstack.core.CoreAppContext.getContext().getAppKey());
		}

		public void cleanup(int appKey){
			if(cachedJar != null){
				com.draratro.bdjstack.org.dvb.dsmcc.FileCacheManager.unload(cachedJar);
				cachedJar = null;
			}
		}
	}

	//******************************************************************
	public static boolean prefetch(String pathname, byte flags){
		// Returns false for any arguments.
		return false;
	}

	//******************************************************************
	public static boolean prefetch(org.dvb.dsmcc.DSMCCObject parent, String pathname, byte flags){
		return false;
	}

	//******************************************************************
	public void abort() throws NothingToAbortException{
		// Throws when the object is already loaded or no load is in progress.
		if(isLoaded()){
			throw new NothingToAbortException();
		}
		if(!loading){
			throw new NothingToAbortException();
		}
	}

	//******************************************************************
	public void loadDirectoryEntry(AsynchronousLoadingEventListener listener)
	throws InvalidPathNameException{

		// Loads the parent directory rather than this entry, so the listener receives the parent's
		// event; "/dsm/a.jar/img/x.png" loads "/dsm/a.jar/img". An existing parent object is
		// reused.
		String path = this.getPath();

		if(baseJar.startsWith("/dsm/") || baseJar.equals(com.draratro.gemstack.core.CoreAppContext.getContext().getBasePath()) ){
			// 親ディレクトリを非同期にロードする。
			try{
				// A path with no separator makes substring throw; the error is printed and reported
				// as an invalid path.
				String parentPath = path.substring(0,path.lastIndexOf(File.separatorChar));
				if(parent == null){
					parent = new org.dvb.dsmcc.DSMCCObject(parentPath);
				}
				parent.asynchronousLoad(listener);
			}
			catch(Throwable th){
				th.printStackTrace();
				throw new InvalidPathNameException(path);
			}

		}
		else{
			throw new InvalidPathNameException(path);
		}
	}

	//******************************************************************
	public void setRetrievalMode(int mode)
	{
		// mode 指定は　以下のいずれか古定。
		// 1. org.dvb.dsmcc.DSMCCObject.FROM_CACHE
		// 2. org.dvb.dsmcc.DSMCCObject.FROM_CACHE_OR_STREAM
		// 3. org.dvb.dsmcc.DSMCCObject.FROM_STREAM_ONLY

		if(FROM_CACHE == mode || FROM_CACHE_OR_STREAM == mode || FROM_STREAM_ONLY == mode){
			//	to nothing
		}
		else{
			// Only the three retrieval-mode constants pass; any other value, such as 0 or 4,
			// throws here.
			throw new java.lang.IllegalArgumentException();
		}
	}

	//******************************************************************
	public X509Certificate[][] getSigners(){
		// Unlike the overload, this one does not load on demand; a failure inside the overload is
		// printed and yields an empty array.
		if(!isLoaded()){
			return null;
		}

		try{
			return getSigners(false);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return new X509Certificate[0][];
	}

	//******************************************************************
	public X509Certificate[][] getSigners(boolean checkKeyStore)
	throws InvalidFormatException, 
	InterruptedIOException, 
	MPEGDeliveryException, 
	ServerDeliveryException, 
	InvalidPathNameException, 
	NotEntitledException, 
	ServiceXFRException, 
	InsufficientResourcesException {
		if(!isLoaded()){
			synchronousLoad();
		}

		ArrayList certChains = new ArrayList();	//	ArrayList<ArrayList<X509Certificate>>

		try{
			String baseName = baseJar;
			if ( baseName.startsWith( "/dsm/" ) && !baseName.startsWith( "/dsm/app_base/" ) ) {
				baseName = new StringBuffer().append( vfsRoot ).append("BDMV/JAR/").append( baseName.substring( 5 ) ).toString();
			}
			
			java.util.jar.JarFile jf = null;
			int _endIdx = baseName.indexOf(".jar/");
			if(_endIdx == -1){
				// The true flag enables verification, so the entry's certificates become available
				// once it has been read.
				jf = new java.util.jar.JarFile(baseName, true);
			}
			else{
				jf = new java.util.jar.JarFile(baseName.substring(0,_endIdx+4), true);
			}
			java.util.jar.JarEntry je = jf.getJarEntry(pathSeg);

			if(je == null){
				// Thrown inside the try, this is caught below, so the caller gets an empty array
				// rather than the exception.
				throw new InvalidPathNameException();
			}

			// The entry must be read to the end before getCertificates() returns its certificates.

			InputStream is = jf.getInputStream(je);

			byte[] b = new byte[1024];
			while(is.read(b, 0, b.length) != -1);
			is.close();

			// An unsigned entry returns null here and yields an empty array.
			Certificate certs[] = je.getCertificates();
			if(certs == null){
				return new X509Certificate[0][];
			}

			java.net.URL jar = new java.net.URL("file:" + baseName);

			java.net.URL urls[] = {jar};

			URLClassPath ucp = new URLClassPath(urls, true, com.draratro.gemstack.core.CoreAppContext.getContextClassLoader());

			// SHA1 で署名されているかどうかだけを確認する。
			if(!ucp.getResource(pathSeg, false).isSHA1Signed()){
				return new X509Certificate[0][];
			}

			ArrayList chain = null;					//	ArrayList<X509Certificate>

			// Certificates are cut into chains at each self-issued one, whose issuer DN equals its
			// subject DN. For [leaf, ca, root, leaf2, root2] this gives [leaf, ca, root] and
			// [leaf2, root2]; certificates after the last self-issued one are dropped.
			for(int i = 0; i < certs.length ; ++i){

				if(chain == null){
					chain = new ArrayList();
				}

				X509Certificate cert = (X509Certificate)certs[i];
				chain.add(cert);

				if(cert.getIssuerDN().equals(cert.getSubjectDN())){
					if(checkKeyStore){
						// With checkKeyStore, a chain is kept only when RootCertManager.inKeyStore
						// accepts its self-issued end.
						if(com.draratro.bdjstack.security.cert.RootCertManager.inKeyStore(new Certificate[]{certs[i]}))
							certChains.add(chain);
					}
					else{
						certChains.add(chain);
					}
					chain = null;
				}
			}
		}
		catch(Exception e){
			// A failure part-way, such as a certificate that is not X.509, keeps the chains
			// already collected.
			e.printStackTrace();
		}

		//	cert[][]を作成
		X509Certificate dst[][] = new X509Certificate[certChains.size()][];
		for(int i = 0 ; i < certChains.size() ; ++i){
			ArrayList chain = (ArrayList)certChains.get(i);
			dst[i] = (X509Certificate[])chain.toArray(new X509Certificate[0]);
		}

		return dst;
	}

	// java.io.File method

	public boolean canRead(){
		try{
			synchronousLoad();
		}
		catch(Exception e){
			return false;
		}
		return super.canRead();
	}

	/**
	 * Objects are read-only, so writing and the directory and rename operations below all report
	 * failure.
	 */
	public boolean canWrite(){
		return false;
	}

	/**
	 * A path outside the allowed jars, or absent on disk, fails to load and therefore reads as
	 * absent.
	 */
	public boolean exists(){
		try{
			synchronousLoad();
		}
		catch(Exception e){
			return false;
		}
		return super.exists();
	}

	public boolean isDirectory(){
		try{
			synchronousLoad();
		}
		catch(Exception e){
			return false;
		}
		return super.isDirectory();
	}

	public boolean isFile(){
		try{
			synchronousLoad();
		}
		catch(Exception e){
			return false;
		}
		return super.isFile();
	}

	public void addObjectChangeEventListener(ObjectChangeEventListener listener)
	throws InsufficientResourcesException {
	}

	public void removeObjectChangeEventListener(ObjectChangeEventListener listener)
	{
	}


	// java.io.File method
	public String[] list(){
		// Answers null on load failure, the same value File.list gives when it cannot list.
		try{
			synchronousLoad();
		}
		catch(Exception e){
			return null;
		}
		return super.list();
	}

	public boolean mkdir(){
		return false;
	}

	public boolean renameTo(File dest){
		return false;
	}

	public boolean mkdirs(){
		return false;
	}

	/**
	 * Carries one event; doIt hands that event to the listener it is given.
	 */
	class AsynchronousLoadingAction
	implements com.draratro.mhpstack.mhpsupport.listener.Action { 

		public AsynchronousLoadingAction(AsynchronousLoadingEvent evt){
			event = evt;
		}

		private AsynchronousLoadingEvent event;

		public void doIt(Object listener){
			((AsynchronousLoadingEventListener)listener).receiveEvent(event);
		}
	}

	/**
	 * Queued work item that performs one load and reports its outcome.
	 */
	class AsynchronousLoadingThread
	implements com.draratro.mhpstack.mhpsupport.thread.ActionQueueItem {

		public AsynchronousLoadingThread(AsynchronousLoadingEventListener listener, DSMCCObject source){
			this.listener = listener;
			this.source = source;
		}
		private org.dvb.dsmcc.DSMCCObject source;
		/**
		 * Captured when the task is created, so it holds the caller's context rather than that of
		 * the thread that later runs doAction.
		 */
		private com.draratro.gemstack.core.CoreAppContext context 
		= com.draratro.gemstack.core.CoreAppContext.getContext();
		/**
		 * Each task has its own manager, so the listener is registered only for this single load.
		 */
		private com.draratro.mhpstack.mhpsupport.listener.ListenerManager lm 
		= new com.draratro.mhpstack.mhpsupport.listener.ListenerManager(false, 0);
		private AsynchronousLoadingEventListener listener;

		public com.draratro.gemstack.core.CoreAppContext getContext(){
			return context;
		}

		public void doAction(){
			if(listener != null){
				lm.addListener(listener);
			}

			try{
				// Success, invalid-path and MPEG-delivery outcomes each send one event; any other
				// exception is reported as an MPEG delivery failure.
				source.synchronousLoad();
				lm.call(new AsynchronousLoadingAction(new SuccessEvent(source)));
			}
			catch(InvalidPathNameException e){
				lm.call(new AsynchronousLoadingAction(new InvalidPathnameEvent(source)));
			}
			catch(MPEGDeliveryException e){
				lm.call(new AsynchronousLoadingAction(new MPEGDeliveryErrorEvent(source)));
			}
			catch(Exception e){
				// An exception the listener throws on success is no load failure.
				if(!source.isLoaded())
					lm.call(new AsynchronousLoadingAction(new MPEGDeliveryErrorEvent(source)));
			}

			// Removing the listener leaves this task's manager empty once the event has been
			// delivered.
			if(listener != null){
				lm.removeListener(listener);
			}

		}
	}

	//******************************************************************
	public void unload() throws org.dvb.dsmcc.NotLoadedException{
		// Unloading requires a prior successful load; it releases the cache, the loaded parent and
		// the cleanup registration, and clears loaded last.
		if(!isLoaded()){
			throw new org.dvb.dsmcc.NotLoadedException();
		}

		if(cachedJar != null){
			com.draratro.bdjstack.org.dvb.dsmcc.FileCacheManager.unload(cachedJar);
			cachedJar = null;
		}

		if(parent != null && parent.isLoaded()){
			// Unloading the parent recurses up the chain of parents that were created; dropping it
			// lets the next loadDirectoryEntry create a fresh one.
			parent.unload();
			parent = null;
		}

		isStream = false;
		isStreamEvent = false;

		if(cleanup != null ){
			cleanup.unRegisterCleanup();
			cleanup = null;
		}

		loaded = false;
	}

	//******************************************************************
	public void asynchronousLoad (org.dvb.dsmcc.AsynchronousLoadingEventListener listener)
	throws org.dvb.dsmcc.InvalidPathNameException{
		// Returns at once; path and delivery errors reach the listener as events, and a null
		// listener means nobody is told.
		com.draratro.mhpstack.mhpsupport.thread.ThreadManager
		.getInstance().queueAction(
				new AsynchronousLoadingThread(listener, this)
		);
	}

	//******************************************************************
	public java.net.URL getURL(){
		try{
			// Returns null until this object or its parent is loaded.
			if(!isObjectKindKnown()){
				return null;
			}
			// Yields "file:img/x.png" for entries under the application base path,
			// "file:/dsm/a.jar" for a bare jar, and otherwise "file:/dsm/a.jar/img/x.png", built
			// from baseJar rather than the mapped jar.
			if(baseJar.equals(com.draratro.gemstack.core.CoreAppContext.getContext().getBasePath())){
				return new java.net.URL("file:"+pathSeg);
			}
			if(pathSeg == null || pathSeg.equals("")){
				return new java.net.URL("file:"+baseJar);
			}
			return new java.net.URL("file:"+baseJar+"/"+pathSeg);
		}
		catch(Throwable e){
			e.printStackTrace();
		}
		return null;
	}

}

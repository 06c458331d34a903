package com.draratro.bdjstack.security.pdbuilder.prfparser;

import com.draratro.bdjstack.core.SysProfile;
import nanoxml.XMLElement;

import java.net.SocketPermission;
import java.util.Enumeration;
import java.util.PropertyPermission;

/**
 * StandardSecurity PermissionFile parser
 * <ol>
 * <li><pre>
 * &lt;file main="false" library="true"&gt;
 * &lt;network&gt;
 *  &lt;host action="connect, accept"&gt;host_name:port&lt;/host&gt;
 * &lt;/network&gt;
 * &lt;/file&gt;
 * </pre>
 * <li><pre>
 * &lt;file&gt;
 *  &lt;network&gt;
 *  &lt;host action="connect, accept"&gt;host_name:port&lt;/host&gt;
 * &lt;/network&gt;
 * &lt;/file&gt;
 * </pre>
 * </ol>
 *
 */
class network extends PRFElementParser {
    /**
     * Constructor
     */	
    public network () {
	super("network");
    }

    /**
     * parse the network element and its sub 	
     * element and add permissions to <code>PermissionSet</code>.
     * @param elem The <code>network</code> element of 
     *             the PermissionFile
     * @param ps The <code>PermissionSet</code> object 
     */
    public void parse(XMLElement elem, PermissionSet ps) {		
	// Only host children are used, and any other child is ignored. A host missing its content or
	// its action attribute grants nothing.
	Enumeration e = elem.enumerateChildren();
	while (e.hasMoreElements()) {	
	    XMLElement node = (XMLElement)e.nextElement();
	    if ("host".equals(node.getName())) {
		setPermission(ps, node.getContent(), node.getStringAttribute("action"));
	    }
	}
	// Proxy access is added only when the last entry of ps is a SocketPermission. When no host was
	// granted, the proxy is not granted either.
	if(ps.getLast() instanceof SocketPermission)
	    addProxyPermissions(ps);
    }

    /**
     * Create permissions
     * 
     * @param ps Permission Set object
     */
    private void setPermission(PermissionSet ps, String host, String action) {	
	if (host != null && action != null) {
	    // Host grants are dropped when network access is unsupported or the player is not
	    // connected at parse time. This is not re-checked later.
	    if (SysProfile.supportsNetworkAccess() && SysProfile.isNetConnected()) {
		ps.add(new SocketPermission(host, action));
	    }
	}
    }
	
    /**
     * This method adds permissions to read the proxy server system properties
     * and adds SocketPermission for connecting to the proxy server
     * given by http.proxyHost and http.proxyPort.
     * If these properties are changed dynamically by the application,
     * it does not add additional permission so the application will be
     * throwed SecurityException 
     * 
     * @param ps Permission Set object
     */
    private  void addProxyPermissions(PermissionSet ps) {
	
	//permission to read properties
	ps.add(new PropertyPermission("http.proxyHost","read"));
	ps.add(new PropertyPermission("http.proxyPort","read"));
	ps.add(new PropertyPermission("https.proxyHost","read"));
	ps.add(new PropertyPermission("https.proxyPort","read"));
	
	//permission to connect to proxy server
	String proxyHost = System.getProperty("http.proxyHost");
	String proxyPort = System.getProperty("http.proxyPort");
	// A proxy host without a port yields a SocketPermission with no port range, which covers all
	// ports. No https proxy socket is granted, only the right to read its properties.
	if (proxyHost != null) {
	    if (proxyPort != null) {
		proxyHost = proxyHost + ":" + proxyPort;
	    }
	    ps.add(new SocketPermission(proxyHost,"connect,resolve"));
	}
    }
    
}

/*
 * Keeps saved connection details (credentials, server, connection type and a list of path strings)
 * in one static map keyed by string, shared by all code in the process.
 */
package com.galnoria.sync;

import java.util.HashMap;
import java.util.LinkedList;

public class SessionStore {
	
	public static HashMap<String, SessionInfo> sessions = new HashMap<String, SessionStore.SessionInfo>();
	
	public static class SessionInfo {
		
		public String user;
		public String password;
		public String server;
		public LinkedList<String> serverPath = new LinkedList<String>();
		public String connectionType;
		
	}

}

/*
 * Declares two string-keyed maps of CachedFile entries, neither of which is created here.
 */
package com.galnoria.sync.caching;

import java.util.HashMap;

public class FileCache
{
	public HashMap<String, CachedFile> allFiles;
	public HashMap<String, CachedFile> directories;
	
	public static void listFiles()
	{
		
	}
	
	public static void addFile()
	{
	
		
	}

	
}

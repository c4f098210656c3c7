/*
 * Plain record pairing a FileModel with its provider, parent directory and last check time.
 */
package com.galnoria.sync.caching;

import com.galnoria.sync.FileModel;

import java.util.Date;

public class CachedFile
{
	public String provider;
	public FileModel file;
	public Date lastCheck;
	public FileModel parentDir;
	
}

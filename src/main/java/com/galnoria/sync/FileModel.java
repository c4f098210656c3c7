package com.galnoria.sync;

import java.util.Collection;
import java.util.HashMap;

/**
 * You can't stick a File object inside of a SimpleAdapter so we need an intermediate 
 * data encapsulation
 * that can be converted to a hashmap and vice versa.
 * 
 *
 */
public class FileModel {

	public String name;
	public String sha;
	public boolean isDir;
	public long timestamp;
	public int fileType;
	public int size;
	public HashMap<String, FileModel> children = new HashMap<String, FileModel>();
	/**
	 * A model starts as its own parent, so a root can be recognised by getParent() == this instead
	 * of by null.
	 */
	public FileModel parent = this;
	
	
	
	public FileModel(){
		
	}
	
	public FileModel(String name){
		this.name = name;
	}
	
	public void addChild(FileModel nChild)
	{
		nChild.parent = this;
		// Children are keyed by name when added. A second child with the same name replaces the
		// first, and renaming a child later does not re-key it.
		children.put(nChild.name, nChild);
	}
	
	public FileModel getChild(String name)
	{
		return children.get(name);
	}
	
	public Collection<FileModel> getChildren()
	{
		// This is the map's live view, so later addChild calls show up in it.
		return children.values();
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public FileModel getParent()
	{
		return parent;
	}
	
	/**
	 * Serialize this file model into a hash map.
	 */
	public HashMap<String, String> toFileMap()
	{
		HashMap<String, String> tmpMap = new HashMap<String, String>();
		tmpMap.put(RemoteFileClient.FILEMAP_NAME_KEY, name);
		tmpMap.put(RemoteFileClient.FILEMAP_DESC_KEY, name
				+ (isDir ? " (DIR)"
						: " " + RemoteFileClient.getSizeFormatted(size)));

		tmpMap.put(RemoteFileClient.FILEMAP_IS_DIR_KEY, String
				.valueOf(isDir));
		tmpMap.put(RemoteFileClient.FILEMAP_IS_DIR_DESC_KEY, (isDir ? "(DIR)"
				: ""));
		// The size description is written empty here; size and timestamp are the numbers that
		// fromFileMap reads back.
		tmpMap.put(RemoteFileClient.FILEMAP_SIZE_DESC_KEY, "");
		tmpMap.put(RemoteFileClient.FILEMAP_TIMESTAMP_KEY, String.valueOf(timestamp));
		tmpMap.put(RemoteFileClient.FILEMAP_SIZE_KEY, String.valueOf(size));
		
		return tmpMap;
	}
	
	
	
	public static FileModel fromFileMap(HashMap<String, String> fileMap)
	{
		FileModel newModel = new FileModel();
		
		newModel.name = fileMap.get(RemoteFileClient.FILEMAP_NAME_KEY);
		// A missing or non-"true" value gives false.
		newModel.isDir = Boolean.valueOf(fileMap.get(RemoteFileClient.FILEMAP_IS_DIR_KEY));
		// parseLong and parseInt throw NumberFormatException on missing or empty values. A size
		// above Integer.MAX_VALUE also fails.
		newModel.timestamp = Long.parseLong(fileMap.get(RemoteFileClient.FILEMAP_TIMESTAMP_KEY));
		newModel.size = Integer.parseInt(fileMap.get(RemoteFileClient.FILEMAP_SIZE_KEY));
		return newModel;
	}
}

/*
 * Holds one recent-file entry and converts it to and from one line of name, absolute path and
 * cursor position, each followed by a semicolon.
 */
package com.galnoria.editor;

import java.io.File;
import java.util.Date;

public class FileHistoryInfo {

	public File file;
	public Date fileOpenedDate;
	public int filePosition;
	
	public String saveToString() {
		String fileInfo = "";
		fileInfo += file.getName() 				+ ";";
		fileInfo += file.getAbsolutePath() 	+ ";";
		fileInfo += String.valueOf(filePosition)+ ";";
		fileInfo += "\n";
		
		return fileInfo;
	}
	
	public static FileHistoryInfo loadFromString(String data) {
		FileHistoryInfo fileInfo = new FileHistoryInfo();
		String[] info = data.split(";");
		// Only the path and position are read back; the opened date stays null.
		fileInfo.file = new File(info[1]);
		fileInfo.filePosition = Integer.valueOf(info[2]);
		return fileInfo;
	}
	
}

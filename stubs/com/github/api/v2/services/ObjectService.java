package com.github.api.v2.services;

import com.github.api.v2.schema.Tree;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GitHub library's object service (see GitHubServiceFactory). An object's id is
 * its slash-separated path in the repository; a tree lists every file and folder below its own
 * folder, and an object's content is the file's bytes; storing content writes that file.
 */
public class ObjectService extends GitHubService {

	public List<Tree> getTree(String owner, String repo, String sha) {
		List<Tree> entries = new ArrayList<Tree>();
		addEntries(new File(repository(owner, repo), sha), sha.length() == 0 ? "" : sha + "/", entries);
		return entries;
	}

	private static void addEntries(File dir, String prefix, List<Tree> entries) {
		for (File file : sorted(dir)) {
			String path = prefix + file.getName();
			entries.add(new Tree(path, file.isDirectory() ? Tree.Type.TREE : Tree.Type.BLOB, path));
			if (file.isDirectory()) {
				addEntries(file, path + "/", entries);
			}
		}
	}

	public InputStream getObjectContent(String owner, String repo, String sha) {
		try {
			return new FileInputStream(new File(repository(owner, repo), sha));
		} catch (IOException e) {
			throw new GitHubException("Object not found: " + sha);
		}
	}

	public void storeObjectContent(String owner, String repo, String path, InputStream content) {
		try {
			Files.copy(content, new File(repository(owner, repo), path).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new GitHubException("Cannot store " + path + ": " + e.getMessage());
		}
	}
}

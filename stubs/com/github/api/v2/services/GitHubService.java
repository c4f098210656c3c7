/*
 * Repositories here are folders under the directory in github.repositories.dir, and the login is
 * only stored; the library instead asks GitHub over the network and signs its requests with the
 * login.
 */
package com.github.api.v2.services;

import com.github.api.v2.schema.Repository;
import com.github.api.v2.services.auth.LoginPasswordAuthentication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the GitHub library's service base (see GitHubServiceFactory): the local folder of
 * repositories and the signed-in user.
 */
public abstract class GitHubService {
	public static final String REPOSITORIES_DIR_PROPERTY = "github.repositories.dir";

	protected LoginPasswordAuthentication authentication;

	public void setAuthentication(LoginPasswordAuthentication authentication) {
		this.authentication = authentication;
	}

	protected static File repository(String owner, String repo) {
		File dir = new File(new File(root(), owner), repo);
		if (!dir.isDirectory()) {
			throw new GitHubException("Repository not found: " + owner + "/" + repo);
		}
		return dir;
	}

	private static File root() {
		String dir = System.getProperty(REPOSITORIES_DIR_PROPERTY);
		if (dir == null) {
			throw new GitHubException("No repositories: " + REPOSITORIES_DIR_PROPERTY + " is not set");
		}
		return new File(dir);
	}

	/** The repositories the user owns, or with ownedByUser false those of every other owner. */
	protected static List<Repository> repositories(String user, boolean ownedByUser) {
		if (user == null || !new File(root(), user).isDirectory()) {
			throw new GitHubException("Sign-in failed for " + user);
		}
		List<Repository> repositories = new ArrayList<Repository>();
		for (File owner : sorted(root())) {
			if (owner.isDirectory() && owner.getName().equals(user) == ownedByUser) {
				for (File repo : sorted(owner)) {
					if (repo.isDirectory()) {
						repositories.add(new Repository(owner.getName(), repo.getName()));
					}
				}
			}
		}
		return repositories;
	}

	protected static List<File> sorted(File dir) {
		File[] files = dir.listFiles();
		List<File> list = files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
		java.util.Collections.sort(list);
		return list;
	}
}

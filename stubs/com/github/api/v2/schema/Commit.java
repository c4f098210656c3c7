package com.github.api.v2.schema;

/**
 * Stand-in for the GitHub library's commit (see GitHubServiceFactory): the id of its tree.
 */
public class Commit {
	private final String tree;

	public Commit(String tree) {
		this.tree = tree;
	}

	public String getTree() {
		return tree;
	}
}

package com.github.api.v2.schema;

/**
 * Stand-in for the GitHub library's tree entry (see GitHubServiceFactory): a file (BLOB) or
 * folder (TREE) named by its slash-separated path in the repository, and its object id.
 */
public class Tree {
	public enum Type { TREE, BLOB }

	private final String name;
	private final Type type;
	private final String sha;

	public Tree(String name, Type type, String sha) {
		this.name = name;
		this.type = type;
		this.sha = sha;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public String getSha() {
		return sha;
	}
}

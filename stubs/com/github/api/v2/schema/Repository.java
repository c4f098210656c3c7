package com.github.api.v2.schema;

/**
 * Stand-in for the GitHub library's repository (see GitHubServiceFactory): owner and name.
 */
public class Repository {
	private final String owner;
	private final String name;

	public Repository(String owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	public String getOwner() {
		return owner;
	}

	public String getName() {
		return name;
	}
}

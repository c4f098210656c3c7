package com.github.api.v2.services;

/**
 * Stand-in for the GitHub library's unchecked failure (see GitHubServiceFactory).
 */
public class GitHubException extends RuntimeException {
	public GitHubException(String message) {
		super(message);
	}
}

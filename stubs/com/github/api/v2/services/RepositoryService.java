package com.github.api.v2.services;

import com.github.api.v2.schema.Repository;

import java.util.List;

/**
 * Stand-in for the GitHub library's repository service (see GitHubServiceFactory): a user's own
 * repositories.
 */
public class RepositoryService extends GitHubService {

	public List<Repository> getRepositories(String user) {
		return repositories(user, true);
	}
}

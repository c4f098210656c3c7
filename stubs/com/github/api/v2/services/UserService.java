package com.github.api.v2.services;

import com.github.api.v2.schema.Repository;

import java.util.List;

/**
 * Stand-in for the GitHub library's user service (see GitHubServiceFactory): the repositories a
 * user follows are those of the other owners.
 */
public class UserService extends GitHubService {

	public List<Repository> getWatchedRepositories(String user) {
		return repositories(user, false);
	}
}

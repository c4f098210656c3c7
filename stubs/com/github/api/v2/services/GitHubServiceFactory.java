package com.github.api.v2.services;

/**
 * Stand-in for the GitHub library that GitHubSynchronizer calls, and for GitHub itself, which
 * can't be had here: the services work over a local folder of repositories, named by the system
 * property "github.repositories.dir". Its folder OWNER/REPO is a repository whose "master" branch
 * has one commit, whose tree lists every file and folder below it; a user's repositories are the
 * folders under that user's folder, and the repositories the user follows are those of the other
 * owners. A user with no folder there fails to sign in; passwords are not checked.
 */
public class GitHubServiceFactory {

	public static GitHubServiceFactory newInstance() {
		return new GitHubServiceFactory();
	}

	public CommitService createCommitService() {
		return new CommitService();
	}

	public ObjectService createObjectService() {
		return new ObjectService();
	}

	public UserService createUserService() {
		return new UserService();
	}

	public RepositoryService createRepositoryService() {
		return new RepositoryService();
	}
}

package com.github.api.v2.services;

import com.github.api.v2.schema.Commit;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GitHub library's commit service (see GitHubServiceFactory): "master" holds one
 * commit, whose tree is the repository folder.
 */
public class CommitService extends GitHubService {

	public List<Commit> getCommits(String owner, String repo, String branch) {
		repository(owner, repo);
		List<Commit> commits = new ArrayList<Commit>();
		if ("master".equals(branch)) {
			commits.add(new Commit(""));
		}
		return commits;
	}
}

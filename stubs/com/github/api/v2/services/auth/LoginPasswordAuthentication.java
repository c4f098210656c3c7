package com.github.api.v2.services.auth;

/**
 * Stand-in for the GitHub library's login (see GitHubServiceFactory). The stand-in signs in by
 * user name only; the password is kept but not checked.
 */
public class LoginPasswordAuthentication {
	private final String user;
	private final String password;

	public LoginPasswordAuthentication(String user, String password) {
		this.user = user;
		this.password = password;
	}
}

/*
 * Builds GitHub OAuth authorization URLs and exchanges an authorization code for an access token.
 * Both URL methods start from the authorize URL with the client id and redirect URI; the second
 * also adds the requested scopes. getAccessToken adds the secret and code to the token URL,
 * performs a GET, and pulls the token out of the response text with a regular expression.
 */
package com.github.api.v2.services.impl;

import com.github.api.v2.services.GitHubException;
import com.github.api.v2.services.OAuthService;
import com.github.api.v2.services.constant.ApplicationConstants;
import com.github.api.v2.services.constant.GitHubApiUrls;

import java.util.Set;
import java.util.regex.Matcher;

/**
 * Authorization API implementation
 * 
 */
public class OAuthServiceImpl extends BaseGitHubService implements OAuthService {

    /**
     * Sent with both authorize and token requests, while the secret goes only into the token
     * request.
     */
    private final String clientId;
    private final String secret;

    public OAuthServiceImpl(String clientId, String secret) {
        this.clientId = clientId;
        this.secret = secret;
    }

    @Override
    public String getAuthorizationUrl(String callBackUrl) {
        GitHubApiUrls.GitHubApiUrlBuilder builder = createGitHubApiUrlBuilder(GitHubApiUrls.OAuthUrls.AUTHORIZE_URL);
        builder.withParameter("client_id", clientId).withParameter("redirect_uri", callBackUrl);

        return builder.buildUrl();
    }

    @Override
    public String getAuthorizationUrl(String callBackUrl, Set<Scope> permissions) {
        GitHubApiUrls.GitHubApiUrlBuilder builder = createGitHubApiUrlBuilder(GitHubApiUrls.OAuthUrls.AUTHORIZE_URL);
        builder.withParameter("client_id", clientId).withParameter("redirect_uri", callBackUrl);
        // All requested scopes are joined with commas into a single "scope" parameter.
        builder.withParameterEnumSet("scope", permissions, ",");
        return builder.buildUrl();
    }

    @Override
    public String getAccessToken(String callBackUrl, String code) {
        try {
            GitHubApiUrls.GitHubApiUrlBuilder builder = createGitHubApiUrlBuilder(GitHubApiUrls.OAuthUrls.ACCESS_TOKEN_URL);
            builder.withParameter("client_id", clientId);
            builder.withParameter("client_secret", secret);
            builder.withParameter("redirect_uri", callBackUrl);
            builder.withParameter("code", code);

            final String response = convertStreamToString(callApiGet(builder.buildUrl()));
            // The token is group 1 of the first match of the pattern anywhere in the response
            // body.
            Matcher matcher = ApplicationConstants.ACCESS_TOKEN_PATTERN.matcher(response);
            if (matcher.find()) {
                return matcher.group(1);
            }
            // Without a match the raw response becomes the error message; it is then caught below
            // and wrapped again.
            throw new GitHubException(response);
        }
        catch (Exception e) {
            // Network, reading and parsing failures all surface to callers as a GitHubException
            // carrying the cause.
            throw new GitHubException(e);
        }
    }
}

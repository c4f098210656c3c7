/*
 * Presents GitHub repositories as a remote folder tree that can be browsed like any other remote
 * client. startSession authenticates the services and builds an in-memory tree of FileModel nodes:
 * a root holding two symbolic folders, each filled by openRepo with owner folders that hold
 * repository trees. Each repository tree is loaded from the first commit the commit service
 * returns for master. Navigation only moves currPosition through this tree. listFiles flattens
 * owner folders into "owner/repo" entries, so a repository is entered with a two-component path.
 * File reads and writes go through the object service, using the current repository and a node's
 * object id.
 */
package com.galnoria.sync;

import com.github.api.v2.schema.Commit;
import com.github.api.v2.schema.Repository;
import com.github.api.v2.schema.Tree;
import com.github.api.v2.services.CommitService;
import com.github.api.v2.services.GitHubException;
import com.github.api.v2.services.GitHubService;
import com.github.api.v2.services.GitHubServiceFactory;
import com.github.api.v2.services.ObjectService;
import com.github.api.v2.services.RepositoryService;
import com.github.api.v2.services.UserService;
import com.github.api.v2.services.auth.LoginPasswordAuthentication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Shows GitHub as a folder tree: a symbolic root holds "My projects" and "Following", each of
 * those holds owner folders, and each owner folder holds repository trees.
 */
public class GitHubSynchronizer extends RemoteFileClient {
	
	/**
	 * Tags compared against FileModel.fileType to tell repository roots, owner folders and
	 * symbolic folders apart; openRepo and initSymbolicFolders assign them.
	 */
	public int FILE_TYPE_FILE = 0;
	public int FILE_TYPE_REPO = 1;
	public int FILE_TYPE_SYMBOLIC = 2;
	public int FILE_TYPE_REPO_OWNER = 3;
	
	/**
	 * Repository roots loaded by openRepo, keyed by "owner/name". When a repository is loaded
	 * under both top folders, the later load replaces the entry. listFiles copies a cached tree's
	 * children into an empty repository node.
	 */
	protected HashMap<String,	FileModel> repoTrees = new HashMap<String,	FileModel>();
	
	protected GitHubServiceFactory factory = null;
	protected CommitService commitService = null;
	protected ObjectService objectService = null;
	protected UserService userService = null;
	protected RepositoryService repoService = null;
	/**
	 * Node that navigation and listing act on. It is null until startSession builds the tree, and
	 * each startSession resets it to the root, including the one run during a reconnect.
	 */
	protected FileModel currPosition = null;
	
	protected FileModel root = null;
	protected FileModel myProjects = null;
	protected FileModel watchedProjects = null;
	
	public GitHubSynchronizer(ConnectionErrorHandler errorHandler) {
		super(errorHandler);
	}
	public GitHubSynchronizer(ConnectionErrorHandler errorHandler, SessionStore.SessionInfo sessionInfo) {
		 super(errorHandler, sessionInfo);
	 }
	
	@Override
	protected boolean changeWorkingDirectory(String dir) throws IOException {
		// Kept so that a path failing part-way restores the position the call started from.
		FileModel startPosition = currPosition;
		// Example: "octo/tools" resolves "octo" under the current folder and then "tools" under
		// it. Empty and "." components, as from a leading or doubled slash, are skipped.
		String[] components = dir.split("/");
		for (int i = 0; i < components.length; i++) {
			if (components[i].equals(".") || components[i].equals("")) {
				continue;
			}
			
			if (components[i].equals("..")) {
				currPosition = currPosition.getParent();
				// owner folders are not shown, so step over them, and over the owner's part of
				// serverPath, which goTo pushed with the repository's
				if (currPosition.fileType == FILE_TYPE_REPO_OWNER) {
					currPosition = currPosition.getParent();
					serverPath.removeLast();
				}
			} else {
				FileModel tmpCurrPosition = currPosition.getChild(components[i]);
				if (tmpCurrPosition == null) {
					// no such folder here: the position stays where it was, and goTo records nothing
					currPosition = startPosition;
					return false;
				}
				currPosition = tmpCurrPosition;
			}
		}
		// Every component resolved, so goTo records each of them in serverPath.
		return true;
	}

	@Override
	public boolean checkClient() {
		return true;
	}

	@Override
	public void endSession() {
	}
	
	@Override
	public void forceDisconnect() {
	}

	@Override
	protected boolean goToParentDirectory() throws IOException {
		return changeWorkingDirectory("..");
	}

	@Override
	public ArrayList<HashMap<String, String>> listFiles() {
		return listFiles(0);
	}
	
	/**
	 * listFiles() passes 0, and since checkClient is always true the null return at the end is not
	 * reached from here.
	 */
	protected ArrayList<HashMap<String, String>> listFiles(int attempt) {
		if (attempt >= 3) {
			return null;
		}
		
		if(checkClient()) {
			ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
			
			// For a repository node, a tree missing from the cache is loaded with openRepo, using
			// the owner and name found by getRepoId. A cached tree lends its children when this
			// node has none.
			if (currPosition.fileType == FILE_TYPE_REPO) {
				String repoIdString = getRepoIdString(currPosition);
				
				if (!repoTrees.containsKey(repoIdString)) {
					String[] repoId = getRepoId();
					// getRepoId returns an empty array when no repository lies above, and the
					// listing stays empty.
					if (repoId.length < 2) {
						return result;
					}
					openRepo(repoId[0], repoId[1], currPosition);
				} else {
					FileModel currRepo = repoTrees.get(repoIdString);
					if (currPosition.getChildren().size() == 0 && currRepo.getChildren().size() != 0) {
						currPosition.children.putAll(currRepo.children);
					}
				}
			}
			
			Collection<FileModel> files = currPosition.getChildren();
			
			// Owner folders are not listed themselves. Each repository under one appears as
			// "owner/repo", which changeWorkingDirectory resolves in two steps and goTo records as
			// two serverPath entries.
			for (FileModel currFile : files) {
				if (currFile.fileType == FILE_TYPE_REPO_OWNER) {
					Collection<FileModel> children = currFile.getChildren();
					for (FileModel repoByOwner : children) {
						String repoIdString = getRepoIdString(repoByOwner);
						
						HashMap<String, String> tmpMap = new HashMap<String, String>();
						tmpMap.put(FILEMAP_NAME_KEY, repoIdString);
						tmpMap.put(FILEMAP_DESC_KEY, repoIdString + (currFile.isDir ? " (DIR)" : " " + getSizeFormatted(currFile.size)));
						tmpMap.put(FILEMAP_IS_DIR_KEY, String.valueOf(currFile.isDir));
						tmpMap.put(FILEMAP_IS_DIR_DESC_KEY, currFile.isDir ? "(DIR)" : "");
						tmpMap.put(FILEMAP_SIZE_DESC_KEY, "");
						tmpMap.put(FILEMAP_TIMESTAMP_KEY,"");
						// The size comes from the repository node, while the directory flags and
						// the description suffix come from the owner folder.
						tmpMap.put(FILEMAP_SIZE_KEY, String.valueOf(repoByOwner.size));
						result.add(tmpMap);
					}
					continue;
				}
				
				HashMap<String, String> tmpMap = new HashMap<String, String>();
				tmpMap.put(FILEMAP_NAME_KEY, currFile.getName());
				tmpMap.put(FILEMAP_DESC_KEY, currFile.getName() + (currFile.isDir ? " (DIR)" : " " + getSizeFormatted(currFile.size)));
				tmpMap.put(FILEMAP_IS_DIR_KEY, String.valueOf(currFile.isDir));
				tmpMap.put(FILEMAP_IS_DIR_DESC_KEY, currFile.isDir ? "(DIR)" : "");
				tmpMap.put(FILEMAP_SIZE_DESC_KEY, "");
				tmpMap.put(FILEMAP_TIMESTAMP_KEY,"");
				tmpMap.put(FILEMAP_SIZE_KEY, String.valueOf(currFile.size));
				result.add(tmpMap);
			}
			// Folders come first, then entries by description ignoring case, through the base
			// class comparator.
			sortFileMap(result);
			return result;			
		}
		return null;
	}
	
	/**
	 * Example: a repository node "tools" under owner folder "octo" gives "octo/tools". Any other
	 * node type, or a node that is its own parent, gives null.
	 */
	public String getRepoIdString(FileModel repoModel) {
		String repoId = null;
		if (repoModel.fileType == FILE_TYPE_REPO && repoModel.parent != repoModel) {
			repoId = repoModel.parent.name + "/" + repoModel.name; 
		}
		return repoId;
	}
	
	/**
	 * Walks up from currPosition to the nearest repository node, so the call works from any folder
	 * inside a repository. The walk stops at a node that is its own parent. Returns {owner, name},
	 * or an empty array when no repository is found.
	 */
	public String[] getRepoId() {
		FileModel position = currPosition;
		while (position.fileType != FILE_TYPE_REPO && position.parent != position) {
			position = position.parent;
		}
		String repoOwner = "";
		String repoName = "";
		if (position.fileType == FILE_TYPE_REPO) {	
			repoName = position.name;
			repoOwner = position.parent.name;
			return new String[] {repoOwner, repoName};
		}
		return new String[]{};
	}
	
	
	@Override
	protected void retrieveFile(String remoteFileName,
			BufferedOutputStream outputStream) throws IOException {
		
		// Creates the services if this runs before startSession.
		initServices();
		String[] repoId = getRepoId();
		
		
		if (repoId.length >= 2) {
			String user = repoId[0];
			String repo = repoId[1];
			
			// The name is looked up only among the current folder's children, so the caller must
			// be in the file's folder. An unknown name writes nothing, leaving the output empty.
			FileModel remoteFile = currPosition.getChild(remoteFileName);
			if (remoteFile != null) {
				try {
					InputStream is = objectService.getObjectContent(user, repo, remoteFile.sha);
					IOUtils.copy(is, outputStream);
				} catch (GitHubException e) {
					// Wrapped so that the base class's IOException handling reports the failure to
					// the error handler.
					throw new IOException(e.getMessage());
				}
			}
		}
	}

	@Override
	public boolean startSession() {
		initServices();
		// initServices sets credentials only when it creates the services. This second call
		// refreshes them from the current user and password, for example after setSessionInfo.
		updateServiceAuthentication();
		initSymbolicFolders();
		return true;
	}

	@Override
	public void storeFile(String remoteFileName, BufferedInputStream buffIn)
			throws IOException {
		initServices();
		// "/<top folder>/<owner>/<repo>/<path in the repository>"
		String[] parts = remoteFileName.split("/", 5);
		if (parts.length == 5) {
			try {
				objectService.storeObjectContent(parts[2], parts[3], parts[4], buffIn);
			} catch (GitHubException e) {
				throw new IOException(e.getMessage());
			}
		}
	}

	private void initSymbolicFolders() {
		final String myProjectsName = "My projects";
		final String followedProjectsName = "Following";
		
		root = new FileModel();
		root.fileType = FILE_TYPE_SYMBOLIC;
		myProjects = new FileModel(myProjectsName);
		myProjects.isDir = true;
		myProjects.fileType = FILE_TYPE_SYMBOLIC;
		watchedProjects = new FileModel(followedProjectsName);
		watchedProjects.isDir = true;
		watchedProjects.fileType = FILE_TYPE_SYMBOLIC;
		
		root.addChild(myProjects);
		root.addChild(watchedProjects);
		
		// Navigation starts at the root, where listFiles shows the two symbolic folders.
		currPosition = root;
		
		// Following is loaded before My projects, so a GitHubException while listing watched
		// repositories skips My projects too. A repository in both ends up cached from the My
		// projects load.
		try {
			listWatchedProjects();
			listMyProjects();
		} catch (GitHubException e) {
			errorHandler.handleLoginFailed();
		}
	}

	public void initServices() {
		// Services are created once per instance and reused afterwards, so credentials change only
		// through updateServiceAuthentication.
		if (factory == null) {
			factory = GitHubServiceFactory.newInstance();
			commitService = factory.createCommitService();
			objectService = factory.createObjectService();
			userService = factory.createUserService();
			repoService = factory.createRepositoryService();
			
			updateServiceAuthentication();
		}
	}
	
	public void updateServiceAuthentication() {
		updateServiceAuthentication(commitService);
		updateServiceAuthentication(objectService);
		updateServiceAuthentication(userService);
		updateServiceAuthentication(repoService);
	}
	
	public void updateServiceAuthentication(GitHubService service) {
		// Each call installs a new login-password authentication built from the user and password
		// fields as they are at that moment.
		service.setAuthentication(new LoginPasswordAuthentication(user, password));
	}
	
	public void openRepo(String repo_owner, String repo_name, FileModel parent) {
		initServices();
		
		// Only master is read. A repository with no commits there adds nothing to parent or to the
		// cache.
		List<Commit> commits = commitService.getCommits(repo_owner, repo_name, "master");
		if (commits.size() > 0) {
			Commit commit = commits.get(0);
			String treeSha = commit.getTree();
			List<Tree> trees = objectService.getTree(repo_owner, repo_name, treeSha);
			// loadFileModel returns an unnamed root, which becomes the repository node by taking
			// the repository's name, folder flag and type.
			FileModel treeRoot = loadFileModel(trees);
			
			String repoId = repo_owner + "/" + repo_name;
			treeRoot.name = repo_name;
			treeRoot.isDir = true;
			treeRoot.fileType = FILE_TYPE_REPO;
			
			// Repositories of the same owner share one owner folder under each parent.
			FileModel repoOwnerModel = parent.getChild(repo_owner);
			if (repoOwnerModel == null) {
				repoOwnerModel = new FileModel(repo_owner);
				repoOwnerModel.isDir = true;
				repoOwnerModel.fileType = FILE_TYPE_REPO_OWNER;
				parent.addChild(repoOwnerModel);
			}
			
			repoOwnerModel.addChild(treeRoot);
			
			repoTrees.put(repoId, treeRoot);
		}
	}
	
	public void listWatchedProjects() {
		List<Repository> repos = userService.getWatchedRepositories(this.user);
		for (Repository currRepo : repos) {
			openRepo(currRepo.getOwner(), 
					currRepo.getName(), watchedProjects);
		}
	}
	
	public void listMyProjects() {
		List<Repository> repos = repoService.getRepositories(this.user);
		
		for (Repository currRepo : repos) {
			openRepo(currRepo.getOwner(), 
					currRepo.getName(), myProjects);
		}
	}
	
	/**
	 * Builds a tree from flat entries whose names are slash paths, such as "src" and
	 * "src/Main.java". Intermediate folders are created on first use and reused afterwards. A
	 * folder first met as an intermediate gets its own type and id when its own entry arrives. The
	 * root is its own parent, which marks the top for getRepoId and getRepoIdString.
	 */
	protected static FileModel loadFileModel(List<Tree> trees) {
		FileModel root = new FileModel();
		root.parent = root;
		for (Tree tree : trees) {
			String[] path = tree.getName().split("/");
			FileModel currChild = root;
			for (int i = 0; i < path.length; i++) {
				String component = path[i];
				FileModel nextChild = currChild.getChild(component);
				if (nextChild == null) {
					nextChild = new FileModel(component);
					currChild.addChild(nextChild);
				}
				currChild = nextChild;
			}
			// the leaf node carries the entry's type and object id
			currChild.isDir = tree.getType().equals(Tree.Type.TREE);
			currChild.sha = tree.getSha();
		}
		
		return root;
	}

}

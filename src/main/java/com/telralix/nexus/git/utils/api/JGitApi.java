/*
 * Implements the git operations with JGit for one remote repository, whose URL, credentials and
 * clone timeout are fixed in the constructor and shared by every call. Both cloneOrPullRepository
 * variants check their input, then either refresh an existing checkout (check that the origin URL
 * matches, rewrite the fetch refspec, clean, fetch, then check out and hard-reset) or clone into
 * an empty directory. branch, commit, push and getCommonAncestorCommit need a repository that
 * already exists, and each opens its own Git handle that is closed before it returns. If a .git
 * directory cannot be opened, the whole target directory is emptied so that the next step clones
 * afresh.
 */
package com.telralix.nexus.git.utils.api;

import com.telralix.nexus.git.utils.GitBranchNameValidator;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the {@link GitApi} using the JGit library.
 * <p>
 * Not thread safe.
 */
public class JGitApi
    implements GitApi
{
  private static final Logger log = LoggerFactory.getLogger(JGitApi.class);

  /**
   * Seconds; only the clone command uses it, so fetch and push run with JGit's own timeout.
   */
  private final int timeout;

  /**
   * Used as the clone URI and compared exactly against the origin URL of any existing checkout.
   */
  private final String repositoryUrl;

  private final CredentialsProvider credentialsProvider;

  /**
   * Sent as the username when none is given, with the token as the password.
   */
  static final String OAUTH2_USER = "oauth2";

  /**
   * @param timeout the timeout for long running commands (in seconds)
   */
  public JGitApi(final int timeout, final String repositoryUrl, final String token, final String username) {
    this.timeout = timeout;

    // Validate.notEmpty returns its argument, throwing NullPointerException for null and
    // IllegalArgumentException for an empty string.
    this.repositoryUrl = Validate.notEmpty(repositoryUrl, "Repository url is required");

    Validate.notEmpty(token, "Token is required");
    // A null or empty username selects the oauth2 form, so both branches always authenticate with
    // the token as the password.
    if (StringUtils.isNotEmpty(username)) {
      log.debug("Username '{}' was detected, using username/password authentication for {}", username, repositoryUrl);
      credentialsProvider = new UsernamePasswordCredentialsProvider(username, token);
    }
    else {
      log.debug("No username was detected, using OAuth token authentication for {}", repositoryUrl);
      credentialsProvider = new UsernamePasswordCredentialsProvider(OAUTH2_USER, token);
    }

    log.debug("Created JGitApi for repository '{}'.", repositoryUrl);
  }

  public JGitApi(final String repositoryUrl, final String token, final String username) {
    // Uses the interface default of 300 seconds.
    this(DEFAULT_TIMEOUT_IN_SECONDS, repositoryUrl, token, username);
  }

  public JGitApi(final String repositoryUrl, final String token) {
    // A null username falls through to the oauth2 credentials.
    this(DEFAULT_TIMEOUT_IN_SECONDS, repositoryUrl, token, null);
  }

  @Override
  public String cloneOrPullRepository(final File directory, final String branch) throws GitException {
    // Branch names are checked before anything touches the disk.
    GitBranchNameValidator.validate(branch);
    return internalCloneOrPullRepository(directory, branch, null);
  }

  @Override
  public String cloneOrPullRepository(final File directory, final String branch, final String commitHash)
      throws GitException
  {
    GitBranchNameValidator.validate(branch);
    // Only a full 40-character hex hash passes, in either case; an abbreviated hash such as seven
    // characters is rejected with IllegalArgumentException.
    enforceCommitHash(commitHash, "Invalid commit hash provided");

    return internalCloneOrPullRepository(directory, branch, commitHash);
  }

  private String internalCloneOrPullRepository(final File directory, final String branch, final String commitHash)
      throws GitException
  {
    // Throws IllegalArgumentException when the directory is null, missing or a plain file.
    validateTarget(directory);
    Validate.notEmpty(branch, "Branch is required");

    // If there is an existing repository, check that it is compatible with our values
    try (Repository repository = findRepository(directory)) {
      // try-with-resources skips closing a null resource, so a missing repository simply falls
      // through; the repository is closed before cloneRepo runs. When findRepository emptied a
      // corrupt directory, the clone below reuses it.
      if (repository != null) {
        return cleanResetAndPull(repository, branch, commitHash);
      }
    }

    // Otherwise, just clone a copy to that location
    return cloneRepo(directory, branch, commitHash);
  }

  @Override
  public String branch(final File directory, final String branchName) throws GitException {
    GitBranchNameValidator.validate(branchName);
    // A missing repository raises IllegalStateException, which the catch below does not turn into
    // a GitException.
    try (Repository repository = findExistingRepository(directory)) {
      try (Git git = Git.open(repository.getDirectory())) {
        // Throws inside the try, so the GitException is not wrapped again by the catch.
        if (branchExists(branchName, git)) {
          throw new GitException("Branch already exists: " + branchName);
        }
        else {
          // The new branch starts at the current HEAD, so the returned id is the same commit HEAD
          // pointed to before.
          Ref ref = git.checkout()
              .setName(branchName)
              .setCreateBranch(true)
              .call();
          return ref.getObjectId().name();
        }
      }
    }
    catch (IOException | GitAPIException e) {
      throw new GitException("Failed to create branch: " + branchName, e);
    }
  }

  @Override
  public String commit(final File directory, final String username, final String email, final String message)
      throws GitException
  {
    // An empty email is recorded as "<>"
    String noNullEmail = Objects.equals(DEFAULT_COMMITTER_EMAIL, email) ? "<>" : email;
    try (Repository repository = findExistingRepository(directory)) {
      try (Git git = Git.open(repository.getDirectory())) {
        // setAll stages changes and deletions of tracked files only; untracked files are left out.
        // With setAllowEmpty(false) a commit with no changes fails and surfaces as a GitException.
        // A null email is passed through unchanged.
        RevCommit revCommit = git.commit().setAll(true).setAllowEmpty(false).setAuthor(username, noNullEmail)
            .setCommitter(username, noNullEmail).setSign(false).setMessage(message).call();
        return revCommit.name();
      }
    }
    catch (IOException | GitAPIException e) {
      throw new GitException("Failed commit", e);
    }
  }

  @Override
  public String getCommonAncestorCommit(final File directory, final String branchOne, final String branchTwo)
      throws GitException
  {
    GitBranchNameValidator.validate(branchOne);
    GitBranchNameValidator.validate(branchTwo);
    try (Repository repository = findExistingRepository(directory)) {
      try (RevWalk walk = new RevWalk(repository)) {

        //@formatter:off
        walk.reset();

        // Resolves the remote-tracking refs refs/remotes/origin/<branch>, so the answer reflects
        // the last fetch rather than local branches.
        ObjectId head1 = repository.resolve(Constants.R_REMOTES + Constants.DEFAULT_REMOTE_NAME + "/" + branchOne);
        RevCommit target1 = walk.parseCommit(head1);
        ObjectId head2 = repository.resolve(Constants.R_REMOTES + Constants.DEFAULT_REMOTE_NAME + "/" + branchTwo);
        RevCommit target2 = walk.parseCommit(head2);
        // MERGE_BASE makes the walk yield merge bases of the two start commits instead of ordinary
        // history.
        walk.setRevFilter(RevFilter.MERGE_BASE);
        //@formatter:on

        walk.markStart(target1);
        walk.markStart(target2);

        // Example: if main is at C and feature branched from B and then gained D, the first result
        // is B. Unrelated histories give null.
        RevCommit base = walk.next();
        return base == null ? null : base.name();
      }
    }
    catch (IOException e) {
      throw new GitException("Failed to get common ancestor commit because: " + e.getMessage(), e);
    }
  }

  @Override
  public String push(final File directory) throws GitException {
    try (Repository repository = findExistingRepository(directory)) {
      try (Git git = Git.open(repository.getDirectory())) {
        Iterable<PushResult> pushResults = git.push()
            .setCredentialsProvider(credentialsProvider)
            .call();

        // Every ref update in every result must be OK or UP_TO_DATE; any other status, such as a
        // rejected non-fast-forward, aborts with that status in the message.
        for (PushResult pushResult : pushResults) {
          for (RemoteRefUpdate remoteUpdate : pushResult.getRemoteUpdates()) {
            RemoteRefUpdate.Status status = remoteUpdate.getStatus();
            if (!RemoteRefUpdate.Status.OK.equals(status) && !RemoteRefUpdate.Status.UP_TO_DATE.equals(status)) {
              throw new GitException("Failed to push with status: " + status);
            }
          }
        }
        // The returned id is the local HEAD commit after a successful push.
        return git.getRepository().findRef(Constants.HEAD).getObjectId().name();
      }
    }
    catch (IOException | GitAPIException e) {
      throw new GitException("Failed push", e);
    }
  }

  @Override
  public Map<String, String> getHeadCommitsForAllBranches(final String repositoryUrl) throws GitException {
    try {
      Map<String, Ref> refMap = Git.lsRemoteRepository().setRemote(repositoryUrl).setCredentialsProvider(
          credentialsProvider).setHeads(true).callAsMap();
      Map<String, String> result = new HashMap<>();
      // substring(11) drops the 11-character prefix "refs/heads/", e.g. "refs/heads/main" becomes
      // "main". HashMap keeps no order.
      refMap.forEach((k, v) -> result.put(k.substring(11), v.getObjectId().getName()));
      return result;
    }
    catch (GitAPIException e) {
      throw new GitException("Failed to get head commits for all branches", e);
    }
  }

  /**
   * Clones the repository into the given directory and checks out the requested branch.
   */
  private String cloneRepo(final File directory, final String branch, final String commitHash) throws GitException {
    // sanity check; a new clone needs an empty directory
    if (!isDirEmpty(directory.toPath())) {
      // Because isDirEmpty is overridden to return false on IOException, an unreadable directory
      // is also rejected here.
      throw new IllegalStateException(
          "Target directory for new clone is not empty: " + directory.getAbsolutePath());
    }

    // Clone the repository
    try {
      // setBranch picks the branch checked out after cloning; setCloneAllBranches also fetches the
      // other branches, so later commit checkouts and ancestor lookups can find them.
      try (Git call = Git.cloneRepository().setURI(repositoryUrl).setCredentialsProvider(credentialsProvider).setBranch(
          branch).setCloneAllBranches(true).setDirectory(directory).setTimeout(timeout).call()) {
        // If a specific commit is being cloned, check it out. Otherwise, return the head ref.
        if (commitHash != null) {
          // Leaves HEAD detached at the commit. The hash is returned exactly as given, so its
          // letter case may differ from git's lowercase form.
          checkoutCommit(directory, commitHash);
          return commitHash;
        }
        else {
          return getHeadRef(call);
        }
      }
    }
    catch (IOException | GitAPIException e) {
      // The message names the URL, the branch and, when given, the commit, followed by the cause's
      // own message.
      String message = "Unable to clone from repoUrl '" + repositoryUrl + "' with branch '" + branch + "'";
      if (commitHash != null) {
        message += " and commit '" + commitHash + "'";
      }
      message += ": " + e.getMessage();
      throw new GitException(message, e);
    }
  }

  private void checkoutCommit(final File directory, final String commitHash) throws IOException, GitAPIException {
    // Opens a separate handle on the fresh clone; a commit hash as the name gives a detached HEAD.
    try (Git git = Git.open(directory)) {
      git.checkout()
          .setName(commitHash)
          .call();
    }
  }

  /**
   * Performs a hard reset optionally at the given commit ref.
   *
   * @param commitHash an optional commit to reset to. If null, defaults to latest.
   */
  private String cleanResetAndPull(final Repository repository, final String branch, final String commitHash)
      throws GitException
  {
    // Runs first so that a checkout of a different remote is refused before its config is changed.
    validateRepository(repository);

    try {
      // Forces a wildcard refspec so the fetch below updates every remote-tracking branch, which
      // the reset refs rely on.
      ensureAllBranchesAreFetched(repository);
    }
    catch (IOException ex) {
      throw new GitException("Failed check/update git config in directory: " + repository.getDirectory(), ex);
    }
    try (Git git = Git.open(repository.getDirectory())) {
      // Clean out untracked files and directories
      git.clean()
          .setCleanDirectories(true)
          .call();

      // fetch the latest changes from the remote
      git.fetch()
          .setCredentialsProvider(credentialsProvider)
          .call();

      if (commitHash == null) {
        // check out the requested branch, creating it locally if needed, and reset it to the remote branch
        git.checkout()
            .setCreateBranch(!localBranchExists(branch, git))
            .setName(branch)
            .call();

        // Hard reset to origin/<branch> discards local commits and tracked changes, so the working
        // tree matches the freshly fetched remote tip.
        git.reset()
            .setMode(ResetCommand.ResetType.HARD)
            .setRef(Constants.R_REMOTES + Constants.DEFAULT_REMOTE_NAME + "/" + branch)
            .call();
      }
      else {
        // If a specific commit was requested, go ahead and check it out. That way any attempt to interact with
        // the branch operations (commit, push) will fail and there is less opportunity to accidentally represent as
        // the latest and greatest of a branch.
        git.checkout()
            .setName(commitHash)
            .call();

        // Pins the working tree to the exact commit after the detached checkout, dropping tracked
        // modifications.
        git.reset()
            .setMode(ResetCommand.ResetType.HARD)
            .setRef(commitHash)
            .call();
      }

      // For a branch, HEAD is read back after the reset; for a commit, the given hash is returned.
      return commitHash == null ? git.getRepository().findRef(Constants.HEAD).getObjectId().name() : commitHash;
    }
    catch (IOException | GitAPIException e) {
      throw new GitException("Failed to reset and pull in directory: " + repository.getDirectory(), e);
    }
  }

  private boolean localBranchExists(final String branchName, final Git git) throws GitAPIException {
    // Default list mode covers local branches only, compared by full ref name such as
    // refs/heads/main.
    return git.branchList().call().stream().map(Ref::getName).collect(Collectors.toList()).
        contains(Constants.R_HEADS + branchName);
  }

  private void ensureAllBranchesAreFetched(final Repository repository) throws IOException {
    String expectedRefSpecs = "+" + Constants.R_HEADS + "*:" + Constants.R_REMOTES + Constants.DEFAULT_REMOTE_NAME + "/*";
    StoredConfig config = repository.getConfig();
    String configString = config.getString("remote", Constants.DEFAULT_REMOTE_NAME, "fetch");
    // The config is only written when the stored value differs, so repeated pulls do not rewrite
    // it.
    if (!expectedRefSpecs.equals(configString)) {
      config.setString("remote", Constants.DEFAULT_REMOTE_NAME, "fetch", expectedRefSpecs);
      config.save();
    }
  }

  /**
   * Validates that the clone url and the configured remote url match.
   */
  private void validateRepository(final Repository repository) throws GitException {
    // Compared as plain strings, so the same remote written two ways, for instance with and
    // without ".git", counts as different.
    String remoteUrl = repository.getConfig().getString("remote", Constants.DEFAULT_REMOTE_NAME, "url");
    if (remoteUrl == null) {
      throw new GitException("The repository does not have a remote url configured");
    }
    else if (!remoteUrl.equals(repositoryUrl)) {
      throw new GitException(
          "This repository is configured for a different remote url: " + remoteUrl + " than the one specified: " +
              repositoryUrl);
    }
  }

  /**
   * Finds an existing git repository associated with the directory.
   *
   * @throws IllegalStateException if the given directory is not registered with a git repository
   */
  private Repository findExistingRepository(final File directory) {
    Repository repo = findRepository(directory);
    if (repo != null) {
      return repo;
    }

    throw new IllegalStateException("No repository present in target directory: " + directory.getAbsolutePath());
  }

  /**
   * Finds an existing git repository associated with the directory, or returns null if there is none.
   */
  Repository findRepository(final File directory) {
    // Only <directory>/.git is checked; parent directories are not searched.
    File gitDir = new File(directory, Constants.DOT_GIT);
    if (!gitDir.isDirectory()) {
      return null;
    }

    try {
      // setMustExist makes an unusable git directory throw instead of producing an empty
      // repository object.
      return new FileRepositoryBuilder()
          .setGitDir(gitDir)
          .setMustExist(true)
          .build();
    }
    catch (Exception e) {
      // Every failure is logged and then the entire target directory is emptied, including files
      // outside .git.
      log.error(e.getMessage(), e);

      // Something (potentially) corrupted the .git directory. Clear out and let the caller re-init
      cleanDirectory(directory);

      // null signals the caller to clone into the now-empty directory.
      return null;
    }
  }

  private void cleanDirectory(final File directory) {
    try {
      // Deletes the contents but keeps the directory itself; an IOException escapes as
      // UncheckedIOException.
      FileUtils.cleanDirectory(directory);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private String getHeadRef(final Git git) throws IOException {
    // On a fresh clone HEAD points at the checked-out branch, so this is its tip commit.
    return git.getRepository().findRef(Constants.HEAD).getObjectId().name();
  }

  private boolean branchExists(final String branchName, final Git git) throws GitAPIException {
    return git.branchList()
        .setListMode(ListBranchCommand.ListMode.ALL) //lists remote and local
        .call()
        .stream()
        .anyMatch(ref -> {
          // replaceAll treats "refs/heads/" as a regex and strips it, so a local ref compares by
          // its short name with branchName.
          String name = ref.getName().replaceAll(Constants.R_HEADS, "");
          return name.equals(branchName);
        });
  }

  @Override
  public boolean isDirEmpty(final Path directory) {
    try {
      return GitApi.super.isDirEmpty(directory);
    }
    catch (IOException e) {
      log.error("Failed to test if directory was empty: {}", directory, e);
      return false;
    }
  }
}

/*
 * Drives the git command-line executable to clone or update a working copy limited by a
 * sparse-checkout pattern file, and to branch, commit, push, list remote branch heads and find
 * merge bases. Each public operation checks its input and then issues a series of git commands
 * through runCommand. runCommand writes a one-shot askpass script, passes the token and username
 * in environment variables, runs the process under a timeout and deletes the script afterwards.
 * Instance state is the configured repository URL, the credentials, the executable and an optional
 * temp directory. Failures surface as GitException with the token redacted from messages.
 */
package com.telralix.nexus.git.utils.api;

import com.telralix.insight.scan.archive.SupportedArchiveTypes;
import com.telralix.insight.scan.model.SupportedManifest;
import com.telralix.nexus.git.utils.GitBranchNameValidator;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.MessageLogger;
import org.zeroturnaround.exec.MessageLoggers;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

public class NativeGitApi implements GitApi
{
  public static final String SSH_PREFIX = "ssh://";
  public static final String HTTPS_PREFIX = "https://";
  public static final String HTTP_PREFIX = "http://";

  public static final String SSH_REGEX = "^(?!http).*@?.+:.*";

  private static final Logger log = LoggerFactory.getLogger(NativeGitApi.class);

  /**
   * Package-visible, and the only exit code accepted by the default runCommand overload.
   */
  static final Integer EXIT_CODE_SUCCESS = 0;

  private static final Integer EXIT_CODE_FAILURE_128 = 128;

  /**
   * Built once at class load. The LinkedHashSet drops duplicate patterns and keeps insertion
   * order, which is the order the lines are written to .git/info/sparse-checkout.
   */
  private static final Set<String> SPARSE_CHECKOUT_FILE_PATTERNS = loadSparseCheckoutFilePatterns();

  private static Set<String> loadSparseCheckoutFilePatterns() {
    // Starts from the manifest listing, then adds fixed names and one "*.ext" glob per archive
    // type; for example, an archive type zip becomes "*.zip".
    Set<String> tempFileList = new LinkedHashSet<>(SupportedManifest.getListing());
    tempFileList.add("*.csproj");
    tempFileList.add("*.tfplan");
    for (String archiveType : new SupportedArchiveTypes().getSupportedArchiveTypes(null)) {
      tempFileList.add("*." + archiveType);
    }
    tempFileList.add("*.dll");
    tempFileList.add("*.gem");
    tempFileList.add("*.js");
    tempFileList.add("*.rpm");
    tempFileList.add("build.gradle");
    tempFileList.add("gradle.properties");
    tempFileList.add("go.mod");
    return Collections.unmodifiableSet(tempFileList);
  }

  /**
   * Git runs the GIT_ASKPASS program and reads its stdout as the answer. These scripts therefore
   * hold no secrets: they print the GIT_TOKEN and GIT_USERNAME variables that runCommand sets.
   */
  private static final List<String> WINDOWS_TOKEN_CREDENTIAL_CONTENTS = Arrays.asList("@echo \"%GIT_TOKEN%\"");

  /**
   * The prompt text arrives as the first argument. %~1 strips quotes and its first eight
   * characters pick the variable to echo, so a "Username for ..." prompt gets the username and a
   * "Password for ..." prompt gets the token.
   */
  private static final List<String> WINDOWS_USERNAME_TOKEN_CREDENTIAL_CONTENTS = Arrays.asList(
      "@set arg=%~1",
      "@if (%arg:~0,8%)==(Password) echo %GIT_TOKEN%",
      "@if (%arg:~0,8%)==(Username) echo %GIT_USERNAME%");

  private static final List<String> NIX_TOKEN_CREDENTIAL_CONTENTS = Arrays.asList(
      "#!/bin/sh",
      "echo \"$GIT_TOKEN\""
  );

  /**
   * The case patterns on the prompt argument make the same choice; a prompt matching neither
   * pattern prints nothing.
   */
  private static final List<String> NIX_USERNAME_TOKEN_CREDENTIAL_CONTENTS = Arrays.asList(
      "#!/bin/sh",
      "case \"$1\" in",
      "Username*) echo \"$GIT_USERNAME\" ;;",
      "Password*) echo \"$GIT_TOKEN\" ;;",
      "esac"
  );

  public static final String URL_SEPARATOR = "/";

  public static final String GIT_SUFFIX = ".git";

  public static final String EMPTY_STRING = "";

  /**
   * In seconds; passed to ProcessExecutor with TimeUnit.SECONDS for every command.
   */
  private final int timeout;
  private final String repositoryUrl;
  /**
   * Kept as a char array and turned back into a String only when building each command's
   * environment.
   */
  private final char[] token;
  private final String username;
  private final String gitExecutable;
  private final NativeGitUtilsProvider nativeGitUtilsProvider = new NativeGitUtilsProvider();
  private final GitExecutableUtils gitExecutableUtils = new GitExecutableUtils();
  private final MessageLogger nativeGitLogger = new NativeGitMessageLogger();

  /**
   * Null means the JVM temp directory; it changes only through setTempDirectory.
   */
  private File tempDir;

  public NativeGitApi(final int timeout, final String repositoryUrl, final String token, final String username, final String gitExecutable) {
    this.timeout = timeout;
    // A null or empty URL or token fails at once with the Validate message. The username may be
    // null, which selects the token-only askpass script.
    this.repositoryUrl = Validate.notEmpty(repositoryUrl, "Repository url is required");
    this.token = Validate.notEmpty(token, "Token is required").toCharArray();
    this.username = username;
    // Field initialisers run before the constructor body, so gitExecutableUtils is already set
    // here; the three-argument constructor passes null on to it.
    this.gitExecutable = gitExecutableUtils.validateGitExecutable(gitExecutable);
    log.debug("Created NativeGitApi for repository '{}' using git executable '{}'.", repositoryUrl, this.gitExecutable);
  }

  public NativeGitApi(final String repositoryUrl, final String token, final String username, final String gitExecutable)
  {
    this(300, repositoryUrl, token, username, gitExecutable); // Default timeout of 5 minutes
  }

  public NativeGitApi(final String repositoryUrl, final String token, final String username) {
    this(repositoryUrl, token, username, null); // Default git executable
  }

  /**
   * Whether target/.git is a directory decides between updating and cloning. Both paths return the
   * HEAD_REF command's output.
   */
  @Override
  public String cloneOrPullRepository(final File target, final String branch) throws GitException {
    GitBranchNameValidator.validate(branch);
    validateTarget(target);
    Validate.notEmpty(branch, "Branch is required");
    if (repositoryExists(target)) {
      return cleanResetAndPull(target, branch);
    } else {
      return cloneRepo(target, branch);
    }
  }

  /**
   * The hash is checked before any git command runs. With a hash, both paths check it out and
   * return it unchanged instead of querying HEAD.
   */
  @Override
  public String cloneOrPullRepository(final File target, final String branch, final String commitHash) throws GitException {
    GitBranchNameValidator.validate(branch);
    validateTarget(target);
    Validate.notEmpty(branch, "Branch is required");
    enforceCommitHash(commitHash, "Invalid commit hash provided");
    if (repositoryExists(target)) {
      return cleanResetAndPull(target, branch, commitHash);
    } else {
      return cloneRepo(target, branch, commitHash);
    }
  }

  /**
   * Fails if refs/heads/<branch> already resolves locally; otherwise creates and checks out the
   * branch and returns the HEAD_REF output.
   */
  @Override
  public String branch(final File target, final String branch) throws GitException {
    GitBranchNameValidator.validate(branch);
    checkRepositoryAndRemoteUrl(target);
    if (branchExists(target, branch)) {
      throw new GitException("Branch already exists: " + branch);
    }
    return gitCreateBranch(target, branch);
  }

  /**
   * Email is not required here. An empty email is replaced in configUserEmail, and a GIT_STATUS
   * with no output aborts before any config is written.
   */
  @Override
  public String commit(final File target, final String username, final String email, final String message) throws GitException {
    if (StringUtils.isAnyBlank(username, message)) {
      throw new IllegalArgumentException("Parameters username and message are required.");
    }
    checkRepositoryAndRemoteUrl(target);
    if (isCleanRepository(target)) {
      throw new GitException("Nothing to commit, working tree clean.");
    }
    return gitCommit(target, username, email, message);
  }

  @Override
  public String push(final File target) throws GitException {
    checkRepositoryAndRemoteUrl(target);
    return gitPush(target);
  }

  /**
   * The parameter shadows the configured URL, so any repository can be listed, but credentials
   * still come from this instance. The command runs in the temp directory because no local clone
   * is needed, and blank output yields an empty map.
   */
  @Override
  public Map<String, String> getHeadCommitsForAllBranches(final String repositoryUrl) throws GitException {
    Map<String, String> result = new HashMap<>();
    String output = gitLsRemote(repositoryUrl);
    if (StringUtils.isNotBlank(output)) {
      processLsRemoteOutput(output, result);
    }
    return result;
  }

  /**
   * Both branches are fetched without the shallow flag so that history reaches back to the common
   * commit. Blank merge-base output becomes null.
   */
  @Override
  public String getCommonAncestorCommit(File target, String branchOne, String branchTwo) throws GitException {
    if (StringUtils.isAnyBlank(branchOne, branchTwo)) {
      throw new IllegalArgumentException("Parameters branchOne and branchTwo are required.");
    }
    GitBranchNameValidator.validate(branchOne);
    GitBranchNameValidator.validate(branchTwo);
    checkRepositoryAndRemoteUrl(target);
    gitFetch(target, branchOne, false);
    gitFetch(target, branchTwo, false);
    String mergeBase = gitMergeBase(target, branchOne, branchTwo);
    return StringUtils.isBlank(mergeBase) ? null : mergeBase;
  }

  private String gitMergeBase(File target, String branchOne, String branchTwo)
      throws GitException {
    // Compares remote-tracking refs, so it relies on the fetches done just before.
    ProcessResult processResult = runCommand(target, NativeGitCommands.MERGE_BASE.with("origin/" + branchOne, "origin/" + branchTwo));
    return processResult.outputUTF8().trim();
  }

  private String gitLsRemote(String repositoryUrl) throws GitException {
      File target = getTemporaryTarget();
      ProcessResult processResult = runCommand(target, NativeGitCommands.LS_REMOTE.with(repositoryUrl));
      return processResult.outputUTF8().trim();
  }

  private File getTemporaryTarget() {
    return tempDir != null ? tempDir : new File(System.getProperty("java.io.tmpdir"));
  }

  private void processLsRemoteOutput(final String output, final Map<String, String> result) {
    // Splitting on an optional CR before LF handles both line-ending styles.
    String[] lines = output.split("\\r?\\n");
    for (String line : lines) {
      // Redirect warnings are not ref lines and are skipped.
      if (line.startsWith("warning: redirecting")) {
        continue;
      }

      //Output is whitespace delimited lines in the format (COMMIT-SHA  TAB  refs/heads/BRANCH)
      String[] parts = line.split("\\s+");
      // A line "abc123<TAB>refs/heads/main" splits into two parts. substring(11) drops the eleven
      // characters of "refs/heads/", giving key "main" and value "abc123"; lines with any other
      // part count are ignored.
      if (parts.length == 2) {
        result.put(parts[1].substring(11), parts[0]);
      }
    }
  }

  // Validates target for cloning / existing repo (local repo)
  private void checkRepositoryAndRemoteUrl(final File target) throws GitException {
    validateTarget(target);
    if (!repositoryExists(target)) { //Make sure the target dir has a git repo present
      throw new GitException("No repository present in target directory: " + target.getAbsolutePath());
    }
    // Switch the origin url between http and ssh if it uses a different protocol than repositoryUrl
    checkAndUpdateRemoteUrl(target);
  }

  /**
   * Only a .git directory counts. A .git that is a plain file returns false, so that target is
   * sent down the clone path.
   */
  private boolean repositoryExists(File target) {
    File nestedGitDir = new File(target, ".git");
    if (nestedGitDir.exists() && nestedGitDir.isDirectory()) {
      return true;
    }
    return false;
  }

  private boolean branchExists(File target, String branch) throws GitException {
    // Exit 128 is accepted alongside 0, so a missing ref yields false instead of a GitException.
    ProcessResult processResult = runCommand(target, NativeGitCommands.HEAD_EXISTS.with("refs/heads/" + branch), Arrays.asList(EXIT_CODE_SUCCESS, EXIT_CODE_FAILURE_128));
    if (processResult.getExitValue() == EXIT_CODE_SUCCESS) {
      return true;
    }
    return false;
  }

  private boolean isCleanRepository(File target) throws GitException {
    ProcessResult processResult = runCommand(target, NativeGitCommands.GIT_STATUS.getCommands());
    // Any output at all from GIT_STATUS counts as uncommitted changes.
    return "".equals(processResult.outputString());
  }

  private String cleanResetAndPull(final File target, final String branch) throws GitException {
    return cleanResetAndPull(target, branch, null);
  }

  private String cleanResetAndPull(final File target, final String branch, final String commitHash) throws GitException {
    // Switch the origin url between http and ssh if it uses a different protocol than repositoryUrl
    checkAndUpdateRemoteUrl(target);
    validateRepository(target); //Make sure this is a repository for the correct URL
    // The pattern file is rewritten on every update, so pattern changes take effect. The fetch
    // refspec is widened before fetching, so a clone made for one branch can fetch another.
    enableSparseCheckout(target);
    gitClean(target);
    ensureAllBranchesAreFetched(target);
    // Shallow only when following a branch tip. With a commit hash the fetch is deep, so the hash
    // can be reached for checkout and reset.
    gitFetch(target, branch, commitHash == null);
    gitCheckout(target, commitHash == null ? branch : commitHash);
    // In order to keep the repository clean we want to reset it to a known state, therefore we use the hard reset
    gitReset(target, branch, commitHash);
    // Returns the HEAD_REF output after the reset, or echoes the given hash.
    return commitHash == null ? getHeadRef(target) : commitHash;
  }

  private String cloneRepo(File target, String branch) throws GitException {
    return cloneRepo(target, branch, null);
  }

  private String cloneRepo(File target, String branch, String commitHash) throws GitException {
    //A fresh clone requires an empty target directory
    try {
      // Checked before cloning into ".", so git never runs against a populated directory. A
      // failure to check is wrapped as GitException, while a non-empty directory throws
      // IllegalStateException.
      if (!isDirEmpty(target.toPath())) {
        throw new IllegalStateException("Target directory for new clone is not empty: " + target.getAbsolutePath());
      }
    } catch (IOException e) {
      throw new GitException("Failed to check if target path '" + target.getAbsolutePath() + "' is empty", e);
    }
    // The clone leaves files unchecked-out, the sparse-checkout patterns are written next, and
    // only then is the checkout done. As a result, only paths matching the patterns reach the
    // working tree.
    cloneNoCheckout(target, branch, commitHash == null);
    enableSparseCheckout(target);
    gitCheckout(target, commitHash == null ? branch : commitHash);
    return commitHash == null ? getHeadRef(target) : commitHash;
  }

  private void validateRepository(final File target) throws GitException {
    ProcessResult getOriginResult = runCommand(target, NativeGitCommands.GET_ORIGIN.getCommands());
    String remoteUrl = StringUtils.trim(getOriginResult.outputUTF8());
    Validate.isTrue(remoteUrl.equalsIgnoreCase(repositoryUrl), "This repository is configured for a different remote url: %s than the one specified: %s",
        remoteUrl, repositoryUrl);
  }

  private void ensureAllBranchesAreFetched(final File target) throws GitException {
    // A single-branch repository limits the fetch pattern for the origin remote. Set the fetch pattern to all branches,
    // so the same repository can be used for different branches.
    runCommand(target, NativeGitCommands.CONFIG_LOCAL.with("remote.origin.fetch", "+refs/heads/*:refs/remotes/origin/*"));
  }

  private void gitClean(final File target) throws GitException {
    runCommand(target, NativeGitCommands.CLEAN.getCommands());
  }

  private void gitCheckout(final File target, final String branchOrCommitHash) throws GitException {
    runCommand(target, NativeGitCommands.CHECKOUT.with(branchOrCommitHash));
  }

  private void gitFetch(final File target, final String branch, final boolean shallow) throws GitException {
    if (shallow) {
      runCommand(target, NativeGitCommands.SHALLOW_FETCH.with(branch));
    } else {
      runCommand(target, NativeGitCommands.DEEP_FETCH.with(branch));
    }
  }

  private void gitReset(final File target, final String branch, final String commitHash) throws GitException {
    if (commitHash == null) {
      // Resetting to origin/<branch> discards local commits and changes, so the work tree matches
      // the tip just fetched.
      runCommand(target, NativeGitCommands.HARD_RESET.with("origin/" + branch));
    } else {
      runCommand(target, NativeGitCommands.HARD_RESET.with(commitHash));
    }
  }

  private String gitCreateBranch(final File target, final String branch) throws GitException {
    runCommand(target, NativeGitCommands.CREATE_BRANCH_AND_CHECKOUT.with(branch));
    return getHeadRef(target);
  }

  private String getHeadRef(final File target) throws GitException {
    return runCommand(target, NativeGitCommands.HEAD_REF.getCommands()).outputUTF8().trim();
  }

  private void cloneNoCheckout(final File target, final String branch, final boolean shallow) throws GitException {
    if (shallow) {
      // Clones into "." because runCommand already uses target as the working directory.
      runCommand(target, NativeGitCommands.SHALLOW_CLONE.with(branch, repositoryUrl, "."));
    } else {
      runCommand(target, NativeGitCommands.DEEP_CLONE.with(branch, repositoryUrl, "."));
    }
  }

  private String gitCommit(final File target, final String username, final String email, final String message)
      throws GitException {
    // These values go into the local repository config, so they persist for later commands in this
    // clone.
    configUserEmail(target, email);
    runCommand(target, NativeGitCommands.CONFIG_LOCAL.with("user.name", username));
    // Do not try to sign the git commit.
    runCommand(target, NativeGitCommands.CONFIG_LOCAL.with("commit.gpgsign", "false"));
    runCommand(target, NativeGitCommands.COMMIT.with("-m", message));
    return getHeadRef(target);
  }

  ProcessResult configUserEmail(final File targetDir, final String email) throws GitException {
    String tempEmail = email;
    // Only the exact empty string is replaced; a null email is passed to the config command
    // unchanged.
    if (Objects.equals(EMPTY_STRING, tempEmail)) {
      tempEmail = nativeGitUtilsProvider.get().getOSSpecificDefaultEmail();
    }
    return runCommand(targetDir, NativeGitCommands.CONFIG_LOCAL.with("user.email", tempEmail));
  }

  private String gitPush(final File target) throws GitException {
    runCommand(target, NativeGitCommands.PUSH.getCommands());
    return getHeadRef(target);
  }

  private void enableSparseCheckout(final File target) throws GitException {
    // The SPARSE_CHECKOUT command runs first, then the pattern file is overwritten in full.
    runCommand(target, NativeGitCommands.SPARSE_CHECKOUT.getCommands());
    File dotGit = new File(target, ".git");
    File info = new File(dotGit, "info");
    File sparse = new File(info, "sparse-checkout");

    try {
      // .git/info may be absent. The mkdirs result is only logged, and a failed creation shows up
      // as the write's IOException.
      if (!info.exists()) {
        boolean mkdirs = info.mkdirs();
        log.info("Created .git/info directory as it did not exist. Result: {}", mkdirs);
      }
      Files.write(sparse.toPath(), SPARSE_CHECKOUT_FILE_PATTERNS, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new GitException("Unable to write sparse checkout file", e);
    }
  }

  private ProcessResult runCommand(final File target, final List<String> command) throws GitException {
    return runCommand(target, command, Collections.singletonList(EXIT_CODE_SUCCESS));
  }

  private ProcessResult runCommand(final File target, final List<String> command,  final List<Integer> exitValues) throws GitException {
    // A new script is created for each command and deleted in finally, whatever the outcome.
    File credentialFile = writeCredentialFile();

    Map<String, String> environment = new HashMap<>();
    environment.put("GIT_TOKEN", new String(token));
    environment.put("GIT_USERNAME", username);
    // Turns off git's terminal prompt, so a rejected credential fails the command rather than
    // waiting until the timeout.
    environment.put("GIT_TERMINAL_PROMPT", "0");
    environment.put("GIT_ASKPASS", credentialFile.getAbsolutePath());
    environment.put("SSH_ASKPASS", credentialFile.getAbsolutePath());
    // Run ssh in batch mode so it never prompts interactively.
    environment.put("GIT_SSH_COMMAND", getGitSshCommand());
    NativeGitUtils nativeGitUtils = nativeGitUtilsProvider.get();
    // NativeGitUtils builds the OS-specific argument list around the executable. commandMsg is
    // that list joined with spaces, for logs and error messages.
    List<String> commandWithExecutable = nativeGitUtils.createCommandList(gitExecutable, command);
    String commandMsg = String.join(" ", commandWithExecutable);
    // The random id pairs the COMMAND and OUTPUT trace lines of one run when commands interleave.
    String execId = UUID.randomUUID().toString();
    log.trace("COMMAND ({}): {}", execId, commandMsg);
    try {
      ProcessResult processResult = new ProcessExecutor()
          .command(commandWithExecutable)
          .directory(target)
          .environment(environment)
          .timeout(timeout, TimeUnit.SECONDS)
          .setMessageLogger(nativeGitLogger)
          .exitValues(exitValues.stream().mapToInt(i -> i).toArray()) // ProcessExecutor does not take a list
          .readOutput(true)
          .execute();
      if (log.isTraceEnabled()) {
        String output = processResult.outputUTF8().trim();
        log.trace("OUTPUT ({}): {}", execId, output.isEmpty() ? "<no output>" : redactToken(output));
      }

      return processResult;
    } catch (InvalidExitValueException e) {
      log.debug("OUTPUT ERROR ({}): {}", execId, redactToken(e.getResult().outputUTF8().trim()));
      throw cleanGitException(String.format("Invalid exit code executing command '%s' in path '%s'.", commandMsg, target.getAbsolutePath()), e);
    } catch (Exception e) {
      throw cleanGitException(String.format("Failed to run command '%s' in path '%s'.", commandMsg, target.getAbsolutePath()), e);
    } finally {
      credentialFile.delete();
    }
  }

  private String getGitSshCommand() {
    return OSUtils.isOSWindows() ? "ssh -o BatchMode=yes" : "ssh -oBatchMode=yes";
  }

  /**
   * The exception's message may hold the environment map, e.g. "{GIT_TOKEN=abc, GIT_USERNAME=u}".
   * The redacted text is written back into Throwable's detailMessage through reflection, so the
   * returned GitException keeps the original cause without the token.
   */
  private GitException cleanGitException(String message, Exception e) {
    String newMessage = redactToken(e.getMessage());
    try {
      Field f = Throwable.class.getDeclaredField("detailMessage");
      f.setAccessible(true);
      f.set(e, newMessage);
    } catch (NoSuchFieldException | IllegalAccessException | java.lang.reflect.InaccessibleObjectException e1) {
      String error = "An exception occurred but the git token was unable to be redacted so the exception has been suppressed" +
          "\n" +
          "The original exception type was: " + e.getClass().getName() +"\n" +
          "The original exception message (with token redacted) was: " + newMessage + "\n" +
          "The original exception stacktrace was: ";
      RuntimeException rte = new RuntimeException(error);
      rte.setStackTrace(e.getStackTrace());
      return new GitException(message, rte);
    }

    return new GitException(message, e);
  }

  private File writeCredentialFile() throws GitException {
    try {
      // With tempDir null, createTempFile uses the default temp directory. The .bat or .sh suffix
      // matches the shell the script is written for.
      File tempFile = File.createTempFile("nexus-iq-git-helper", OSUtils.isOSWindows() ? ".bat" : ".sh", tempDir);
      List<String> askpassContents;
      // An empty username selects the script that prints the token for every prompt.
      if (StringUtils.isEmpty(username)) {
        askpassContents = OSUtils.isOSWindows() ? WINDOWS_TOKEN_CREDENTIAL_CONTENTS : NIX_TOKEN_CREDENTIAL_CONTENTS;
      } else {
        askpassContents = OSUtils.isOSWindows() ? WINDOWS_USERNAME_TOKEN_CREDENTIAL_CONTENTS : NIX_USERNAME_TOKEN_CREDENTIAL_CONTENTS;
      }
      Files.write(tempFile.toPath(), askpassContents, StandardCharsets.UTF_8);
      // The executable bit lets git launch the .sh script directly; the return value is not
      // checked.
      tempFile.setExecutable(true);
      log.trace("Created credentials file: {}", tempFile.getAbsolutePath());
      return tempFile;

    } catch (IOException e) {
      throw new GitException("Unable to write Git Credential helper file", e);
    }
  }

  private static String redactToken(final String message) {
    if (message == null) {
      return null;
    }
    // Matches non-greedily up to the next comma or closing brace, so "{GIT_TOKEN=abc, X=1}"
    // becomes "{GIT_TOKEN=<redacted>, X=1}".
    return message.replaceAll("(GIT_TOKEN=).*?([,}])", "$1<redacted>$2");
  }

  /*
   * Used for overriding the directory that is used for git helper temp files.
   */
  public void setTempDirectory(File tempDir) {
    // Null resets to the JVM temp directory. A path naming an existing file is rejected, and a
    // missing directory is created with its parents before being stored.
    if (tempDir != null) {
      if (tempDir.isFile()) {
        throw new RuntimeException(tempDir.getAbsolutePath() + " must be a directory.");
      }
      if (!tempDir.exists()) {
        try {
          Files.createDirectories(tempDir.toPath());
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
    }
    this.tempDir = tempDir;
  }

  private void checkAndUpdateRemoteUrl(File target) throws GitException {
    ProcessResult commandResult = runCommand(target, NativeGitCommands.GET_ORIGIN.getCommands());
    String remoteUrl = StringUtils.trim(commandResult.outputUTF8());
    // check if repo name of remote url matches repo name of configured repository url.
    if (!isRepoNameEqualsToConfiguredRepoName(remoteUrl)) {
      return;
    }
    if (isHttpCloneUrl(remoteUrl) && isSshCloneUrl(repositoryUrl)
        || isSshCloneUrl(remoteUrl) && isHttpCloneUrl(repositoryUrl)) {
      runCommand(target, NativeGitCommands.SET_ORIGIN.with(repositoryUrl));
    }
  }

  private boolean isRepoNameEqualsToConfiguredRepoName(String remoteUrl) {
    String remoteRepoName = getRepoNameFromUrl(remoteUrl);
    String configuredRepoName = getRepoNameFromUrl(repositoryUrl);
    return configuredRepoName.equals(remoteRepoName);
  }

  private String getRepoNameFromUrl(String url){
    if(StringUtils.isEmpty(url)){
      return null;
    }
    String[] urlParts = url.split(URL_SEPARATOR);
    // Takes the text after the last "/" and removes every ".git", so "repo.git" becomes "repo".
    return urlParts[urlParts.length - 1].replace(GIT_SUFFIX, EMPTY_STRING);
  }

  private boolean isHttpCloneUrl(String cloneUrl) {
    // Both prefix checks are case-sensitive.
    if (!(cloneUrl.startsWith(HTTPS_PREFIX) || cloneUrl.startsWith(HTTP_PREFIX))) {
      return false;
    }
    return true;
  }

  private boolean isSshCloneUrl(String cloneUrl) {
    if (!(cloneUrl.matches(SSH_REGEX) || cloneUrl.startsWith(SSH_PREFIX))) {
      return false;
    }
    return true;
  }

  /**
   * Wraps the DEBUG message logger so that the format string of zt-exec's own log lines passes
   * through redactToken before logging.
   */
  static class NativeGitMessageLogger implements MessageLogger {
    MessageLogger logger = MessageLoggers.DEBUG;

    @Override
    public void message(Logger log, String format, Object... arguments) {
      logger.message(log, NativeGitApi.redactToken(format), arguments);
    }
  }
}

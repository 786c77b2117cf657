package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;

/**
 * API for interacting with git files.
 * 
 * <p>
 * Write operations are <b>not</b> thread safe; they are not safe to run concurrently on the same directory.
 */
public interface GitApi {
  /**
   * Default timeout for long running operations
   */
  int DEFAULT_TIMEOUT_IN_SECONDS = 300;

  /**
   * Default committer email for commits 
   */
  String DEFAULT_COMMITTER_EMAIL = "";

  /**
   * Clones the HEAD of the provided branch for the given git repository if the target directory is empty.
   *
   * <p>
   * If the provided target is already a directory for a git repository, than the latest changes from the provided
   * branch will be pulled.
   *
   * @param directory the target directory the git repository should be initialized in
   * @param branch The remote branch to clone
   * @return the commit id of the new HEAD of the git repository after the initialization
   *
   * @throws GitException if the requested operation failed
   *
   * @throws IllegalStateException if the target directory is not empty and not a git repository.
   */
  String cloneOrPullRepository(File directory, String branch) throws GitException;

  /**
   * Clones the HEAD of the provided branch and then checks out a given commit hash.
   *
   * <p>
   * If the target is already a directory for a git repository, than the latest changes from the provided branch
   * will be fetched, and then the given commit will be checked out (via a hard reset).
   *
   * @param directory the target directory the git repository should be initialized in
   * @param branch The remote branch to clone
   * @param commitHash the hash of the commit to check out (using a hard reset)
   * 
   * @return the commit hash that was checked out
   *
   * @throws GitException if the requested operation falied
   * @throws IllegalStateException if the target directory is not empty and not a git repository.
   */
  String cloneOrPullRepository(File directory, String branch, String commitHash) throws GitException;

  /**
   * Creates a new branch in the provided git repository and checks it out immediately.
   *
   * <p>
   * Throws an exception if the repository already has a branch with the same name.
   *
   * @param directory the directory of the git repository
   * @param branchName the name of the new branch
   *
   * @return the commit id of the new HEAD of the git repository after the branch creation
   *
   * @throws GitException if the requested operation failed
   * @throws IllegalStateException if the target directory is not a git repository.
   */
  String branch(File directory, String branchName) throws GitException;

  /**
   * Commit all changes of tracked files to a git repository.
   * 
   * @param directory the directory of the git repository
   * @param username the username to record in the commit for the author and committer
   * @param email the optional email correlated with the username
   * @param message the commit message
   *
   * @return the commit id of the new HEAD of the git repository after the commit
   *
   * @throws GitException if the requested operation failed
   * @throws IllegalStateException if the target directory is not a git repository.
   */
  String commit(File directory, String username, String email, String message) throws GitException;

  /**
   * Pushes all changes to the repository to the origin branches.
   *
   * @param directory the directory of the git repository
   *
   * @return the commit id of the new HEAD of the git repository after the push
   * @throws GitException if the requested operation failed
   * @throws IllegalStateException if the target directory is not a git repository.
   */
  String push(File directory) throws GitException;

  /**
   * Returns a map of branch commits for a given repository url.
   *
   * <p>
   * The map will contain branch names as the key and commit hashes as values.
   *
   * @param repositoryUrl the repository url
   * @return a map of head commits for all branches
   * @throws GitException if the requested operation failed
   */
  Map<String, String> getHeadCommitsForAllBranches(String repositoryUrl) throws GitException;

  /**
   * Calculates and returns the latest common ancestor of two branches.
   *
   * @param directory the directory of the git repository
   * @param branchOne the first branch
   * @param branchTwo the second branch
   * @return the common ancestor commit hash
   * @throws GitException if the requested operation failed
   * @throws IllegalStateException if the target directory is not a git repository.
   */
  String getCommonAncestorCommit(File directory, String branchOne, String branchTwo) throws GitException;

  /**
   * Return true if the provided directory is empty.
   * The directory should be readable.
   *
   * @param directory to be checked for emptiness
   * @return true if directory has no children.
   */
  default boolean isDirEmpty(final Path directory) throws IOException {
    // Only the first entry is read, so a large directory is never fully listed. The stream is
    // closed by try-with-resources even when the check returns early. A missing or unreadable
    // directory throws IOException rather than returning false.
    try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(directory)) {
      return !dirStream.iterator().hasNext();
    }
  }

  /**
   * Checks whether the provided directory can be used as a target for the operations
   * of the git api.
   * <p>
   * A target directory should already exist and be a directory.
   * <p>
   * It provides a default way to implement the check without having to repeat the validation logic.
   *
   * @param directory the directory that should be checked
   */
  default void validateTarget(final File directory) {
    // A null directory fails this check instead of throwing NullPointerException, because the
    // message argument is guarded as well. An existing regular file fails because it is not a
    // directory.
    Validate.isTrue(directory != null && directory.exists() && directory.isDirectory(),
        "Target must already exist and be a directory: %s",
        directory != null ? directory.getAbsolutePath() : null
    );
  }

  /**
   * Exact match for an 40 character, hex based git commit hash (which is technically a sha1 hash of the referenced
   * object).
   */
  Pattern COMMIT_HASH_PATTERN = Pattern.compile("([0-9a-f]){40}", Pattern.CASE_INSENSITIVE);

  /**
   * Convenience method to consistently test if a given string is a valid commit hash and throw an exception otherwise.
   *
   * @param hashToTest the hash being tested
   * @param message the message that will be included in the exception
   */
  default void enforceCommitHash(final String hashToTest, final String message) {
    // matches() needs the whole string to be the 40 hex characters, so abbreviated hashes, branch
    // names or surrounding whitespace are rejected. Upper-case hex is accepted because the pattern
    // is case-insensitive. A null hash fails inside the matcher instead of producing the given
    // message.
    Validate.isTrue(GitApi.COMMIT_HASH_PATTERN.matcher(hashToTest).matches(), message);
  }
}

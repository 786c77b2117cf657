package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Named;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GitApiTest
{
  @TempDir
  Path tmp;

  static Stream<Named<Function<String, GitApi>>> apis() {
    return Stream.of(Named.of("JGitApi", url -> new JGitApi(url, "token")),
        Named.of("NativeGitApi", url -> new NativeGitApi(url, "token", null)));
  }

  @ParameterizedTest
  @MethodSource("apis")
  void remediatesOnABranchOfALocalBareRemote(final Function<String, GitApi> newApi) throws Exception {
    File seedDir = tmp.resolve("seed").toFile();
    File remote = tmp.resolve("remote.git").toFile();
    String base;
    try (Git seed = Git.init().setDirectory(seedDir).setInitialBranch("main").call()) {
      Files.writeString(seedDir.toPath().resolve("pom.xml"), "<project/>");
      seed.add().addFilepattern("pom.xml").call();
      base = seed.commit().setMessage("init").setAuthor("t", "t@t").setCommitter("t", "t@t").setSign(false).call().name();
    }
    Git.cloneRepository().setBare(true).setURI(seedDir.toURI().toString()).setDirectory(remote).call().close();
    String url = "file://" + remote.getAbsolutePath();
    GitApi api = newApi.apply(url);
    File work = Files.createDirectory(tmp.resolve("work")).toFile();

    assertEquals(base, api.cloneOrPullRepository(work, "main"));
    String branch = "fix/org.example/lib/1.0-to-2.0";
    assertEquals(base, api.branch(work, branch));
    assertThrows(GitException.class, () -> api.branch(work, branch));
    assertThrows(IllegalArgumentException.class, () -> api.branch(work, "fix/a..b"));
    assertThrows(GitException.class, () -> api.commit(work, "bot", "", "nothing changed"));

    Files.writeString(work.toPath().resolve("pom.xml"), "<project><version>2.0</version></project>");
    String fix = api.commit(work, "bot", "", "Upgrade lib to 2.0");
    assertEquals(fix, api.push(work));
    assertEquals(Map.of("main", base, branch, fix), api.getHeadCommitsForAllBranches(url));
    assertEquals(base, api.getCommonAncestorCommit(work, "main", branch));
    assertEquals(base, api.cloneOrPullRepository(work, "main"));
    assertEquals("<project/>", Files.readString(work.toPath().resolve("pom.xml")));

    File atCommit = Files.createDirectory(tmp.resolve("at")).toFile();
    assertEquals(base, api.cloneOrPullRepository(atCommit, branch, base));
    assertEquals("<project/>", Files.readString(atCommit.toPath().resolve("pom.xml")));
    assertEquals(fix, api.cloneOrPullRepository(atCommit, branch, fix));
    assertThrows(IllegalStateException.class, () -> api.cloneOrPullRepository(tmp.toFile(), "main"));
  }
}

package com.telralix.nexus.git.utils;

import com.telralix.clm.dto.model.component.ComponentDisplayName;
import com.telralix.clm.dto.model.component.ComponentDisplayNameUtil;
import com.telralix.clm.dto.model.component.ComponentIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Logic to generate facade API friendly branch names for remediations and manage length-constraints
 */
public class VersionRemediationTitleGenerator
{
  private static final String DELIM = "/";
  private static final String REMEDIATION_DELIM = "-to-";

  /**
   * Sequences not allowed in a branch name. Package-visible so other code can check against the
   * same list.
   */
  static final String[] BANNED = ArrayUtils.toArray(
      "?", "*", "\\", "~", "^", ":", "@{", "[", "..", "//", ".lock", "./"
  );
  /**
   * One empty string per banned sequence, so every match is deleted rather than replaced.
   */
  private static final String[] REPLACEMENTS = new String[BANNED.length];
  static {
    Arrays.fill(REPLACEMENTS, "");
  }

  private final int maxPartLength; // each entry inside a remediation title
  private final int maxTotalLength; // the entire remediation title

  public VersionRemediationTitleGenerator() {
    // Defaults: at most 50 characters per part and 243 for the whole title.
    this(50, 243);
  }

  public VersionRemediationTitleGenerator(int maxPartLength, int maxTotalLength) {
    this.maxPartLength = maxPartLength;
    this.maxTotalLength = maxTotalLength;
  }

  /**
   * Generate a sanitized branch name for a particular remediation
   *
   * @param prefix  optional prefix
   * @param from    existing component to be remediated
   * @param version version to be upgraded to
   * @return a sanitized title of the form `[prefix]/[name parts]-to-[version]`
   */
  public String generateBranchNameForVersionRemediation(final String prefix, final ComponentIdentifier from, final String version) {
    Validate.notNull(from, "ComponentIdentifier is required");
    // Validation runs before any naming work, so bad input fails fast instead of producing a
    // partial name.
    from.validate();
    Validate.notEmpty(version, "Version is required");

    final List<String> namedParts = new ArrayList<>();
    // An empty or null prefix adds no leading segment, so the title starts with the component
    // parts.
    if (!StringUtils.isEmpty(prefix)) {
      namedParts.add(sanitize(prefix));
    }

    // render the pretty-print name and sanitize each chunk specified
    final ComponentDisplayName componentDisplayName = ComponentDisplayNameUtil.fromIdentifier(from);
    // Parts without a field are left out of the name, and each kept value is sanitized on its own.
    namedParts.addAll(componentDisplayName.parts.stream()
        .filter(part -> part.field != null)
        .map(part -> sanitize(part.value))
        .collect(Collectors.toList()));

    final StringBuilder builder = new StringBuilder();
    // Parts are joined with "/" and the version follows "-to-". For example, prefix "fix" with
    // parts "g", "a" and version "2.0" gives "fix/g/a-to-2.0".
    builder.append(StringUtils.join(namedParts, DELIM)).append(REMEDIATION_DELIM).append(sanitize(version));

    // abbreviate to the maximum total length
    return StringUtils.abbreviate(builder.toString(), "_", maxTotalLength);
  }

  public int getMaxTotalLength() {
    return maxTotalLength;
  }

  /**
   * Order matters. Control characters go first, then banned sequences; one leading and one
   * trailing "/" are stripped, the result is trimmed, and it is finally cut to maxPartLength.
   * Removing a sequence can join neighbours into a new banned one, because replaceEach makes a
   * single pass.
   */
  private String sanitize(final String source) {
    // getAbbreviatedName treats the text like a dotted class name and shortens leading
    // dot-separated segments to their initials until it fits, so "org.example.lib" with a limit of
    // 5 can become "o.e.lib". It keeps the last segment whole even if that is over the limit.
    return ClassUtils.getAbbreviatedName(
        StringUtils.trim(
            StringUtils.removeEnd(
                StringUtils.removeStart(
                    StringUtils.replaceEach(removeControlCharacters(source), BANNED, REPLACEMENTS),
                    DELIM
                ),
                DELIM
            )
        ),
        maxPartLength
    );
  }

  /**
   * Drops code points below 0x20 and DEL; all other characters, non-ASCII included, are kept.
   */
  private String removeControlCharacters(final String source) {
    return source.codePoints().filter(c -> (c >= 0x20 && c != 0x7f)) // remove ASCII control characters, including DEL (0x7f)
        .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
        .toString();
  }
}

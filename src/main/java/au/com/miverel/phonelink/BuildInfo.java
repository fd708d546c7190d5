/*
 * Holds the version string that /health reports.
 */
package au.com.miverel.phonelink;

final class BuildInfo {
  static final String VERSION = "1.2.0";
  private BuildInfo() {}
}

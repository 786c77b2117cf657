package com.telralix.insight.scan.model;

/**
 * A scanned project: an item holding the items of a project, written as {@code <project>}.
 */
public class ProjectScanItem
    extends DirectoryScanItem
{
}

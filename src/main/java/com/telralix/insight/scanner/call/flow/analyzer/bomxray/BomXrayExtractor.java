/*
 * Builds a call-flow graph with the BomXray library and packages it with run metrics into a
 * BomXrayHandler. buildCallFlowGraph runs the steps in order: it records the start time and free
 * temp space, builds a workspace from the existing scan targets, chooses entry points, generates
 * the call flow with the configured algorithm, and then gathers metrics. Failures in workspace
 * creation, entry-point discovery and call-flow generation are wrapped in
 * CallFlowGraphBuildException. I/O failures while creating the workspace are the exception; they
 * stay IOException.
 */
package com.telralix.insight.scanner.call.flow.analyzer.bomxray;

import com.telralix.cat.bomxray.callflow.AccessibleConcreteEntrypointStrategy;
import com.telralix.cat.bomxray.callflow.Callflow;
import com.telralix.cat.bomxray.callflow.NamespaceEntrypointStrategy;
import com.telralix.cat.bomxray.java.callflow.JavaMainEntrypointStrategy;
import com.telralix.cat.bomxray.skeleton.SkeletonMethod;
import com.telralix.cat.bomxray.workspace.Workspace;
import com.telralix.cat.bomxray.workspace.WorkspaceEntry;
import com.telralix.cat.bomxray.workspace.builder.WorkspaceBuilder;
import com.telralix.cat.bomxray.workspace.container.SkeletonContainer;
import com.telralix.cat.bomxray.workspace.container.truezip.TFileContainer;
import com.telralix.clm.dto.model.signature.VulnerabilitySignatureAnalysisDTO;
import com.telralix.insight.scan.archive.TFileUtils;
import com.telralix.insight.scanner.call.flow.analyzer.CallFlowGraphBuildException;
import com.telralix.insight.scanner.call.flow.analyzer.CallFlowGraphExtractor;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kotlin.sequences.SequencesKt;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class BomXrayExtractor implements CallFlowGraphExtractor {
    private final Logger log;

    private final BomXrayRuntime bomxray;

    private final BomXrayConfiguration config;

    public BomXrayExtractor(
            final Logger log,
            final BomXrayRuntime bomxray,
            final BomXrayConfiguration config)
    {
        this.log = Objects.requireNonNull(log);
        this.bomxray = Objects.requireNonNull(bomxray);
        this.config = Objects.requireNonNull(config);
    }

    @Override
    public BomXrayHandler buildCallFlowGraph() throws IOException, CallFlowGraphBuildException
    {
        long start = System.currentTimeMillis();
        // Free space is sampled before any work so the metrics can compare it with the value taken
        // after the call flow is built.
        long bytesOfAvailableDiskSpaceInTempBefore = (new File(System.getProperty("java.io.tmpdir"))).getUsableSpace();

        Workspace workspace = createWorkspace();
        log.info("Workspace created; {} entries, {} namespaces", workspace.getEntries().size(), workspace.getNamespaces().size());

        Set<SkeletonMethod> entryPoints;
        try {
            entryPoints = discoverEntryPoints(workspace);
        }
        catch (Exception e) {
            throw new CallFlowGraphBuildException("Failed to discover entry-points", e);
        }
        // An empty entry-point set only logs a warning; generation still runs with it.
        if (entryPoints.isEmpty()) {
            log.warn("No entry-points have been discovered");
        }
        else {
            log.info("Discovered {} entry-points", entryPoints.size());
            if (log.isDebugEnabled()) {
                for (SkeletonMethod method : entryPoints) {
                    log.debug("  {}", method);
                }
            }
        }

        Callflow callflow;
        try {
            log.info("Generating callflow; algorithm: {}", config.getAlgorithm());
            // The runtime's factory creates the call flow from the algorithm, workspace and entry
            // points; any exception it throws is wrapped.
            callflow = bomxray.getCallflowFactory().create(config.getAlgorithm(), workspace, entryPoints);
        }
        catch (Exception e) {
            throw new CallFlowGraphBuildException("Failed to generate callflow", e);
        }

        // Counting walks the whole method sequence, so it is skipped unless info logging is on.
        if (log.isInfoEnabled()) {
            if (callflow.getMethods() != null) {
                log.info("Callflow generated; {} methods", SequencesKt.count(callflow.getMethods()));
            }
        }

        long finish = System.currentTimeMillis();
        // Elapsed time is taken before metrics are gathered, so the container sizing below is not
        // included in it.
        long timeElapsed = finish - start;
        VulnerabilitySignatureAnalysisDTO.MetricsDTO metricsDTO =
                calculateCallflowAnalysisMetrics(bytesOfAvailableDiskSpaceInTempBefore, workspace);
        metricsDTO.millisecondsOfRuntime = timeElapsed;

        return new BomXrayHandler(log, bomxray, callflow, metricsDTO);
    }

    private VulnerabilitySignatureAnalysisDTO.MetricsDTO calculateCallflowAnalysisMetrics(
            final long bytesOfAvailableDiskSpaceInTempBefore,
            final Workspace workspace)
    {
        long numberOfContainers = 0;
        long numberOfClassFiles = 0;
        long numberOfBytesOfContainers = 0;

        // Collecting into a set counts each equal container once, even when many entries point to
        // it. The container whose id is phantom, in any letter case, is left out of the counts.
        Set<SkeletonContainer> containers =
                workspace.getEntries().values().stream()
                        .map(WorkspaceEntry::getContainer)
                        .filter(container -> !"phantom".equalsIgnoreCase(container.getId()))
                        .collect(Collectors.toSet());
        for (SkeletonContainer container : containers) {
            numberOfContainers++;
            numberOfClassFiles += container.getClasses().size();
            // Container ids may carry a truezip: prefix; removing it leaves a path that TFile can
            // open to measure the container's data length.
            TFile containerFile = new TFile(container.getId().replace("truezip:", ""));
            numberOfBytesOfContainers += TFileUtils.dataLength(containerFile);
        }

        VulnerabilitySignatureAnalysisDTO.MetricsDTO result = new VulnerabilitySignatureAnalysisDTO.MetricsDTO();
        result.bytesOfContainers = numberOfBytesOfContainers;
        result.numberOfProcessors = Runtime.getRuntime().availableProcessors();
        result.bytesOfMaxHeapSize = Runtime.getRuntime().maxMemory();
        result.numberOfClassFiles = numberOfClassFiles;
        result.numberOfContainers = numberOfContainers;
        result.bytesOfAvailableDiskSpaceInTempBefore = bytesOfAvailableDiskSpaceInTempBefore;
        // Sampled now, after the workspace and call flow exist, to pair with the value taken
        // before.
        result.bytesOfAvailableDiskSpaceInTempAfter = (new File(System.getProperty("java.io.tmpdir"))).getUsableSpace();
        return result;
    }

    private Workspace createWorkspace() throws IOException, CallFlowGraphBuildException {
        try {
            log.info("Creating workspace for call-flow analysis");

            // The builder gets a class inspector from the runtime and the configured thread count
            // before any container is added.
            WorkspaceBuilder builder = bomxray.createWorkspaceBuilder().inspector(bomxray.createClassInspector());

            log.info("Thread-count: {}", config.getThreadCount());
            builder.threadCount(config.getThreadCount());

            log.info("Adding {} scan targets", config.getScanTargets().size());
            for (String filename : config.getScanTargets()) {
                // Canonicalising resolves relative paths; a target that does not exist is logged
                // and skipped rather than failing the build.
                File file = (new File(filename)).getCanonicalFile();
                if (file.exists()) {
                    builder.container(new TFileContainer(file));
                }
                else {
                    log.warn("Missing file; ignoring: {}", file);
                }
            }

            return builder.build();
        }
        catch (IOException e) {
            // IOExceptions, including those from getCanonicalFile, are rethrown as IOException
            // with a clearer message; any other failure becomes CallFlowGraphBuildException.
            throw new IOException("Failed to create workspace", e);
        }
        catch (Exception e) {
            throw new CallFlowGraphBuildException("Failed to create workspace", e);
        }
    }

    private Set<SkeletonMethod> discoverEntryPoints(final Workspace workspace) {
        log.info("Discovering entry-points");
        final NamespaceEntrypointStrategy strategy;
        List<String> namespaces = config.getApplicationNamespaces();
        // With no namespaces, Java main methods are the entry points; with namespaces, accessible
        // concrete methods are used instead. The namespace list is passed to either strategy.
        if (namespaces.isEmpty()) {
            strategy = new JavaMainEntrypointStrategy();
        }
        else {
            strategy = new AccessibleConcreteEntrypointStrategy();
        }
        strategy.setNamespaces(namespaces);
        return (strategy.create(workspace));
    }

    private boolean startsWith(@Nullable final String value, final String prefix) {
        return value != null && value.startsWith(prefix);
    }
}

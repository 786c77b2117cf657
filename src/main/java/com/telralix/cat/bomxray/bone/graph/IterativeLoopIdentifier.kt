/*
 * Finds loops in a statement control-flow graph with a depth-first search driven by an explicit
 * stack of frames. It records each statement's innermost loop header and tags loop members, heads,
 * tails, backedges, reentries and irreducible headers. START numbers a frame's statement,
 * iterateSuccessors walks its successors and pushes unvisited ones, and NEW_SUCCESSOR passes a
 * finished child's header to its parent through tagLoopHeader. A position is nonzero only while
 * its statement is on the DFS path. The maps and visited set are never cleared, so a second call
 * sees the first call's results.
 */
package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.tag
import java.util.ArrayDeque
import java.util.Deque

class IterativeLoopIdentifier(private val statementControlGraph: Graph<NodeEntity, EdgeEntity>) {

  /**
   * DFS depth of each statement while it is on the current path; zero means off the path.
   */
  private val dfsPositions: MutableMap<BoneStatement, Int> = mutableMapOf()
  /**
   * Maps a statement to its innermost loop header; following the values climbs to outer headers.
   */
  private val loopHeaders: MutableMap<BoneStatement, BoneStatement> = mutableMapOf()

  private val visited: MutableSet<BoneStatement> = mutableSetOf()

  private val stack: Deque<LoopIdentificationItem> = ArrayDeque()

  /**
   * Inserts loopHeader into the statement's header chain so headers stay ordered by depth,
   * innermost first. Example: S has header A at position 2 and B arrives at position 5; since 2 <
   * 5, S maps to B, then B maps to A, giving S to B to A.
   */
  private fun tagLoopHeader(statement: BoneStatement, loopHeader: BoneStatement?) {
    if (statement != loopHeader && loopHeader != null) {
      var cur1 = statement
      var cur2: BoneStatement = loopHeader
      while (loopHeaders.containsKey(cur1) && loopHeaders[cur1] != null) {
        val ih = loopHeaders.getValue(cur1)
        if (ih == cur2) return

        if (dfsPositions.getValue(ih) < dfsPositions.getValue(cur2)) {
          loopHeaders[cur1] = cur2; cur1 = cur2; cur2 = ih
        } else
          cur1 = ih
      }
      loopHeaders[cur1] = cur2
    }
  }

  @Suppress("LoopWithTooManyJumpStatements")
  fun identifyLoopsIteratively(statement: BoneStatement): Map<BoneStatement, BoneStatement> {
    for (node in statementControlGraph.nodes())
      if (node is BoneStatement)
        dfsPositions[node] = 0

    // The root starts at 1 so zero can keep meaning off the path.
    var currentItem = LoopIdentificationItem(State.START, statement, 1)
    stack.push(currentItem)

    while (!stack.isEmpty()) {
      currentItem = stack.peek()

      when (currentItem.state) {
        State.START -> {
          visited.add(currentItem.statement)
          dfsPositions[currentItem.statement] = currentItem.position
          currentItem.iterator = statementControlGraph.successors(currentItem.statement)
            .filterIsInstance<BoneStatement>()
            .iterator()
          currentItem.state = State.ITERATE_SUCCESSORS
        }

        State.NEW_SUCCESSOR -> {
          // The child has finished; its header, if any and not this statement, also encloses this
          // statement.
          tagLoopHeader(currentItem.statement, loopHeaders[currentItem.successor])
          currentItem.state = State.ITERATE_SUCCESSORS
        }

        State.ITERATE_SUCCESSORS -> {
          val continueIteration = iterateSuccessors(currentItem)
          if (!continueIteration) {
            // Leaving the path, so later edges into this statement are not backedges.
            dfsPositions[currentItem.statement] = 0
            stack.pop()
          }
        }
      }
    }

    // Tag all nodes with relevant tags
    for (header in loopHeaders.keys)
      header.tag(ControlTags.LOOP_MEMBER)

    for (head in loopHeaders.values.asSequence().distinct())
      head.tag(ControlTags.LOOP_HEAD)

    return loopHeaders
  }

  @Suppress("NestedBlockDepth")
  private fun iterateSuccessors(currentItem: LoopIdentificationItem): Boolean {
    while (currentItem.iterator.hasNext()) {
      currentItem.successor = currentItem.iterator.next()

      // Push successor to the stack
      if (!visited.contains(currentItem.successor)) {
        currentItem.state = State.NEW_SUCCESSOR
        val successorItem =
          LoopIdentificationItem(
            State.START,
            currentItem.successor,
            currentItem.position + 1
          )
        stack.push(successorItem)

        return true
      }
        // Backedge found
      else if (dfsPositions.getValue(currentItem.successor) > 0) {
        tagLoopHeader(currentItem.statement, currentItem.successor)
        currentItem.statement.tag(ControlTags.LOOP_TAIL)

        // every edge between currentItem.statement and currentItem.successor is a backedge
        val edgesToTagAsBackedge = statementControlGraph.edgesConnecting(
          currentItem.statement,
          currentItem.successor
        )
        for (edge in edgesToTagAsBackedge) {
          if (edge is ControlFlowEdge) {
            edge.tag(ControlTags.LOOP_BACKEDGE)
          }
        }
      }
        // Successor was already visited and belongs to a loop
      else if (loopHeaders[currentItem.successor] != null) {
        var h = loopHeaders.getValue(currentItem.successor)

        // The successor's loop header is still on the DFS path
        if (dfsPositions.getValue(h) > 0) {
          tagLoopHeader(currentItem.statement, h)
          continue
        }

        // Report multi-entry loop for edge {currentItem.statement, currentItem.successor}
        currentItem.successor.tag(ControlTags.LOOP_REENTRY)
        val edgesToTagAsReentry = statementControlGraph.edgesConnecting(
          currentItem.statement,
          currentItem.successor
        )
        for (edge in edgesToTagAsReentry) {
          if (edge is ControlFlowEdge) {
            edge.tag(ControlTags.LOOP_REENTRY)
          }
        }
        h.tag(ControlTags.LOOP_IRREDUCIBLE)

        // Climbs outer headers, marking each finished one irreducible, until one still on the path
        // becomes this statement's header.
        while (loopHeaders[h] != null) {
          h = loopHeaders.getValue(h)

          // Backtrack to outer loop
          if (dfsPositions.getValue(h) > 0) {
            tagLoopHeader(currentItem.statement, h)
            break
          }
          h.tag(ControlTags.LOOP_IRREDUCIBLE)
        }
      }
    }
    return false
  }

  /**
   * One stack frame; position is the parent's plus one, and successor and iterator are set before
   * they are read.
   */
  private class LoopIdentificationItem(
    var state: State,
    var statement: BoneStatement,
    var position: Int
  ) {
    lateinit var successor: BoneStatement
    lateinit var iterator: Iterator<BoneStatement>
  }

  private enum class State { START, NEW_SUCCESSOR, ITERATE_SUCCESSORS }
}

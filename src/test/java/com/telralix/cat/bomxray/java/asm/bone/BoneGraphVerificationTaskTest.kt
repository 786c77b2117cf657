/*
 * Checks that BoneGraphVerificationTask accepts the bones graph javac gives for app.Main.main and
 * rejects that graph once a control self loop is added. The graph reaches the task through
 * TaskAttributes, and a TaskManager with one worker thread runs it.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.Bones
import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.common.task.TaskAttributes
import com.telralix.cat.bomxray.common.task.TaskManager
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.java.callflow.TestApp
import com.telralix.insight.scanner.call.flow.analyzer.bomxray.BomXrayRuntime
import java.nio.file.Path
import java.util.concurrent.Executors
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.objectweb.asm.tree.MethodNode

class BoneGraphVerificationTaskTest {
  @TempDir
  lateinit var dir: Path

  /**
   * Each call builds a new manager and executor. The task gets only a class name and an empty
   * MethodNode, so the graph in the attributes is what it judges.
   */
  private fun verify(graph: MutableGraph<NodeEntity, EdgeEntity>) =
    TaskManager.Builder()
      .executor(Executors.newSingleThreadExecutor())
      .attributes(TaskAttributes().also { it.put<MutableGraph<NodeEntity, EdgeEntity>>(graph) })
      .task(BoneGraphVerificationTask("app.Main", MethodNode()))
      .build()
      .run()

  @Test
  fun `bones of compiled code pass the rules and a self loop fails them`() {
    val workspace = TestApp.workspace(BomXrayRuntime(), dir)
    val bones = workspace.classes.single { it.name.name == "app.Main" }.methods
      .single { it.name.name == "main" }.body!!.get() as Bones

    // The unchanged graph must verify; an exception here fails the test.
    verify(bones.graph)

    val statement = bones.statements.first()
    // Changes the same graph in place by adding a Control edge from the first statement to itself.
    bones.graph.addEdge(statement, statement, Control())
    // Any exception type is accepted, so the kind of failure the rules report is not fixed here.
    assertThrows(Exception::class.java) { verify(bones.graph) }
  }
}

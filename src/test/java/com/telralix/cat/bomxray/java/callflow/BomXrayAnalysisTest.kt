package com.telralix.cat.bomxray.java.callflow

import com.telralix.clm.dto.model.callflowanalysis.ApiCallFlowAnalysisConfigDTO
import com.telralix.clm.dto.model.signature.ComponentWithSignatures
import com.telralix.clm.dto.model.signature.ComponentWithSignaturesList
import com.telralix.clm.dto.model.signature.FunctionSignature
import com.telralix.clm.dto.model.signature.Signature
import com.telralix.insight.scanner.call.flow.analyzer.CallFlowAnalysisConfig
import com.telralix.insight.scanner.call.flow.analyzer.CallFlowGraphExtractor
import java.nio.file.Path
import java.util.Properties
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.slf4j.LoggerFactory

class BomXrayAnalysisTest {
  @TempDir
  lateinit var dir: Path

  private fun signature(descriptor: String) = Signature().apply {
    anchor = descriptor
    functionSignature = FunctionSignature().apply { functionDescriptor = descriptor }
  }

  @Test
  fun `the scanner's call-flow analysis reports only the vulnerable methods the algorithm reaches`() {
    val settings = ApiCallFlowAnalysisConfigDTO().apply {
      algorithm = ApiCallFlowAnalysisConfigDTO.Algorithm.RTA
      threadCount = 2
    }
    val config = CallFlowAnalysisConfig(listOf(TestApp.jar(dir).toString()), emptyList(), Properties(), settings)
    val handler = CallFlowGraphExtractor.newInstance(LoggerFactory.getLogger("test"), config).buildCallFlowGraph()

    val vulnerable = ComponentWithSignaturesList().apply {
      components = listOf(ComponentWithSignatures().apply {
        packageUrl = "pkg:maven/app/app@1"
        signatures = listOf(signature("app/Circle.area()I"), signature("app/Square.area()I"))
      })
    }
    val analysis = handler.buildVulnerabilitySignatureAnalysis(vulnerable)

    assertEquals(listOf("app/Circle.area()I"), analysis.signatures.map { it.anchor })
    assertEquals(7L, analysis.metricsDTO.numberOfClassFiles)
  }
}

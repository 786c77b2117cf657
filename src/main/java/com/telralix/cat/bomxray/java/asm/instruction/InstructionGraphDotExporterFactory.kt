/*
 * Turns the entities of an instruction graph into DOT attribute maps for drawing. The parent
 * support class calls `entityAttributeFactory` with a graph and one node or edge entity. The
 * factory sets the id and shape first, then a single if/else chain on the entity's runtime type
 * picks style, fill colour, arrows and extra body text. Last, it builds an HTML-table label from
 * the entity's title, its tags and those body lines. `DiagnosticHelper` supplies the text for
 * instruction-backed entities, and `tags` adds the tag row.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.graph.Contains
import com.telralix.cat.bomxray.bone.graph.Creates
import com.telralix.cat.bomxray.bone.graph.HighlightTags.BIG
import com.telralix.cat.bomxray.bone.graph.Merged
import com.telralix.cat.bomxray.bone.graph.Meta
import com.telralix.cat.bomxray.bone.graph.Scope
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.export.dot.DefaultArrow
import com.telralix.cat.bomxray.graph.export.dot.DefaultArrow.DIAMOND
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.ARROWHEAD
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.ARROWTAIL
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.DIR
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.FILLCOLOR
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.FONTSIZE
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.HEIGHT
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.ID
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.LABEL
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.PENWIDTH
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.SHAPE
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.STYLE
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.WIDTH
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.XLABEL
import com.telralix.cat.bomxray.graph.export.dot.DefaultStyle.BOLD
import com.telralix.cat.bomxray.graph.export.dot.DefaultStyle.DASHED
import com.telralix.cat.bomxray.graph.export.dot.DefaultStyle.FILLED
import com.telralix.cat.bomxray.graph.export.dot.DefaultStyle.ROUNDED
import com.telralix.cat.bomxray.graph.export.dot.DotAttribute
import com.telralix.cat.bomxray.graph.export.dot.DotDirType
import com.telralix.cat.bomxray.graph.export.dot.DotDirType.BACK
import com.telralix.cat.bomxray.graph.export.dot.DotExporterFactorySupport
import com.telralix.cat.bomxray.graph.export.dot.DotHtml
import com.telralix.cat.bomxray.graph.export.dot.PolygonShape.BOX
import com.telralix.cat.bomxray.graph.export.dot.PolygonShape.OVAL
import com.telralix.cat.bomxray.graph.export.dot.PostScriptFont.COURIER
import com.telralix.cat.bomxray.graph.export.dot.X11Color.DARKGOLDENROD1
import com.telralix.cat.bomxray.graph.export.dot.X11Color.DARKORANGE
import com.telralix.cat.bomxray.graph.export.dot.X11Color.GREY
import com.telralix.cat.bomxray.graph.export.dot.X11Color.LIGHTGOLDENROD1
import com.telralix.cat.bomxray.graph.export.dot.X11Color.LIGHTSKYBLUE1
import com.telralix.cat.bomxray.graph.export.dot.X11Color.PALEGREEN
import com.telralix.cat.bomxray.graph.export.dot.X11Color.PLUM
import com.telralix.cat.bomxray.graph.export.dot.X11Color.TURQUOISE
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.Taggable
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.tag.tags
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper
import java.util.function.BiFunction

/**
 * Holds no mutable state beyond the overridden factory, so one instance can render any number of
 * graphs with the same look.
 */
class InstructionGraphDotExporterFactory(private val diagnosticHelper: DiagnosticHelper) :
    DotExporterFactorySupport<NodeEntity, EdgeEntity>() {

  /**
   * Returns a new map on every call. Keys set later in the lambda overwrite earlier ones, which is
   * how type branches override the defaults.
   */
  override var entityAttributeFactory:
          BiFunction<Graph<NodeEntity, EdgeEntity>, Any, Map<DotAttribute, Any>> =
      BiFunction { graph, entity ->
        val entityAttributes = mutableMapOf<DotAttribute, Any>()

        entityAttributes[ID] = idFactory.idOf(graph, entity)
        // Every entity, edges included, starts as a box; only the `BoneLabel` branch replaces
        // this.
        entityAttributes[SHAPE] = BOX //Default shape

        val body = mutableListOf<String>()

        // Runs before the type chain, which never sets pen width, size or font size, so a
        // BIG-tagged entity keeps both the enlargement and its type styling.
        if (entity is Taggable && entity.hasTag(BIG)) {
          entityAttributes[PENWIDTH] = 5
          entityAttributes[WIDTH] = 10
          entityAttributes[HEIGHT] = 5
          entityAttributes[FONTSIZE] = 50
        }

        // Only the first matching branch runs, so a type that matches more than one check takes
        // the earlier branch's look.
        if (entity is BoneMethod) {
          entityAttributes[STYLE] = ROUNDED and FILLED
          entityAttributes[FILLCOLOR] = PLUM

          // Builds a two-row table: the declaring class name in italics, then name plus descriptor
          // in Courier. For example, name `run` with descriptor `()V` shows as `run()V`.
          body += DotHtml.table(DotHtml.combine(
              DotHtml.tablerow(
                  DotHtml.tablecell(DotHtml.italic(DotHtml.htmlsafe(entity.declaringClass.name)))),
              DotHtml.tablerow(DotHtml.tablecell(
                  DotHtml.font(COURIER,
                      text = DotHtml.htmlsafe(entity.name + entity.descriptor))))))
        } else if (entity is BoneLabel) {
          entityAttributes[SHAPE] = OVAL //Label shape
          // The `is SentinelLabel` test inside the `BoneLabel` branch gives sentinel labels a bold
          // outline on top of the shared green fill.
          entityAttributes[STYLE] = if (entity is SentinelLabel) FILLED and BOLD else FILLED
          entityAttributes[FILLCOLOR] = PALEGREEN

          body += DotHtml.htmlsafe(entity)
        } else if (entity is Instruction) {
          entityAttributes[STYLE] = FILLED
          // An opcode of -1 is drawn grey; any other opcode is light goldenrod.
          entityAttributes[FILLCOLOR] =
              if (entity.instruction.opcode == -1) GREY else LIGHTGOLDENROD1

          body += DotHtml.htmlsafe(diagnosticHelper.describe(entity.instruction))
        } else if (entity is OperationFrameValue) {
          entityAttributes[STYLE] = FILLED
          entityAttributes[FILLCOLOR] = LIGHTSKYBLUE1

          // Stacks the instruction's description above the value's type name, so the node shows
          // both the producing instruction and what it yields.
          body += DotHtml.table(DotHtml.combine(
              DotHtml.tablerow(
                  DotHtml.tablecell(
                      DotHtml.htmlsafe(diagnosticHelper.describe(entity.instruction)))),
              DotHtml.tablerow(
                  DotHtml.tablecell(
                      DotHtml.font(COURIER,
                          text = DotHtml.htmlsafe(entity.type.name))))))
        } else if (entity is EmptyFrameValue) {
          entityAttributes[STYLE] = FILLED
          entityAttributes[FILLCOLOR] = GREY

          // Shows only the local slot number, so slot 2 reads `#2`.
          body += "#${entity.local}"
        } else if (entity is ParameterFrameValue) {
          entityAttributes[STYLE] = ROUNDED and FILLED
          entityAttributes[FILLCOLOR] = PLUM

          body += DotHtml.font(
              COURIER,
              text = DotHtml.htmlsafe(entity.type.name))
        } else if (entity is ReturnTypeFrameValue) {
          entityAttributes[STYLE] = ROUNDED and FILLED
          entityAttributes[FILLCOLOR] = PLUM

          body += DotHtml.font(
              COURIER,
              text = DotHtml.htmlsafe(entity.type.name))
        } else if (entity is ExceptionFrameValue) {
          entityAttributes[STYLE] = FILLED
          entityAttributes[FILLCOLOR] = DARKORANGE

          body += DotHtml.font(
              COURIER,
              text = DotHtml.htmlsafe(entity.type.name))
        } else if (entity is BoneExceptionHandler) {
          entityAttributes[STYLE] = FILLED
          entityAttributes[FILLCOLOR] = DARKGOLDENROD1

          body += DotHtml.font(
              COURIER,
              text = DotHtml.htmlsafe(entity.type.name))
        } else if (entity is LocalVariableMetadata) {
          entityAttributes[STYLE] = FILLED
          entityAttributes[FILLCOLOR] = TURQUOISE

          body += DotHtml.font(
              COURIER,
              text = DotHtml.htmlsafe("${entity.name} : ${entity.type.name}"))
        } else if (entity is Creates) {
          // From here on the branches match edge kinds. They change only line style and arrow
          // ends, and add no body text.
          entityAttributes[STYLE] = DASHED
        } else if (entity is Merged) {
          entityAttributes[STYLE] = DASHED
          // Drawn dashed with no arrowhead, so the edge shows no direction.
          entityAttributes[ARROWHEAD] = DefaultArrow.NONE
        } else if (entity is Meta) {
          entityAttributes[STYLE] = DASHED
          // With the direction set to none, neither end gets an arrow.
          entityAttributes[DIR] = DotDirType.NONE
        } else if (entity is Scope) {
          entityAttributes[STYLE] = DASHED
          // A back direction together with an open diamond as the arrow tail puts the diamond at
          // the source end of the edge. `Contains` below uses exactly the same settings.
          entityAttributes[DIR] = BACK
          entityAttributes[ARROWTAIL] = DIAMOND.open()
        } else if (entity is Contains) {
          entityAttributes[STYLE] = DASHED
          entityAttributes[DIR] = BACK
          entityAttributes[ARROWTAIL] = DIAMOND.open()
        }

        // A node's row shows its bold title, a non-breaking space and its italic simple class
        // name. For a node of class `Instruction`, the row ends in italic `Instruction`; edges and
        // other values show only the bold title.
        val label = { value: Any ->
          val title = labelFactory.labelOf(graph, value)
          if (value is NodeEntity) {
            DotHtml.tablerow(
                DotHtml.tablecell(
                    DotHtml.bold(DotHtml.htmlsafe(title)) +
                        " ${DotHtml.NBSP} " +
                        DotHtml.italic(DotHtml.htmlsafe(value.javaClass.simpleName))))
          } else {
            DotHtml.tablerow(DotHtml.tablecell(DotHtml.bold(DotHtml.htmlsafe(title))))
          }
        }

        // Edges take their table as an external label beside the line rather than on it; all other
        // entities use the normal label.
        val labelAttribute = if (entity is EdgeEntity) XLABEL else LABEL

        // Row order is title, tags, then one row per body line. `tags` returns an empty string
        // when there are none, so no blank row appears.
        entityAttributes[labelAttribute] = DotHtml.normalize(
            DotHtml.table(DotHtml.combine(label(entity), tags(entity),
                body.map { DotHtml.tablerow(DotHtml.tablecell(it)) })))

        entityAttributes
      }

  private fun tags(entity: Any): String {

    // Non-taggable entities give an empty list and so take the same path as an entity with no
    // tags.
    val values = if (entity is Taggable) entity.tags.toList() else listOf()

    // Joins each tag's string form with commas inside `#[...]`, so tags `a` and `b` render as
    // `#[a, b]`.
    return if (values.isNotEmpty()) DotHtml.tablerow(
        DotHtml.tablecell(DotHtml.htmlsafe("#[${values.joinToString(", ")}]"))) else ""
  }

}

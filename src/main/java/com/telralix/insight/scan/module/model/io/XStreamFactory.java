/*
 * Builds a fresh XStream for reading and writing the module model as XML, using a
 * deny-all-then-allow permission scheme, short aliases and attribute mappings. Two adjustments
 * differ from a plain setup: a mapper wrapper that skips fields declared on Object, and a
 * Properties converter that writes only a map's own entries.
 */
package com.telralix.insight.scan.module.model.io;

import com.telralix.insight.scan.module.model.Artifact;
import com.telralix.insight.scan.module.model.Dependency;
import com.telralix.insight.scan.module.model.Module;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.collections.PropertiesConverter;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.thoughtworks.xstream.security.NoTypePermission;

import java.util.Map;
import java.util.Properties;

/**
 * {@link Module} {@link XStream} factory.
 */
public class XStreamFactory {
  /**
   * Returns an {@link XStream} instance suitable for reading/writing {@link Module}s.
   */
  public static XStream newInstance() {
    XStream xstream = new XStream(new PureJavaReflectionProvider(), new Xpp3Driver()) {
      @Override
      protected MapperWrapper wrapMapper(final MapperWrapper next) {
        return new MapperWrapper(next) {
          @Override
          public boolean shouldSerializeMember(final Class definedIn, final String fieldName) {
            // Any field reported as declared on Object is never serialized; every other field
            // follows the wrapped mapper's decision.
            if (definedIn == Object.class) {
              return false;
            }
            return super.shouldSerializeMember(definedIn, fieldName);
          }
        };
      }
    };
    // Only the Module, Artifact and Dependency hierarchies may be created when reading; any other
    // class named in the XML is rejected.
    xstream.addPermission(NoTypePermission.NONE);
    xstream.allowTypeHierarchy(Module.class);
    xstream.allowTypeHierarchy(Artifact.class);
    xstream.allowTypeHierarchy(Dependency.class);
    xstream.setClassLoader(XStreamFactory.class.getClassLoader());

    // Aliases
    xstream.alias("module", Module.class);
    xstream.alias("artifact", Artifact.class);
    xstream.alias("dependency", Dependency.class);

    // Implicit Collections
    xstream.addImplicitCollection(Dependency.class, "dependencies", "dependency", Dependency.class);

    // Attributes
    xstream.useAttributeFor(Module.class, "formatVersion");
    xstream.useAttributeFor(Module.class, "pathname");
    xstream.useAttributeFor(Module.class, "id");
    xstream.useAttributeFor(Module.class, "idKind");
    xstream.useAttributeFor(Module.class, "parentId");
    xstream.useAttributeFor(Artifact.class, "pathname");
    xstream.useAttributeFor(Artifact.class, "id");
    xstream.useAttributeFor(Artifact.class, "monitored");
    xstream.useAttributeFor(Dependency.class, "pathname");
    xstream.useAttributeFor(Dependency.class, "id");
    xstream.useAttributeFor(Dependency.class, "direct");

    xstream.registerConverter(new IgnoreDefaultsPropertiesConverter());

    return xstream;
  }

  /**
   * Writes a Properties value as one property element per entry with name and value attributes
   * taken from toString; entrySet holds only entries stored directly, so defaults in a backing
   * Properties object are left out. Reading is inherited unchanged.
   */
  private static class IgnoreDefaultsPropertiesConverter
      extends PropertiesConverter
  {
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void marshal(final Object source,
                        final HierarchicalStreamWriter writer,
                        final MarshallingContext context)
    {
      Map<Object, Object> map = (Properties) source;
      // Output order follows the hashtable's iteration, which is neither insertion nor sorted key
      // order.
      for (Map.Entry<Object, Object> entry : map.entrySet()) {
        writer.startNode("property");
        writer.addAttribute("name", entry.getKey().toString());
        writer.addAttribute("value", entry.getValue().toString());
        writer.endNode();
      }
    }
  }
}

package com.telralix.insight.scan.model.io;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.collections.PropertiesConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Map;
import java.util.Properties;

/**
 * Writes Properties as property elements with name and value attributes, leaving out the defaults
 * a Properties instance was created with; reading is inherited from PropertiesConverter.
 */
public class IgnoreDefaultsPropertiesConverter
    extends PropertiesConverter
{
  @Override
  public void marshal(final Object source,
                      final HierarchicalStreamWriter writer,
                      final MarshallingContext context)
  {
    Map<Object, Object> map = (Properties) source;
    // The entrySet of Properties holds only its own entries, so defaults are not written. Since
    // Properties is a Hashtable, a key or value can never be null here.
    for (Map.Entry<Object, Object> entry : map.entrySet()) {
      // One element per entry, in the table's iteration order, which is not sorted.
      writer.startNode("property");
      writer.addAttribute("name", entry.getKey().toString());
      writer.addAttribute("value", entry.getValue().toString());
      writer.endNode();
    }
  }
}

/*
 * Pairs a label, held by the Label superclass, with a map of parsed values that getMap returns as
 * given.
 */
package xml;

import app.http.Label;

import java.util.Map;

public class XmlResult extends Label
{
  private Map<String, Object> map;

  public XmlResult(String label, Map<String, Object> map)
  {
    super(label);
    this.map = map;
  }

  public Map<String, Object> getMap()
  {
    return map;
  }
}

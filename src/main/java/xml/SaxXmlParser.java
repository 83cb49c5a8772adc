/*
 * Wraps a single JAXP SAX parser, built with external general and parameter entities switched off.
 * It runs a caller's OssXmlHandler over a stream or byte array and returns the map that handler
 * collected. Each instance parses only one document.
 */
package xml;

import api.request.OssXmlHandler;
import util.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SaxXmlParser
{
  private SAXParser parser;

  public SaxXmlParser()
  {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    try
    {
      parser = factory.newSAXParser();
      // Do not resolve external entities from the parsed documents
      XMLReader reader = parser.getXMLReader();
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (SAXException e)
    {
      // Failures here are only logged. If newSAXParser fails, parser stays null and later parse
      // calls throw NullPointerException.
      Logger.d("SaxXmlParser", "SAXException occurred. ", e);
    }
    catch (ParserConfigurationException e)
    {
      Logger.d("SaxXmlParser", "ParserConfigurationException occurred. ", e);
    }
  }

  public Map<String, Object> parseStream(InputStream stream, OssXmlHandler xmlHandler)
      throws IOException, SAXException
  {
    parser.parse(stream, xmlHandler);
    Map<String, Object> parsedValues = xmlHandler.getParsedValues();
    // Clearing the parser makes the instance single-use; a second parse call throws
    // NullPointerException, so create a new SaxXmlParser per document.
    parser = null;
    return parsedValues;
  }

  public Map<String, Object> parseBytes(byte[] bytes, OssXmlHandler xmlHandler)
      throws IOException, SAXException
  {
    // Wraps the bytes in an in-memory stream and follows the same single-use rule.
    return parseStream(new ByteArrayInputStream(bytes), xmlHandler);
  }
}

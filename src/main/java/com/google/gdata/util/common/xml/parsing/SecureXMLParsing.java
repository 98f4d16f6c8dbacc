package com.google.gdata.util.common.xml.parsing;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility class for generating secure XML parsers. 
 * 
 *
 */
public final class SecureXMLParsing {

  /**
   * Private constructor: this class only holds static helpers.
   */
  private SecureXMLParsing() {
  }

  /**
   * Get a secure SAX Parser Factory
   * 
   * @return secure SAX Parser Factory
   * @throws ParserConfigurationException
   * @throws SAXException
   */
  public static SecureAndroidSAXFactory getSAXParserFactory()
      throws ParserConfigurationException, SAXException {
    SecureAndroidSAXFactory secureFactory;
    try {
      // XmlPullParserException is printed and turned into a null return, so callers must check for
      // null. The other two exceptions still propagate.
      secureFactory = new SecureAndroidSAXFactory();
    } catch (XmlPullParserException e) {
      e.printStackTrace();
      secureFactory = null;
    }
    return secureFactory; 
  }
}

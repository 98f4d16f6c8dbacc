package com.google.gdata.util.common.xml.parsing;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * SAX Parser factory that configures the underlying SAXParserFactory to be
 * resistant to XXE attacks and attacks using entity expansion.
 * 
 *
 */
public class SecureAndroidSAXFactory extends SecureGenericXMLFactory.SecureSAXParserFactory {

  public static SAXParserFactory newInstance() {
    // Failures while configuring arrive as RuntimeException wrapping the original cause.
    return createSecureInstance();
  }
  
  public SecureAndroidSAXFactory() 
      throws ParserConfigurationException, SAXException, XmlPullParserException {
    // Each instance gets a fresh SAXParserFactory from the platform for the superclass.
    super(SAXParserFactory.newInstance());
  }
  
  /**
   * Create a new secure instance.
   * 
   * @return secure instance
   * 
   * @throws RuntimeException
   */
  public static SecureAndroidSAXFactory createSecureInstance() {
    // All three checked exceptions are rethrown unchecked, so callers need no throws clause.
    try {
      return new SecureAndroidSAXFactory();
    } catch (ParserConfigurationException e) {
      throw new RuntimeException(e);
    } catch (SAXException e) {
      throw new RuntimeException(e);
    } catch (XmlPullParserException e) {
      throw new RuntimeException(e);
    }
  }
}

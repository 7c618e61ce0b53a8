/*
 * Converts between java.util calendars and XML Schema calendars using one shared DatatypeFactory
 * built when the class loads.
 */
package com.garbeno.analytics.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class DateTimeUtils
{
  static DatatypeFactory m_dataTypeFactory;
  /**
   * If the factory cannot be created, the stack trace goes to standard output and the field stays
   * null. Later conversions to XML then fail with NullPointerException.
   */
  static
  {
    try
    {
      m_dataTypeFactory = DatatypeFactory.newInstance();

    }
    catch( DatatypeConfigurationException e )
    {
      e.printStackTrace( System.out );
    }
  }



  public static GregorianCalendar xmlCalendarToCalendar( XMLGregorianCalendar d )
  { return d.toGregorianCalendar();    }


  /**
   * Any Calendar that is not a GregorianCalendar makes the cast throw ClassCastException.
   */
  public static XMLGregorianCalendar calendarToXmlCalendar( Calendar c )
  {
    return m_dataTypeFactory.newXMLGregorianCalendar( (GregorianCalendar) c );
  }


  public static XMLGregorianCalendar calendarToXmlCalendar( GregorianCalendar c )
  {
    return m_dataTypeFactory.newXMLGregorianCalendar( c );
  }
}

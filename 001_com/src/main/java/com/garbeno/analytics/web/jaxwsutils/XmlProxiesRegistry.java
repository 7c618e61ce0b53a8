/*
 * Builds, for each JAXB class a package's ObjectFactory creates, a map from XML element name to
 * reflective field accessors, so that values can be read and written by element name.
 * addAllClassesInPackage loads the factory, checks that it carries @XmlRegistry and passes the
 * return type of each public no-argument create method to addClass. addClass walks the class and
 * its superclasses and records one setter and getter per instance field. Lookups go through
 * getClassInfoByClassName by fully qualified class name and return null for a class never
 * registered.
 */
package com.garbeno.analytics.web.jaxwsutils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRegistry;

/**
 * The JAXB classes of a package (those its ObjectFactory creates), with setters
 * and getters of their fields by XML element name.
 */
public class XmlProxiesRegistry {

  public interface FieldSetter {
    void setValue(Object obj, Object value) throws Exception;
  }

  public interface FieldGetter {
    Object getValue(Object obj) throws Exception;
  }

  public static class SetterAndGetter {
    public FieldSetter setter;
    public FieldGetter getter;
  }

  public static class ClassInfo {
    private Class<?> m_class;

    /** Element name to the setter and getter of its field */
    public Map<String, SetterAndGetter> mapNameToFieldSetter = new TreeMap<String, SetterAndGetter>();

    /**
     * Needs a no-argument constructor on the registered class; reflection exceptions go to the
     * caller.
     */
    public Object createInstance() throws Exception {
      return m_class.getDeclaredConstructor().newInstance();
    }
  }

  private Map<String, ClassInfo> m_mapClassNameToInfo = new TreeMap<String, ClassInfo>();

  /**
   * Registers every class that the package's ObjectFactory creates.
   */
  public void addAllClassesInPackage(String packageName, ClassLoader classLoader) throws Exception {
    // Passing true initializes the factory class; a package without an ObjectFactory fails here
    // with ClassNotFoundException.
    Class<?> factory = Class.forName(packageName + ".ObjectFactory", true, classLoader);
    if (factory.getAnnotation(XmlRegistry.class) == null) {
      throw new Exception(factory.getName() + " is not a JAXB registry");
    }
    // getMethods includes inherited public methods; create methods that take a value, such as
    // JAXBElement factories, are skipped by the parameter count, and a class returned by two
    // create methods is registered twice, the second ClassInfo replacing the first.
    for (Method m : factory.getMethods()) {
      if (m.getName().startsWith("create") && m.getParameterTypes().length == 0) {
        addClass(m.getReturnType());
      }
    }
  }

  public ClassInfo getClassInfoByClassName(String className) {
    return m_mapClassNameToInfo.get(className);
  }

  private void addClass(Class<?> c) {
    ClassInfo info = new ClassInfo();
    info.m_class = c;
    // The subclass is scanned first, so a superclass field with the same element name is put later
    // and replaces the subclass entry in the map.
    for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
      for (final Field f : k.getDeclaredFields()) {
        if (Modifier.isStatic(f.getModifiers())) {
          continue;
        }
        // Makes the protected JAXB fields reachable from the accessors below.
        f.setAccessible(true);
        XmlElement xe = f.getAnnotation(XmlElement.class);
        // "##default" is JAXB's marker for an unset name, so the field name is used then; fields
        // without @XmlElement, such as attributes or any-element lists, are also keyed by field
        // name.
        String name = (xe == null || xe.name().equals("##default")) ? f.getName() : xe.name();

        SetterAndGetter sg = new SetterAndGetter();
        sg.getter = new FieldGetter() {
          public Object getValue(Object obj) throws Exception {
            return f.get(obj);
          }
        };
        // The list setter replaces the contents: a Collection is copied in, any other non-null
        // value becomes the only element, null leaves the list empty; for example setting "a" on
        // [x, y] gives [a].
        if (List.class.isAssignableFrom(f.getType())) {
          // JAXB list properties have no setter: fill the list
          sg.setter = new FieldSetter() {
            public void setValue(Object obj, Object value) throws Exception {
              @SuppressWarnings("unchecked")
              List<Object> list = (List<Object>) f.get(obj);
              if (list == null) {
                list = new ArrayList<Object>();
                f.set(obj, list);
              }
              list.clear();
              if (value instanceof Collection) {
                list.addAll((Collection<?>) value);
              } else if (value != null) {
                list.add(value);
              }
            }
          };
        } else {
          sg.setter = new FieldSetter() {
            public void setValue(Object obj, Object value) throws Exception {
              f.set(obj, value);
            }
          };
        }
        info.mapNameToFieldSetter.put(name, sg);
      }
    }
    m_mapClassNameToInfo.put(c.getName(), info);
  }
}

package com.garbeno.analytics.utils;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlUtils
{
	// NamespaceContext built from alternating prefix / namespace URI arguments
	public static class XpathNamespaceContext implements NamespaceContext
	{
		Map<String, String> m_mapPrefixToURI = new TreeMap<String, String>();
		/**
		 * When several prefixes map to one URI, this keeps the alphabetically last one, because
		 * the forward TreeMap is walked in key order.
		 */
		Map<String, String> m_mapURIToPrefix = new TreeMap<String, String>();

		public XpathNamespaceContext(String... prefixesAndURIs)
		{
			// Arguments come in prefix, URI pairs; an odd count throws
			// ArrayIndexOutOfBoundsException when reading the missing URI.
			for (int i = 0; i < prefixesAndURIs.length; ++i)
			{
				String prefix = prefixesAndURIs[i];
				++i;
				String uri = prefixesAndURIs[i];
				m_mapPrefixToURI.put(prefix, uri);
			}
			// The xmlns and xml prefixes are always bound and are put after the caller's pairs, so
			// they override any caller mapping for those prefixes.
			m_mapPrefixToURI.put(XMLConstants.XMLNS_ATTRIBUTE, XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
			m_mapPrefixToURI.put(XMLConstants.XML_NS_PREFIX, XMLConstants.XML_NS_URI);
			// reverse mapping for prefix lookups
			for (Map.Entry<String, String> entry : m_mapPrefixToURI.entrySet())
				m_mapURIToPrefix.put(entry.getValue(), entry.getKey());
		}

		public String getNamespaceURI(String prefix)
		{
			if (prefix == null)
				throw new IllegalArgumentException();
			String uri = m_mapPrefixToURI.get(prefix);
			// An unbound prefix yields the empty namespace URI rather than null.
			if (uri == null)
				return "";
			return uri;
		}

		public String getPrefix(String namespaceURI)
		{
			if (namespaceURI == null)
				throw new IllegalArgumentException();
			// Returns null for a URI with no prefix.
			return m_mapURIToPrefix.get(namespaceURI);
		}

		public Iterator getPrefixes(String namespaceURI)
		{
			String prefix = m_mapURIToPrefix.get(namespaceURI);
			// At most one prefix is ever reported per URI.
			return Arrays.asList(prefix == null ? new String[0] : new String[] { prefix }).iterator();
		}
	}

	// get text contents of an XML element, removing comments, etc.  Does not recurse!
	public static String getElementText(Element e)
	{
		if (e == null)
			return null;
		// look for TEXT nodes, and concatenate their values
		e.normalize();		// merges adjacent TEXT nodes
		// A buffer is created only once a second text node appears; a single node's value is
		// returned as is.
		String text = null;
		StringBuffer sbuf = null;
		for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == org.w3c.dom.Node.TEXT_NODE || 
				n.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE)
			{
				if (text == null)
					text = n.getNodeValue();
				else
				{
					if (sbuf == null)
					{
						sbuf = new StringBuffer();
						sbuf.append(text);
					}
					sbuf.append(n.getNodeValue());
				}
			}
		}
		// Returns null, not "", when the element has no text or CDATA child.
		if (sbuf != null)
			return sbuf.toString();
		else if (text != null)
			return text;
		else
			return null;
	}

	// crude implementation of a subset of XPath that returns single elements or their text contents
	public static class PoorManXPath
	{
		private String[] elemNames;

		/**
		 * Paths must be relative, like "a/b/c". A leading "/" makes the first name empty, and an
		 * empty name matches no element.
		 */
		public PoorManXPath(String xpath)
		{
			// split xpath into element names
			elemNames = xpath.split("/");
		}

		public Element getSingleElement(Element top)
		{
			return getSingleElement(top, 0);
		}
		private Element getSingleElement(Element top, int elem)
		{
			org.w3c.dom.NodeList nl = top.getChildNodes();
			int n = nl.getLength();
			String elemName = elemNames[elem];
			boolean recurse = elem < elemNames.length - 1;
			for (int i = 0; i < n; ++i)
			{
				org.w3c.dom.Node node = nl.item(i);
				if (node.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE)
					continue;
				Element subElement = (Element)node;
				String subName = subElement.getNodeName();
				// accept a namespace prefix in front of the element name
				if (!subName.equals(elemName))
				{
					// does subName consist of a ':' followed by elemName?
					int p = subName.indexOf(':');
					// The colon must sit directly before elemName. "ns:item" for "item": p = 2 = 7
					// - 4 - 1, accepted. "a:b:item": p = 1, not 3, rejected.
					if (p < 0 || p != subName.length() - elemName.length() - 1)
						continue;
					if (!subName.endsWith(elemName))
						continue;
				}

				if (recurse)
				{
					// If this branch lacks the rest of the path, the search continues with later
					// siblings, so the first depth-first match wins.
					subElement = getSingleElement(subElement, elem+1);
					if (subElement != null)
						return subElement;
				}
				else
				{
					// Always true here; the first name match on the last step is returned.
					if (subElement != null)
						return subElement;
				}
			}

			return null;
		}

		public String getSingleElementText(Element top)
		{
			Element elem = getSingleElement(top, 0);
			// Null when the path is not found.
			return getElementText(elem);
		}
	}

	// for namespace-aware Nodes
	public static class QualifiedName implements Comparable
	{
		public QualifiedName(String localName, String namespaceURI)
		{
			this.localName = localName;
			this.namespaceURI = namespaceURI;
		}

		/**
		 * Summing both hashes stays consistent with equals, which needs both fields equal.
		 */
		public int hashCode()
		{
			return (localName == null ? 0 : localName.hashCode()) + 
				(namespaceURI == null ? 0 : namespaceURI.hashCode());
		}
		
		public boolean equals(Object o)
		{
			return o instanceof QualifiedName && compareTo(o) == 0;
		}

		/**
		 * Orders by localName, then namespaceURI; null sorts before any string. Passing a
		 * non-QualifiedName throws ClassCastException, so equals checks the type first.
		 */
		public int compareTo(Object o) 
		{
			QualifiedName qn = (QualifiedName)o;
			if(qn == null) return 1;
			if(this.localName == null) {
				if(qn.localName != null) {
					return -1;
				}
			} else {
				int localNameCMP = qn.localName == null ? 1 : this.localName.compareTo(qn.localName);
				if(localNameCMP != 0) {
					return localNameCMP;
				}
			}
			if(this.namespaceURI == null) {
				if(qn.namespaceURI != null) {
					return -1;
				}
			} else {
				return qn.namespaceURI == null ? 1 : this.namespaceURI.compareTo(qn.namespaceURI);
			}
			return 0;
		}
		
		
		/**
		 * Public and mutable; changing a key already stored in a criteria map breaks later lookups
		 * of it.
		 */
		public String localName;
		public String namespaceURI;
	}
	
	/**
	 * Map this key in criteria to set the attribute rule for element names that have no entry of
	 * their own.
	 */
	public static QualifiedName defaultMatchQname = new QualifiedName("*&%^",
			"!@#%"); // something weird denoting default case in match criteria


	// return true if e1, and e2 match given criteria.  Criteria consists of:
	//		a mapping from element names to attribute names, whose
	//		values should be the same
	//	mapping may specify default match criteria by mapping defaultMatchQname.  If there is no
	//	map entry for the element name nor a default, elements do not match.
	// In order to match, elements must have the same name, and the same value for the given attribute, if any.
	// NOTE: This does not currently handle Namespaces properly!
	static boolean matchElements(Element e1, Element e2,
			Map<QualifiedName, QualifiedName> criteria)
	{
		// Elements must be namespace-aware; getLocalName is null for nodes built with DOM Level 1
		// methods, and s1.equals would then throw.
		String s1 = e1.getLocalName();
		String namespace1 = e1.getNamespaceURI();
		String s2 = e2.getLocalName();
		String namespace2 = e2.getNamespaceURI();
		// element names and namespaces must match before checking the desired attribute
		if (!s1.equals(s2)) {
			return false;
		}
		// both same - including null - means they are the same
		if (namespace1 == null) {
			if (namespace2 != null) {
				return false;
			}
		} else {
			if( (! namespace1.equals(namespace2)) ) {
				return false;
			}
		}
		// find matching criterion for this Element name
		QualifiedName matchingAttribute = criteria.get(new QualifiedName(s1,
				namespace1));
		// if not found, look for default match criteria
		if (matchingAttribute == null)
			matchingAttribute = criteria.get(defaultMatchQname);
		// if still not found, there is no criteria to match this element name
		if (matchingAttribute == null)
			return false;
		// if no specified attribute, elements are indistinguishable, as far as this test goes
		if (matchingAttribute.localName == null)
			return true;			// treat as always matching
		// A missing attribute reads as empty. An empty value never matches, so two elements both
		// lacking the attribute count as different.
		s1 = e1.getAttributeNS(matchingAttribute.namespaceURI,
				matchingAttribute.localName);
		s2 = e2.getAttributeNS(matchingAttribute.namespaceURI,
				matchingAttribute.localName);
		return s1 != null && s2 != null && s1.length() != 0 && s1.equals(s2);
	}

	// search starting from this node for a node which matches e
	// returns index of first matching node (-1 if none found)
	static int findMatchingElement(org.w3c.dom.NodeList children, Element e,
			int startChild, Map<QualifiedName, QualifiedName> criteria)
	{
		int nchildren = children.getLength();
		// Only element nodes at or after startChild are tried; text and comments are skipped.
		for (int i = startChild; i < nchildren; ++i)
		{
			org.w3c.dom.Node newChild = children.item(i);
			if (newChild.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE
					&& matchElements((Element)newChild, e, criteria))
			{
				return i;
			}
		}
		return -1;
	}

	public static void appendNodeList(Element newParent, org.w3c.dom.NodeList nl)
	{
		int n = nl.getLength();
		Document doc = newParent.getOwnerDocument();
		for (int i = 0; i != n; ++i)
		{
			// A deep copy is imported into newParent's document; the source nodes stay where they
			// are.
			Node newNode = doc.importNode(nl.item(i), true);
			newParent.appendChild(newNode);
		}
	}

	public static Element appendElement(Element newParent, Element elem)
	{
		Document doc = newParent.getOwnerDocument();
		Element newElem = (Element)doc.importNode(elem, true);
		return (Element)newParent.appendChild(newElem);
	}
	
	// merge the children of origParent and newParent into output.
	//	Children are walked in order; where an orig child can be shown to match the corresponding
	//	new child, the new one is used (matching elements are merged recursively), otherwise
	//	the orig child is copied.  Remaining new children are appended at the end.
	//	criteria: see description of matchElements()
	//	output: add resulting nodes here.  May be a Document.
	public static void mergeElementBody(org.w3c.dom.Node origParent, org.w3c.dom.Node newParent,
		Map<QualifiedName, QualifiedName> criteria, org.w3c.dom.Node output)
	{
		// A Document has no owner document, so it serves as its own factory.
		Document doc = output instanceof Document ? (Document)output : output.getOwnerDocument();
		org.w3c.dom.NodeList nlNew = newParent.getChildNodes();
		int nNewChildren = nlNew.getLength();
		org.w3c.dom.NodeList nlOld = origParent.getChildNodes();
		int nOldChildren = nlOld.getLength();

		int iNew = 0;
		// Starts true so that a leading old text node can be replaced by the new one.
		boolean lastTakenFromNew = true;	// true if the last node handled was taken from the new children
		for (int iOld = 0; iOld < nOldChildren; ++iOld)
		{
			// on each pass through, I have a NEW node which I either append or skip over (after advancing 
			// beyond corresponding OLD node)
			org.w3c.dom.Node oldChild = nlOld.item(iOld);

			if (iNew >= nNewChildren)
			{
				// if I've run out of new children, just copy remaining old children to new tree
				output.appendChild(doc.importNode(oldChild, true));
				continue;
			}

			// if I have a newChild, add in all the elements I skipped since last newChild
			short nodeType = oldChild.getNodeType();
			if (nodeType == org.w3c.dom.Node.ELEMENT_NODE)
			{
				// look for matching newNode
				int nNext = findMatchingElement(nlNew, (Element)oldChild, iNew, criteria);
				if (nNext >= 0)
				{
					for (; iNew < nNext; ++iNew)
					{
						Node newNode = doc.importNode(nlNew.item(iNew), true);
						output.appendChild(newNode);
						lastTakenFromNew = true;
					}
				}
			}
			// get new child I can compare with this oldChild
			org.w3c.dom.Node newChild = nlNew.item(iNew);
			// if node types don't match, append oldChild and move on
			if (nodeType != newChild.getNodeType())
			{
				// iNew is not advanced, so this new child is compared with the next old child.
				lastTakenFromNew = false;
				Node newNode = doc.importNode(oldChild, true);
				output.appendChild(newNode);
				continue;
			}
			// If both children are TextNodes following a taken new node, use newChild
			// when the texts are equal or the following siblings match
			else if (nodeType == org.w3c.dom.Node.TEXT_NODE && lastTakenFromNew)
			{
				// The new text wins if the texts are equal, if both next siblings are elements
				// that match, or if neither next sibling is an element.
				boolean sameText = false;
				if (oldChild.getNodeValue().equals(newChild.getNodeValue()))
					sameText = true;
				else
				{
					// compare the next siblings of both children
					int iOld2 = iOld + 1;
					org.w3c.dom.Node old2 = null;
					int iNew2 = iNew + 1;
					org.w3c.dom.Node new2 = null;
					if (iOld2 < nOldChildren)
						old2 = nlOld.item(iOld2);
					if (iNew2 < nNewChildren)
						new2 = nlNew.item(iNew2);
					Element oldElem = null;
					Element newElem = null;
					if(new2 instanceof Element) {
						newElem = (Element)new2;
					}
					if(old2 instanceof Element) {
						oldElem = (Element)old2;
					}
					if(oldElem!=null && newElem!=null) {
						if(matchElements(newElem, oldElem, criteria)) {
							sameText=true;
						} else {
							sameText=false;
						}
					} else {
						if(oldElem==null && newElem==null) {
							sameText=true;
						}else{
							sameText=false;
						}
					}
				}
				if (sameText)
				{
					Node newNode = doc.importNode(nlNew.item(iNew), true);
					output.appendChild(newNode);
					lastTakenFromNew = true;
					iNew += 1;
					continue;
				}
			}
			// Text not taken from new falls through: old is copied and iNew stays, so the new text
			// is kept for later.
			lastTakenFromNew = false;
			// if they are Elements matching the criteria, merge them recursively
			if (nodeType == org.w3c.dom.Node.ELEMENT_NODE)
			{
				Element oldElem = null;
				Element newElem = null;
				if(oldChild instanceof Element) {
					oldElem = (Element)oldChild;
				}
				if(newChild instanceof Element) {
					newElem = (Element)newChild;
				}
				if (matchElements(newElem, oldElem, criteria))
				{
					// create a destination element with the same name and merge attributes and children into it
					Element outNode = doc.createElementNS(oldElem.getNamespaceURI(), oldElem.getNodeName());
					output.appendChild(outNode);
					mergeElementAttributes(oldElem, newElem, outNode);
					mergeElementBody(oldElem, newElem, criteria, outNode);
					lastTakenFromNew = true;
					iNew += 1;
					continue;
				}
			}

			// else copy orig node
			Node newNode = doc.importNode(oldChild, true);
			output.appendChild(newNode);
		}
		// all recorded children repositioned.  If there are more new children, append them
		for (; iNew != nNewChildren; ++iNew)
		{
			Node newNode = doc.importNode(nlNew.item(iNew), true);
			output.appendChild(newNode);
		}
	}

	public static void mergeElementAttributes(Element oldElem,
			Element newElem, Element newNode)
	{
		Document doc = newNode instanceof Document ? (Document)newNode : newNode.getOwnerDocument();
		NamedNodeMap newAttrs = newElem.getAttributes();
		int nNewAttrs = newAttrs.getLength();
		NamedNodeMap oldAttrs = oldElem.getAttributes();
		int nOldAttrs = oldAttrs.getLength();
		// New attributes are copied first, so on a name clash the new value wins.
		for (int i = 0; i < nNewAttrs; ++i)
		{
			Attr a = (Attr)doc.importNode((Attr)newAttrs.item(i), true);
			newNode.setAttributeNode(a);
		}
		// add attributes of oldElem that newElem does not have
		for (int i = 0; i < nOldAttrs; ++i)
		{
			Attr a = (Attr)oldAttrs.item(i);
			// Matched by namespace URI and local name.
			Node n = newAttrs.getNamedItemNS(a.getNamespaceURI(), a.getLocalName());
			if (n == null)
			{
				a = (Attr)doc.importNode(a, true);
				newNode.setAttributeNode(a);
			}
		}
	}

	

	/** ErrorHandler class which rethrows the exception, failing at first invalid document. */
	public static class DraconianErrorHandler implements org.xml.sax.ErrorHandler
	{
		public void fatalError(org.xml.sax.SAXParseException x)
		throws org.xml.sax.SAXParseException
		{
			throw x;
		}

		public void error(org.xml.sax.SAXParseException x)
		throws org.xml.sax.SAXParseException
		{
			// Validity errors are rethrown, so validation stops at the first one.
			throw x;
		}

		public void warning(org.xml.sax.SAXParseException x)
		throws org.xml.sax.SAXParseException
		{
			// do nothing
		}
	}


	// can throw a long list of exceptions
	// The caller must pass an array of paths to local (file system) schema files which support the Namespaces being used.
	// all errors are fatal!
	public static void validateAgainstSchemas(org.w3c.dom.Node doc, String... schemaPaths)
	throws Exception
	{
		// get validation driver:
		SchemaFactory sFactory = SchemaFactory
		.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		// Get Schema object
		Source sources[] = new Source[schemaPaths.length];
		// Pre-increment from -1 makes the first index 0.
		int iSrc = -1;
		for (String path : schemaPaths)
		{
			// Relative paths resolve against the process's working directory.
			sources[++iSrc] = new StreamSource(new File(path));
		}
		// All schemas are combined into one Schema, so every namespace they cover can be checked
		// in a single pass.
		Schema schema = sFactory.newSchema(sources);
		// make a validator
		Validator valid = schema.newValidator();
		// validate the document
		valid.setErrorHandler(new DraconianErrorHandler());
		// Throws the first SAXParseException raised through DraconianErrorHandler.
		valid.validate(new DOMSource(doc));
	}

}

/* Stand-in for the IdP's class of the same name; the IdP provides the real one. */
package edu.internet2.middleware.shibboleth.xml;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML parsing and serialization with the JDK's own parser.
 */
public class Parser {

    /**
     * Serializes a node, without an XML declaration.
     *
     * @param node the node
     * @return the node as XML text
     */
    public static String jaxpSerialize(Node node) {
        LSSerializer serializer = ((DOMImplementationLS) node.getOwnerDocument().getImplementation())
                .createLSSerializer();
        serializer.getDomConfig().setParameter("xml-declaration", false);
        return serializer.writeToString(node);
    }

    /**
     * Parses a document, aware of namespaces.
     *
     * @param in the XML input
     * @param validate whether to validate the document against its DTD
     * @return the document
     */
    public static Document loadDom(InputSource in, boolean validate)
            throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setValidating(validate);
        return factory.newDocumentBuilder().parse(in);
    }
}

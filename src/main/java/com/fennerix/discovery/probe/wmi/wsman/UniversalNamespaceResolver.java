package com.fennerix.discovery.probe.wmi.wsman;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Node;

public class UniversalNamespaceResolver implements NamespaceContext {
    // the delegate
    private Node delegate;

    /**
     * Stores the node that is used for the lookup.
     */
    public UniversalNamespaceResolver(Node delegate) {
        this.delegate = delegate;
    }

    /**
     * The lookup is delegated to the DOM node; the empty
     * prefix resolves to the default namespace.
     */
    public String getNamespaceURI(String prefix) {
        if (prefix.equals(""))
            return delegate.lookupNamespaceURI(null);
        else
            return delegate.lookupNamespaceURI(prefix);
    }

    public String getPrefix(String namespace) {
        return delegate.lookupPrefix(namespace);
    }

    public Iterator<String> getPrefixes(String namespace) {
        return null;
    }
}

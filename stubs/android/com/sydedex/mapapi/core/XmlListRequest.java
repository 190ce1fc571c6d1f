// Stand-in for the map SDK's XML list request: an HttpRequestTask whose answer is an XML list.
package com.sydedex.mapapi.core;

import java.io.InputStream;
import java.net.Proxy;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XmlListRequest<T, V> extends HttpRequestTask<T, ArrayList<V>> {
	public XmlListRequest(T requestParam, Proxy proxy, String host, String service, String key) {
		super(requestParam, proxy, host, service, key);
	}

	protected abstract ArrayList<V> parseList(InputStream in) throws SydeDexException;

	/** Children of the document's root element. */
	protected NodeList parseRootChildren(InputStream in) throws SydeDexException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement().getChildNodes();
		} catch (Exception ex) {
			throw new SydeDexException("XML 解析异常 - " + ex.getMessage());
		}
	}

	/** Text of a node. */
	protected String getNodeText(Node node) {
		return node.getTextContent().trim();
	}

	/** Called with the finished list. */
	protected void onListParsed(ArrayList<V> list) {
		list.trimToSize();
	}

	@Override
	protected ArrayList<V> parseResult(InputStream in) throws SydeDexException {
		return parseList(in);
	}

	@Override
	protected ArrayList<V> getDefaultResult() {
		return new ArrayList<V>();
	}

	@Override
	protected String[] getRequestHeaders() {
		return null;
	}

	@Override
	protected boolean isBinaryResponse() {
		return false;
	}
}

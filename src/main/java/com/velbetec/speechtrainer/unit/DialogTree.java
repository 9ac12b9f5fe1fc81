/*
 * Parses dialog XML with DOM and builds one DialogNodeDeviceSide for each DeviceRootNode element,
 * resolving media paths against rootDir.
 */
package com.velbetec.speechtrainer.unit;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DialogTree 
{
    public final DialogNodeDeviceSide[] roots;

    public DialogTree(String data, String rootDir)
            throws IOException, ParserConfigurationException, SAXException 
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        // The string is encoded with the platform's default charset before parsing.
        ByteArrayInputStream inStr = new ByteArrayInputStream(data.getBytes());
        Document doc = db.parse(inStr);
        Element root = doc.getDocumentElement();
        // getElementsByTagName searches all descendants in document order, so a DeviceRootNode
        // nested inside another one also becomes a root.
        NodeList rootNodes = root.getElementsByTagName("DeviceRootNode");
        roots = new DialogNodeDeviceSide[rootNodes.getLength()];

        for(int i=0;i<roots.length;++i)
        {
            Element node = (Element)rootNodes.item(i);
            roots[i] = new DialogNodeDeviceSide(node, rootDir);
        }
    }
}

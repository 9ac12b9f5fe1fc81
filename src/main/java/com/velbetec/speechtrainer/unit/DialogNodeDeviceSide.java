/*
 * Represents the device's turn in a branching dialog: the sentences it speaks, its media and the
 * user options that can follow. The Element constructor reads the node's attributes and loads
 * sentences either from an inline string ID or from a separate subtitle file through
 * DialogMediaParser. It then builds a DialogNodeUserSide for each UserOption child, and each of
 * those may build the next device node, so the whole subtree is parsed eagerly. getUserOptions
 * flattens this tree into the set of leaf options reachable from this node.
 */
package com.velbetec.speechtrainer.unit;

import com.velbetec.speechtrainer.dialog.MediaSource;
import com.velbetec.speechtrainer.unit.builders.ResourceLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DialogNodeDeviceSide 
{
    public final MediaSource media;
    public final DialogNodeUserSide[] userOptions;
    public final Sentence[] sentences;
    /**
     * This constructor leaves sentences null, whereas the XML constructor always yields an array,
     * possibly an empty one.
     */
    public DialogNodeDeviceSide(final MediaSource media,
            final DialogNodeUserSide[] userOptions){
        sentences = null;
        this.media = media;
        this.userOptions = userOptions;
    }

    public DialogNodeDeviceSide(final Element deviceSide, final String unitMediaPath)
    {
        NamedNodeMap attributes = deviceSide.getAttributes();

        sentences = parseSentences(attributes, unitMediaPath);

        final String video = getAttributeOrFallback(attributes, "video", null);
        final String soundtrackAudio = getAttributeOrFallback(attributes, "audio", null);
        final String image = getAttributeOrFallback(attributes, "image", null);

        // Snapshot attributes accept either the short name or the "video"-prefixed name, and the
        // short one wins when both are present.
        this.media = MediaSource.fromPaths(unitMediaPath,
                video,
                getAttributeOrFallback(attributes, "startSnapshot", "videoStartSnapshot"),
                getAttributeOrFallback(attributes, "endSnapshot", "videoEndSnapshot"),
                image,
                soundtrackAudio
        );

        ArrayList<DialogNodeUserSide> options = new ArrayList<DialogNodeUserSide>();
        final NodeList childNodes = deviceSide.getChildNodes();
        // Only direct children are scanned; addUserOption skips text nodes, comments and elements
        // with other names.
        for(int i = 0; i < childNodes.getLength(); ++i){
            addUserOption(unitMediaPath, options, childNodes.item(i));
        }
        userOptions = options.toArray(new DialogNodeUserSide[0]);
    }

    /**
     * Get the major attribute from the map, or the minor one if the major is missing.
     * @param map Attribute map
     * @param attribute Major name
     * @param fallback Minor name
     * @return The string attribute
     */
    static String getAttributeOrFallback(final NamedNodeMap map, final String attribute, final String fallback)
    {
        // Recursion goes at most one level deep, since the fallback call passes null as its own
        // fallback. For example, with only videoStartSnapshot present, the lookup of startSnapshot
        // misses and the second call returns the videoStartSnapshot value.
        final Node attrib = map.getNamedItem(attribute);
        if(attrib != null){
            return attrib.getNodeValue();
        } else if(fallback == null) {
            return null;
        } else {
            return getAttributeOrFallback(map, fallback, null);
        }
    }

    private Sentence[] parseSentences(NamedNodeMap attributes, String unitMediaPath) {
        List<Sentence> sentences = new ArrayList<>();
        // An inline string ID takes precedence; the file is used only when sentenceStringId is
        // absent.
        if(attributes.getNamedItem("sentenceStringId") != null) {
            int stringId = Integer.parseInt(attributes
                    .getNamedItem("sentenceStringId").getNodeValue());

            // An ID of zero or below adds no sentence and leaves an empty array. The inline
            // sentence gets speaker index 1 and offset 0.
            if (stringId > 0) {
                sentences.add(new Sentence(stringId, 1, 0));
            }
        } else if(attributes.getNamedItem("sentenceStringFile") != null)
        {
            try {
                String fileName = attributes.
                        getNamedItem("sentenceStringFile").getNodeValue();

                String subtitleXml = ResourceLoader.load(unitMediaPath, fileName);

                // A null load result also leaves the sentence array empty.
                if(subtitleXml != null) {
                    DialogMediaParser parser = new DialogMediaParser(unitMediaPath, subtitleXml);
                    for (Sentence s : parser.subtitles) {
                        sentences.add(s);
                    }
                }

            } catch (DOMException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }
        return sentences.toArray(new Sentence[0]);
    }

    public Set<DialogNodeUserSide> getUserOptions() {
        return collectUserOptions(this);
    }

    /**
     * Leaf options are collected directly, and each non-leaf option contributes the leaves of its
     * next node, recursively. For example, if option A leads to a node with leaf options B and C,
     * and option D is a leaf, the result is {B, C, D}, without A. The recursive call never returns
     * null, since a non-leaf always has a next node with options. DialogNodeUserSide does not
     * override equals, so only the same object is merged.
     */
    private Set<DialogNodeUserSide> collectUserOptions(DialogNodeDeviceSide node) {
        if(node == null || node.userOptions == null)
            return null;

        Set<DialogNodeUserSide> retVal = new HashSet<DialogNodeUserSide>();

        for(DialogNodeUserSide option : node.userOptions)
        {
            if(option.isLeaf())
            {
                retVal.add(option);
            }
            else
            {
                retVal.addAll(collectUserOptions(option.nextNode));
            }
        }
        return retVal;
    }

    /**
     * A child counts as an option only if it is an element named UserOption.
     */
    protected void addUserOption(    final String unitMediaPath,
                                     final ArrayList<DialogNodeUserSide> options,
                                     final Node node) {
        if(node instanceof Element && node.getNodeName().equals("UserOption")){
            options.add(new DialogNodeUserSide((Element) node, unitMediaPath));
        }
    }

    @Override
    public String toString() {
        return String.format("DialogNodeDeviceSide with NodeMedia %s",
                media == null ? "NULL" : media.toString());
    }
}

/*
 * Represents one answer the user can give at a device node: its node ID, its sentence string ID,
 * its media and the device node that follows it, if any. The Element constructor reads the
 * optionNodeId and sentenceStringId attributes and builds the media the same way the device side
 * does. It then parses the first NextDeviceSideNode child into a new DialogNodeDeviceSide, which
 * continues the recursion down the dialog.
 */
package com.velbetec.speechtrainer.unit;

import com.velbetec.speechtrainer.dialog.MediaSource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DialogNodeUserSide 
{
    public final MediaSource media;
    public final DialogNodeDeviceSide nextNode;
    public final int nodeId;
    public final int stringId;
    public DialogNodeUserSide(
            final int nodeId,
            final int stringId,
            final MediaSource media,
            final DialogNodeDeviceSide nextNode)
    {
        this.nodeId = nodeId;
        this.stringId = stringId;
        this.media = media;
        this.nextNode = nextNode;
    }

    public DialogNodeUserSide(final Element userOption, final String unitMediaPath)
    {
        // Both IDs are required: a missing attribute makes getNamedItem return null and throws
        // NullPointerException, and a non-numeric value throws NumberFormatException.
        this.nodeId = Integer.parseInt(
                userOption.getAttributes().getNamedItem("optionNodeId").getNodeValue());

        this.stringId = Integer.parseInt(
                userOption.getAttributes().getNamedItem("sentenceStringId").getNodeValue());

        final String video = DialogNodeDeviceSide.getAttributeOrFallback(
                userOption.getAttributes(), "video", null);

        final String soundtrackAudio = DialogNodeDeviceSide.getAttributeOrFallback(
                userOption.getAttributes(), "audio", null);

        final String image = DialogNodeDeviceSide.getAttributeOrFallback(
                userOption.getAttributes(), "image", null);

        this.media = MediaSource.fromPaths(unitMediaPath,
                video,
                DialogNodeDeviceSide.getAttributeOrFallback(
                        userOption.getAttributes(), "startSnapshot", "videoStartSnapshot"),
                DialogNodeDeviceSide.getAttributeOrFallback(
                        userOption.getAttributes(), "endSnapshot", "videoEndSnapshot"),
                image,
                soundtrackAudio
        );

        nextNode = parseNextNode(unitMediaPath, userOption.getChildNodes());

    }

    protected DialogNodeDeviceSide parseNextNode(
            final String unitMediaPath,
            final NodeList nodes){
        // Only the first NextDeviceSideNode child is used and later ones are ignored; the result
        // is null if there is none.
        for(int i = 0; i< nodes.getLength(); ++i){
            final Node node = nodes.item(i);
            if(node instanceof Element
                    && node.getNodeName().equals("NextDeviceSideNode")){
                return new DialogNodeDeviceSide(
                        (Element)node, unitMediaPath);
            }
        }
        return null;
    }

    /**
     * An option is a leaf when nothing follows it or when the following node offers no options,
     * even if that node still speaks sentences.
     */
    public boolean isLeaf() {
        return (nextNode == null || nextNode.userOptions == null || nextNode.userOptions.length == 0);
    }



    @Override
    public String toString() {
        return String.format(
                "DialogNodeUserSide of node ID %d, and string ID %d, and Media %s",
                nodeId, stringId, media);
    }


}

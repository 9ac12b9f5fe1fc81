/*
 * Maps a page step that names its HTML file and may list media. The only media query checks for a
 * type through MediaList.
 */
package com.velbetec.speechtrainer.unit.v4.pojos;

import com.velbetec.speechtrainer.unit.media.MediaType;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * A page of the unit (an HTML file), with its media.
 */
@Root(name = "Resource")
public class ResourceElement extends Element {

    /**
     * Required attribute that holds the HTML file's location as written in the XML.
     */
    @Attribute(name = "html")
    private String htmlResourceLocation;

    @ElementList(required = false, inline = true)
    private List<Media> media;

    public String getHtmlResourceLocation() {
        return htmlResourceLocation;
    }

    /**
     * A missing media list gives false instead of throwing.
     */
    public boolean hasMediaType(MediaType type) {
        return MediaList.byType(media, type) != null;
    }
}

/*
 * Maps a listening or viewing step whose media list is optional. The type lookups delegate to
 * MediaList.
 */
package com.velbetec.speechtrainer.unit.v4.pojos;

import com.velbetec.speechtrainer.unit.media.MediaType;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * Media to listen to or watch, with its script as an HTML file.
 */
@Root(name = "Listen")
public class ListenElement extends Element {

    @ElementList(required = false, inline = true)
    private List<Media> media;

    public boolean hasMedia() {
        return media != null && !media.isEmpty();
    }

    public boolean hasMediaType(MediaType type) {
        // A missing media list gives false, since MediaList treats null as empty. When several
        // media share the type, only the first counts.
        return MediaList.byType(media, type) != null;
    }

    public Media getMediaByType(MediaType type) {
        return MediaList.byType(media, type);
    }
}

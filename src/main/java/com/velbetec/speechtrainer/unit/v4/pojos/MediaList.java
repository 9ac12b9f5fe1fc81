/*
 * Provides static lookups shared by the element classes over a possibly null media list. A null
 * list behaves as empty: byType returns null and byRole returns an empty list.
 */
package com.velbetec.speechtrainer.unit.v4.pojos;

import com.velbetec.speechtrainer.unit.media.MediaType;

import java.util.ArrayList;
import java.util.List;

/**
 * Lookups over the media of an element or a question.
 */
class MediaList {

    /**
     * Returns the first medium of the type in list order, or null.
     */
    static Media byType(List<Media> media, MediaType type) {
        if (media != null) {
            for (Media m : media) {
                if (m.getType() == type) {
                    return m;
                }
            }
        }
        return null;
    }

    static List<Media> byRole(List<Media> media, String role) {
        List<Media> result = new ArrayList<>();
        if (media != null) {
            for (Media m : media) {
                // Calling equals on the role argument means media with no role never match, but a
                // null role argument would throw.
                if (role.equals(m.getRole())) {
                    result.add(m);
                }
            }
        }
        return result;
    }
}

/*
 * A unit step that pairs parsed dialog media with its dialog tree and passes the unit and two
 * flags on to UnitProgress.
 */
package com.velbetec.speechtrainer.unit;

public class MediaStep extends UnitProgress implements UnitProgress.AudioLessonItem {
    public final DialogTree tree;
    public final DialogMediaParser media;

    protected MediaStep(final Unit u,
                        final boolean progressViewable,
                        final boolean theTime,
                        final DialogMediaParser media,
                        final DialogTree tree){
        super(u, progressViewable, theTime);
        this.media = media;
        this.tree = tree;
    }

    @Override
    public DialogMediaParser getMedia() {
        return media;
    }

    /**
     * Needs a non-null tree; returns true when the dialog XML had two or more DeviceRootNode
     * elements.
     */
    public boolean hasMultipleRoots() {
       return (tree.roots.length > 1);
    }
}

/*
 * Parses subtitle XML with SAX into an array of Sentence objects and one MediaSource. Each
 * Subtitle element becomes a sentence, in document order. The Listen element's attributes supply
 * the media paths, which MediaSource.fromPaths resolves against rootPath. The handler carries the
 * parsed state from the parse to the constructor that reads it.
 */
package com.velbetec.speechtrainer.unit;

import android.text.TextUtils;

import com.velbetec.speechtrainer.dialog.MediaSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DialogMediaParser 
{
    public final Sentence[] subtitles;
    public final MediaSource media;
    
    /**
     * subtitleXml holds the XML text itself, not a path. It is turned into bytes with the default
     * charset.
     */
    public DialogMediaParser(final String rootPath, final String subtitleXml)
            throws IOException, ParserConfigurationException, SAXException 
    {
        final SubtitleHandler subHandler = new SubtitleHandler();
        final SAXParserFactory spf = SAXParserFactory.newInstance();
        final SAXParser sp = spf.newSAXParser(); 
        final ByteArrayInputStream inStr = new ByteArrayInputStream(subtitleXml.getBytes());
        // The parse runs over the whole document before returning, so the handler's fields are
        // complete before they are read below.
        sp.parse(inStr, subHandler);
        // With no Subtitle elements this gives an empty array, not null.
        subtitles = subHandler.subtitles.toArray(new Sentence[0]);

        // All media paths stay null when the XML has no Listen element.
        media = MediaSource.fromPaths(rootPath, subHandler.video, subHandler.videoStartSnapshot,
                subHandler.videoEndSnapshot, subHandler.image, subHandler.audio);
    }

    private static class SubtitleHandler extends DefaultHandler {
        public final ArrayList<Sentence> subtitles = new ArrayList<Sentence>();
        private String video;
        private String videoStartSnapshot;
        private String videoEndSnapshot;
        private String image;
        private String audio;
        /**
         * Set from the Listen element's branch attribute, and 0 when that attribute is missing or
         * empty.
         */
        private int branch;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            super.startElement(uri, localName, qName, attributes);

            if(qName.equals("Subtitle"))
            {
                // All three attributes are required. A missing one yields null, and
                // Integer.parseInt(null) throws NumberFormatException, which is not a SAXException
                // and ends the parse.
                final int speakerIndex = Integer.parseInt(attributes.getValue("speakerIndex"));
                final int offset = Integer.parseInt(attributes.getValue("subtitleMilisecondsOffset"));
                final int stringId = Integer.parseInt(attributes.getValue("subtitleStringId"));
                final Sentence s = new Sentence(stringId, speakerIndex, offset);
                subtitles.add(s);
            } else if(qName.equals("Listen")) {
                video = attributes.getValue("video");
                if(video == null) {
                    // Fall back to the alternative attribute name.
                    video = attributes.getValue("dialogVideo");
                }
                videoStartSnapshot = attributes.getValue("videoStartSnapshot");
                videoEndSnapshot = attributes.getValue("videoEndSnapshot");
                image = attributes.getValue("image");
                audio = attributes.getValue("audio");
                final String branchStr = attributes.getValue("branch");
                // TextUtils.isEmpty covers both null and the empty string; a non-numeric value
                // throws NumberFormatException.
                branch = TextUtils.isEmpty(branchStr) ? 0 : Integer.parseInt(branchStr);
            }
        }
    }
}

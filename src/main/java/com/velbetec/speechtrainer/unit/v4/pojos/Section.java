/*
 * Maps an XML Section element (optional media, one option, one template, an id and an optional
 * timed value) and derives quiz data from it. The option's values give the correct word and a
 * letter bank. The option id forms the placeholder that is searched for in the template text. A
 * missing timed attribute becomes -1, which isTimed reads as untimed.
 */
package com.velbetec.speechtrainer.unit.v4.pojos;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Root(name = "Section")
public class Section {

    @Element(name = "Media", required = false)
    private Media mMedia;

    @Element(name = "Option")
    private Option mOption;

    @Element(name = "Template")
    private Template mTemplate;

    @Attribute(name = "id")
    private int mId;

    @Attribute(name = "timed", required = false)
    private Integer mTimed;

    /**
     * The first option value is taken as the correct answer, so the option needs at least one
     * value.
     */
    public String getCorrectWord() {
        return mOption.getValues()[0];
    }

    public int getId() {
        return mId;
    }

    public Media getMedia() {
        return mMedia;
    }

    public Option getOption() {
        return mOption;
    }

    /**
     * Multi-character values are removed and their letters are appended at the end, with
     * duplicates kept; for values a and cat the bank becomes a, c, a, t.
     */
    public String[] getOptionBank() {
        List<String> mOptions = new ArrayList<>();
        // all values of option as possible answers
        mOptions.addAll(Arrays.asList(mOption.getValues()));

        // options longer than one character are split into individual
        // letters
        for (int i = 0; i < mOptions.size(); i++) {
            if (mOptions.get(i).length() > 1) {
                char[] chars = mOptions.get(i).toCharArray();
                mOptions.remove(i);
                for (char character : chars) {
                    mOptions.add(String.valueOf(character));
                }
                // the next option moved into this index, check it again
                i--;
            }
        }

        return mOptions.toArray(new String[0]);
    }

    /**
     * Built as an underscore plus the option id, so option 3 gives _3;
     * getStartIndexOfPlaceholderInTemplate returns -1 when the template text lacks it.
     */
    public String getPlaceHolder() {
        return "_" + String.valueOf(getOption().getId());
    }

    /**
     * @return the startIndex
     */
    public int getStartIndexOfPlaceholderInTemplate() {
        String placeholder = getPlaceHolder();
        String template = getTemplate().getTemplate();
        return template.indexOf(placeholder);
    }

    public Template getTemplate() {
        return mTemplate;
    }

    public int getTime() {
        return mTimed != null ? mTimed : -1;
    }

    public boolean hasMedia() {
        return mMedia != null;
    }

    public boolean isTimed() {
        return getTime() != -1;
    }
}

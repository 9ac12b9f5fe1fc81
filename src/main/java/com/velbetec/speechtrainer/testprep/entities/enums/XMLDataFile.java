/*
 * Names the XML data files by constant; toString gives the file name, e.g. UNIT_MENU prints as
 * "UnitMenu.xml".
 */
package com.velbetec.speechtrainer.testprep.entities.enums;

public enum XMLDataFile {
	
	UNIT_MENU("UnitMenu.xml"),
    EXPLANATION("Explanation.xml");

    private String mFileName;

    private XMLDataFile(String fileName) {
        mFileName = fileName;
    }

    @Override
    public String toString() {
        return mFileName;
    }
}

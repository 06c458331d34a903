package com.draratro.bdjstack.security.pdbuilder.prfparser;

import nanoxml.XMLElement;

/**
 * Parser of one kind of element of the permission request file; PRFParser hands it each child
 * element of that name.
 */
abstract class PRFElementParser {
    final String elementName;

    PRFElementParser(String elementName) {
        this.elementName = elementName;
    }

    /**
     * Adds what the element grants to ps.
     */
    public abstract void parse(XMLElement elem, PermissionSet ps);
}

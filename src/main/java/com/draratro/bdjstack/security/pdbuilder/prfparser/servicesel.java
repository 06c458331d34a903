package com.draratro.bdjstack.security.pdbuilder.prfparser;

import nanoxml.XMLElement;

import javax.tv.service.selection.SelectPermission;

/**
 * StandardSecurity PermissionFile parser
 * <pre>
 * &lt;servicesel value="true"/&gt;
 * </pre>
 * Grants selecting any locator in, and stopping, the application's own service context.
 */
class servicesel extends PRFElementParser {
    public servicesel() {
        super("servicesel");
    }

    public void parse(XMLElement elem, PermissionSet ps) {
        // A missing value attribute counts as true, as for file.
        if (elem.getBooleanAttribute("value", "true", "false", true)) {
            ps.add(new SelectPermission("*", "own"));
        }
    }
}

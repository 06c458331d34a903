package com.draratro.bdjstack.security.pdbuilder.prfparser;

import nanoxml.XMLElement;

import java.security.Permission;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * &lt;expirationdate date="31/12/2030"/&gt; (dd/mm/yyyy): the last day on which the credential
 * is valid.
 */
class CredentialExpirationDate implements CredentialElement {
    /**
     * The date attribute as written; the signature covers it so.
     */
    final String date;

    CredentialExpirationDate(XMLElement elem) {
        date = elem.getStringAttribute("date");
    }

    /**
     * Throws SecurityException once the day has passed, ParseException when the date is not a
     * day in that form.
     */
    void verify() throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        format.setLenient(false);
        long end = format.parse(date).getTime() + 24 * 60 * 60 * 1000L;
        if (System.currentTimeMillis() >= end) {
            throw new SecurityException("credential expired on " + date);
        }
    }

    public Permission grantPermission() {
        return null;
    }
}

package com.draratro.bdjstack.javax.media.protocol.service;

/**
 * The service data source of the Blu-ray stack, found under its JMF prefix. Its content type,
 * "bluray", leads javax.media.Manager to the Player <prefix>.media.content.bluray.Handler.
 */
public class DataSource extends com.draratro.gemstack.javax.media.protocol.service.DataSource {

    public String getContentType() {
        return "bluray";
    }
}

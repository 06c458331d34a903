package org.bluray.ti.selection;

import javax.tv.service.selection.ServiceContext;

import org.bluray.ti.Title;

/**
 * The service context of a Blu-ray player: it presents titles.
 */
public interface TitleContext extends ServiceContext {

    /**
     * Starts presenting the title; with startOver true, a title already playing starts again.
     */
    void start(Title title, boolean startOver) throws SecurityException;
}

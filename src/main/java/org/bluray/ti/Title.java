package org.bluray.ti;

import javax.tv.service.Service;

/**
 * A title of the disc, the service that a TitleContext presents.
 */
public interface Title extends Service {
}

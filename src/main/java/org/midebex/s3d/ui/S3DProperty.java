package org.midebex.s3d.ui;

/**
 * The stereoscopic mode of a plane configuration: one plane drawn for both eyes, or a plane for
 * each eye. A 2D configuration has none.
 */
public class S3DProperty {
    public static final S3DProperty ONE_PLANE = new S3DProperty();
    public static final S3DProperty TWO_PLANES = new S3DProperty();

    private S3DProperty() {
    }
}

/*
 * Holds one background plane setting as three values, looks up its pixel size from
 * ConfigurationManager's size table, and compares settings for equality.
 */
package com.draratro.bdjstack.org.havi.ui;

import java.awt.Dimension;

import org.havi.ui.HStillImageBackgroundConfiguration;
import org.midebex.s3d.ui.S3DProperty;

/**
 * A background plane setting: resolution code (1 1920x1080, 2 1280x720, 4 720x576, 5 720x480,
 * 6 960x540), display aspect ratio code (2 4:3, 3 16:9) and stereo mode (null for 2D). Two are
 * equal when all three are.
 */
public class BackgroundConfiguration extends HStillImageBackgroundConfiguration {
    private int resolution;
    private int aspectRatio;
    private S3DProperty s3d;

    public BackgroundConfiguration(int resolution, int aspectRatio) {
        this(resolution, aspectRatio, null);
    }

    public BackgroundConfiguration(int resolution, int aspectRatio, S3DProperty s3d) {
        this.resolution = resolution;
        this.aspectRatio = aspectRatio;
        this.s3d = s3d;
    }

    public int getResolution() {
        return resolution;
    }

    public int getDisplayAspectRatio() {
        return aspectRatio;
    }

    public S3DProperty getS3D() {
        return s3d;
    }

    public Dimension getPixelResolution() {
        // The code indexes ConfigurationManager's size table: code 2 gives 1280x720, codes 0 and 3
        // have no row, and codes past 6 are outside the table.
        return ConfigurationManager.getSize(resolution);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof BackgroundConfiguration)) {
            return false;
        }
        BackgroundConfiguration other = (BackgroundConfiguration)obj;
        // The stereo mode is compared by reference, so two settings match only if they hold the
        // same S3DProperty object or both are 2D.
        return other.resolution == resolution && other.aspectRatio == aspectRatio && other.s3d == s3d;
    }

    public int hashCode() {
        // The stereo mode is left out of the hash, and equal settings still share a hash:
        // resolution 1 with aspect 3 gives 11, in 2D or stereo.
        return resolution * 8 + aspectRatio;
    }
}

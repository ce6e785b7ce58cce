/*
 * Holds the path of a converted video with its length and size, and prints each field as
 * name=value inside AviData[...].
 */
package com.ixtenix.share.avi;

public final class AviData {

    public String file;// file path

    private int lengthInSeconds;// length in seconds
    private long sizeInBytes; // size in bytes

    public AviData(final String file, final int lengthInSeconds, final long sizeInBytes) {
        this.file = file;
        this.lengthInSeconds = -1;
        this.sizeInBytes = -1L;
    }

    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AviData[file=").append(file);
        builder.append(", lengthInSeconds=").append(lengthInSeconds);
        builder.append(", sizeInBytes=").append(sizeInBytes);
        builder.append("]");
        return builder.toString();
    }

}

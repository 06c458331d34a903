package org.bluray.ti;

/**
 * The coding of a stream, known by its name.
 */
public class CodingType {
    private String name;

    protected CodingType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

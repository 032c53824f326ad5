// Stand-in for the AWS SDK's Regions (com.amazonaws.regions): the region the app names.
package com.amazonaws.regions;

public enum Regions {
    /**
     * Only this region exists here; the SDK's Regions lists every AWS region.
     */
    EU_WEST_1("eu-west-1");

    private final String name;

    Regions(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

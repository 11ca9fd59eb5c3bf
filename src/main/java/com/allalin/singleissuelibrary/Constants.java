package com.allalin.singleissuelibrary;

public class Constants {
    /**
     * The publication's XML file, at the root of the publication folder or of assets/magazine.
     */
    public static final String[] publicationXmls = {"publication.xml"};
}

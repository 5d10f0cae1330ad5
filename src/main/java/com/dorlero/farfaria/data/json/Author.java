package com.dorlero.farfaria.data.json;

/**
 * Source author. StoryByline treats a null or empty name as no author.
 */
public class Author {
    // {"name": "F.Scott Fitzgerald"}
    String    name;
}

/*
 * Field holder for a book's descriptive data, read directly by Book and StoryByline.
 */
package com.dorlero.farfaria.data.json;

class Metadatum
{
    String    title;
    String    source_title;
    Author    source_author;
    boolean   source_is_collection;
    String[]  age_groups;
    ReadingLevel reading_level;
    int word_count_auto;
    int word_count_manual;
}

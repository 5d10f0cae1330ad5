/*
 * Reading-level fields that Book reads for its letter and Lexile text.
 */
package com.dorlero.farfaria.data.json;

class ReadingLevel
{
    String az_level;
    String lexile_code;
    int lexile_measure;
}

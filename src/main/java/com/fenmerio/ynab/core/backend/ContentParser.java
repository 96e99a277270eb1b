/*
 * Single-method contract for consuming text from a Reader; implementations may fail with cloud,
 * I/O or SAX exceptions.
 */
package com.fenmerio.ynab.core.backend;

import com.fenmerio.ynab.core.cloud.CloudException;

import java.io.IOException;
import java.io.Reader;

import org.xml.sax.SAXException;

/**
 * Interface for streaming parser.
 */
interface ContentParser {
    void parse(Reader reader) throws CloudException, IOException, SAXException;
}

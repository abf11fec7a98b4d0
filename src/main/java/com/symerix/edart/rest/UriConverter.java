/*
 * Converts a JCommander option string into a URI; malformed text makes URI.create throw.
 */
package com.symerix.edart.rest;

import com.beust.jcommander.IStringConverter;

import java.net.URI;

public class UriConverter implements IStringConverter<URI> {
    @Override
    public URI convert(String value) {
        return URI.create(value);
    }
}

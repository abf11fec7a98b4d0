/*
 * Turns an option's text into a File without checking that it exists.
 */
package com.symerix.edart.rest;

import com.beust.jcommander.IStringConverter;

import java.io.File;

public class FileConverter implements IStringConverter<File> {
    @Override
    public File convert(String value) {
        return new File(value);
    }
}

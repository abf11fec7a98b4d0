/*
 * Rejects a path that does not exist, throwing a parser error that carries the absolute path so
 * the command stops before any request is made.
 */
package com.symerix.edart.rest;

import com.beust.jcommander.IValueValidator;
import com.beust.jcommander.ParameterException;

import java.io.File;

public class FileValidator implements IValueValidator {
    @Override
    public void validate(String name, Object value) throws ParameterException {
        File sourceFile = (File) value;
        if (!sourceFile.exists()) {
            throw new ParameterException("File not found: " + sourceFile.getAbsolutePath());
        }
    }
}

package com.sollaren.customappbuilder.models;

import java.io.IOException;

/**
 * Thrown when a file that is about to be created already exists.
 */
public class FileExistsException extends IOException
{
    private static final long serialVersionUID = 1L;

    public FileExistsException()
    {
        super();
    }
}

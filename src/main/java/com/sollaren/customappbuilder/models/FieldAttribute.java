package com.sollaren.customappbuilder.models;

import java.io.Serializable;

/**
 * Attribute object of a form field definition; the app reads none of its content.
 */
public class FieldAttribute implements Serializable
{
    private static final long serialVersionUID = 1L;
}

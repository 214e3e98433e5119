package com.sollaren.customappbuilder.models;

/**
 * One page of a form: its fields, conditions and, on a transfer page, the transfer rules.
 */
public class FormPage extends FieldsContainer
{
    private static final long serialVersionUID = 1L;
}

package com.sollaren.customappbuilder.models;

/**
 * Settings of a form module: the form definition itself.
 */
public class FormModuleSettings extends BaseModel
{
    private Form Form;

    public Form getForm()
    {
        return Form;
    }

    public void setForm(Form form)
    {
        Form = form;
    }
}
